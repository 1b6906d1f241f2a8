// Stand-in for the com.innovattic.font library, which no registry serves: a TextView whose app attribute
// "font" (a family name from the TypefaceManager's XML) picks its typeface; android:textStyle picks the style.
package com.innovattic.font;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontTextView extends TextView {

    public FontTextView(Context context) {
        this(context, null);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int fontAttr = context.getResources().getIdentifier("font", "attr", context.getPackageName());
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {fontAttr});
        String font = a.getString(0);
        a.recycle();
        if (font != null) {
            int style = getTypeface() == null ? Typeface.NORMAL : getTypeface().getStyle();
            setTypeface(TypefaceManager.getInstance().getTypeface(font, style));
        }
    }
}
