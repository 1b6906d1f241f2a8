/*
 * Looks up the opensans typeface from TypefaceManager in the requested style, falling back to the
 * platform typeface of that style; the action bar title uses the normal style.
 */
package net.dorrilin.common.util;

import android.graphics.Typeface;

import com.innovattic.font.TypefaceManager;

/**
 * The app's fonts, from the "opensans" family registered with TypefaceManager.
 */
public final class FontUtil {
    private FontUtil() {
    }

    public static Typeface mainFont(int style) {
        Typeface typeface = TypefaceManager.getInstance().getTypeface("opensans", style);
        // When the lookup returns null, the system default of the same style is used instead.
        return typeface != null ? typeface : Typeface.defaultFromStyle(style);
    }

    public static Typeface actionbarTitleFont() {
        return mainFont(Typeface.NORMAL);
    }
}
