package net.dorrilin.common.util;

import android.support.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLLog;

/**
 * Listener for one Volley request started for an activity. The request is registered with the
 * activity so its onDestroy cancels it (a cancelled request is never delivered). Subclasses call
 * super first; super only does the bookkeeping and shows no UI.
 */
public class VolleyListener<T> implements Response.Listener<T>, Response.ErrorListener {
    /**
     * With a null activity nothing is registered, and the listener only logs errors.
     */
    @Nullable private final PLActivity activity;
    private Request<?> request;

    public VolleyListener(@Nullable PLActivity activity) {
        this.activity = activity;
    }

    public void setRequest(Request<?> request) {
        // Kept so it can be unregistered after delivery and named in the error log.
        this.request = request;
        if (activity != null) {
            activity.addVolleyRequest(request);
        }
    }

    @Override
    public void onResponse(T response) {
        if (activity != null) {
            // Only pending requests stay registered with the activity.
            activity.removeVolleyRequest(request);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (activity != null) {
            activity.removeVolleyRequest(request);
        }
        // Logs an empty URL when setRequest was never called.
        PLLog.error("Request failed: " + (request != null ? request.getUrl() : ""), error);
    }
}
