package net.dorrilin.common;

import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One standard of the grades list, read from its JSON: "name", and the grade's "abbreviation" and
 * "color" as in the ratings. A standard with sub-standards ("subs") is shown as a header.
 */
public class StandardsGradesRow {
    CharSequence label;
    boolean header;
    boolean expanded;
    String color;
    @ColorInt int colorInt;
    String abbreviation;

    StandardsGradesRow(@NonNull JSONObject standard) {
        label = standard.optString("name");
        abbreviation = standard.optString("abbreviation");
        color = standard.optString("color");
        JSONArray subs = standard.optJSONArray("subs");
        // A standard with an empty "subs" array is not a header.
        header = subs != null && subs.length() > 0;
        if (PLUtil.validateString(color)) {
            try {
                // The colour is accepted with or without "#": "4CAF50" becomes "#4CAF50".
                colorInt = Color.parseColor(color.startsWith("#") ? color : "#" + color);
            } catch (IllegalArgumentException e) {
                // An unreadable colour leaves 0, which is fully transparent. An empty colour also
                // stays 0.
                colorInt = 0;
            }
        }
    }
}
