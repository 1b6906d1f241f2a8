// Stand-in for the Crashlytics library (com.crashlytics.android), which no registry serves: no reports are sent;
// it keeps the custom keys and the user identifier it is given (and logs them).
package com.crashlytics.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    static final Map<String, String> keys = new HashMap<>();
    static String userIdentifier;

    /**
     * Kept and logged only; Crashlytics sends keys with crash reports.
     */
    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
        Log.d(TAG, "key " + key + " = " + value);
    }

    public static synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
        Log.d(TAG, "user " + identifier);
    }
}
