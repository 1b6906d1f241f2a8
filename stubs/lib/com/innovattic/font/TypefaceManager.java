// Stand-in for the com.innovattic.font library, which no registry serves. Reads the font families from an XML
// resource of the form
//   <fonts><family name="opensans" normal="A.ttf" bold="B.ttf" italic="C.ttf" boldItalic="D.ttf" /></fonts>
// (file names relative to assets/fonts/; a style left out uses the normal file) and loads them as Typefaces.
package com.innovattic.font;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TypefaceManager {

    private static final String[] STYLE_ATTRIBUTES = {"normal", "bold", "italic", "boldItalic"};

    private static TypefaceManager instance;

    /** Family name (lower case) -> Typefaces indexed by Typeface style (NORMAL, BOLD, ITALIC, BOLD_ITALIC). */
    private final Map<String, Typeface[]> families = new HashMap<>();

    private TypefaceManager(Context context, int xmlRes) {
        XmlResourceParser parser = context.getResources().getXml(xmlRes);
        try {
            for (int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlResourceParser.START_TAG || !"family".equals(parser.getName())) {
                    continue;
                }
                Typeface[] styles = new Typeface[STYLE_ATTRIBUTES.length];
                for (int i = 0; i < styles.length; i++) {
                    String file = parser.getAttributeValue(null, STYLE_ATTRIBUTES[i]);
                    if (file != null) {
                        styles[i] = Typeface.createFromAsset(context.getAssets(), "fonts/" + file);
                    } else {
                        styles[i] = styles[Typeface.NORMAL];
                    }
                }
                families.put(parser.getAttributeValue(null, "name").toLowerCase(Locale.US), styles);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read font families", e);
        } finally {
            parser.close();
        }
    }

    public static void initialize(Context context, int xmlRes) {
        instance = new TypefaceManager(context, xmlRes);
    }

    public static TypefaceManager getInstance() {
        return instance;
    }

    /**
     * @return the family's Typeface for the style (Typeface.NORMAL, BOLD, ITALIC or BOLD_ITALIC), or null for an
     *         unknown family.
     */
    public Typeface getTypeface(String name, int style) {
        Typeface[] styles = families.get(name.toLowerCase(Locale.US));
        return styles == null ? null : styles[style];
    }
}
