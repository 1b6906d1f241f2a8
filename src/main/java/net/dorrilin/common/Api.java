package net.dorrilin.common;

import android.location.Location;
import android.net.Uri;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.dorrilin.common.util.Files;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Requests to the district web service. Each call enqueues one Volley request and returns the
 * future it was given. Requests go to the district's virtual host (the school search to the
 * central search host) and carry AUTH_TOKEN when a token is stored.
 */
public final class Api {
    /** Central host of the school search, unless Setting.SearchHost names another. */
    private static final String DEFAULT_SEARCH_HOST = "search.school-portal.example";

    /**
     * Only static calls; no instances.
     */
    private Api() {
    }

    /**
     * The one table of request paths, query names and headers. Paths are relative to a base URL:
     * the central search host for SEARCH, the district's virtual host for everything else.
     */
    public static final class Paths {
        /**
         * Name of the header that carries the stored token.
         */
        public static final String AUTH_TOKEN = "AUTH_TOKEN";

        public static final String SEARCH = "/api/schools/search";
        public static final String SEARCH_TEXT = "q";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";

        public static final String USER = "/api/user";
        public static final String ANONYMOUS_INFO = "/api/organization/anonymousInfo";
        public static final String ORGANIZATIONS = "/api/organizations";
        /** + directoryID */
        public static final String DIRECTORIES = "/api/directories/";
        /** + accountID */
        public static final String DIRECTORY_STAFF = "/api/directory/staff/";
        /** + organizationID */
        public static final String BUSINESSES = "/api/businesses/";
        public static final String ADVERTISEMENTS = "/api/advertisements";
        public static final String CALENDARS = "/api/calendars";
        public static final String CALENDAR_TYPE = "type";
        public static final String STANDARDS_RATINGS = "/api/standardsGrades/ratings";
        /** + accountID, then nothing (the account) or one of the account paths below */
        public static final String ACCOUNTS = "/api/accounts/";
        /** POST adds an address; + "/" + deliveryAddressID to PUT or DELETE one */
        public static final String DELIVERY_ADDRESSES = "/deliveryAddresses";
        public static final String PROFILE_PICTURE = "/profilePicture";
        public static final String ATTENDANCE = "/attendance";
        public static final String CLASSES = "/classes";
        /** ?ASSIGNMENTS_FILTER=missing|upcoming */
        public static final String ASSIGNMENTS = "/assignments";
        public static final String ASSIGNMENTS_FILTER = "filter";
        public static final String DELIVERY_PREFERENCES = "/deliveryPreferences";
        /** POST {currentPassword, newPassword} */
        public static final String PASSWORD = "/api/user/password";
        public static final String SAML_LOGIN = "/api/saml/login";
        public static final String SAML_COMPLETE = "/api/saml/complete";
        /** POST {"token": push registration id} */
        public static final String PUSH_TOKENS = "/api/pushTokens";

        private Paths() {
        }
    }

    /**
     * Query parameters, sent in the order they were added.
     */
    public static class Parameters {
        private final Map<String, Object> values = new LinkedHashMap<>();

        public Parameters add(String name, Object value) {
            // Adding a name again replaces its value but keeps its first position.
            values.put(name, value);
            return this;
        }

        /**
         * E.g. add("a", 1).add("b c", "x&y") gives "a=1&b%20c=x%26y". A null value is sent as
         * "null", and no parameters give "".
         */
        public String toQueryString() {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(Uri.encode(entry.getKey())).append('=').append(Uri.encode(String.valueOf(entry.getValue())));
            }
            return query.toString();
        }
    }

    /** A host that names its scheme (e.g. http://127.0.0.1:8123/d/north) is used as is, otherwise https. */
    private static String url(String host) {
        return host != null && host.contains("://") ? host : "https://" + host;
    }

    public static String baseUrl() {
        return url(PLUtil.getVirtualHost());
    }

    private static String searchBaseUrl() {
        return url(SettingsManager.getString(Setting.SearchHost, DEFAULT_SEARCH_HOST));
    }

    // ---------------------------------------------------------------- login

    /** Logs in with HTTP Basic credentials; bad ones answer 401, which reaches the future as AuthFailureError. */
    public static VolleyFuture<JSONObject> UserGet(String username, String password, VolleyFuture<JSONObject> f) {
        // Only the Authorization header is sent: this call logs in by credentials, not by
        // AUTH_TOKEN.
        Map<String, String> headers = new HashMap<>();
        String credentials = username + ":" + password;
        // UTF-8 so non-ASCII credentials encode the same on every device. NO_WRAP keeps a line
        // break out of the header value.
        headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP));
        f.setRequest(enqueue(objectRequest(Request.Method.GET, baseUrl() + Paths.USER, headers, f, f)));
        return f;
    }

    /** The signed-in user, by the stored token (e.g. after single sign-on). */
    public static VolleyFuture<JSONObject> UserGet(VolleyFuture<JSONObject> f) {
        return getObject(baseUrl() + Paths.USER, f);
    }

    // ---------------------------------------------------------------- organisations

    public static VolleyFuture<JSONObject> OrganizationAnonymousInfoGet(VolleyFuture<JSONObject> f) {
        // Sent with no headers, so it works before anyone has signed in.
        f.setRequest(enqueue(objectRequest(Request.Method.GET, baseUrl() + Paths.ANONYMOUS_INFO,
                new HashMap<String, String>(), f, f)));
        return f;
    }

    public static VolleyFuture<JSONArray> OrganizationsGet(VolleyFuture<JSONArray> f) {
        return getArray(baseUrl() + Paths.ORGANIZATIONS, NetworkUtil.authHeaders(), f);
    }

    public static void BusinessGet(int orgID, VolleyListener<JSONObject> l) {
        // Answers through the listener's callbacks rather than a returned future.
        l.setRequest(enqueue(objectRequest(Request.Method.GET, baseUrl() + Paths.BUSINESSES + orgID,
                NetworkUtil.authHeaders(), l, l)));
    }

    /** Schools and districts whose names contain the text. */
    public static VolleyFuture<JSONArray> SearchForSchools(String search, VolleyFuture<JSONArray> f) {
        // Sent with no headers, so AUTH_TOKEN never goes to the central search host. The text is
        // URL-encoded.
        return getArray(searchBaseUrl() + Paths.SEARCH + "?" + Paths.SEARCH_TEXT + "=" + Uri.encode(search),
                new HashMap<String, String>(), f);
    }

    /** Schools and districts near the location, nearest first. Callers pass a raw future. */
    @SuppressWarnings("unchecked")
    public static VolleyFuture<JSONArray> SearchForSchools(Location location, VolleyFuture<?> f) {
        // Coordinates use Double.toString, which always writes a '.' decimal point, whatever the
        // device locale.
        return getArray(searchBaseUrl() + Paths.SEARCH + "?" + Paths.LATITUDE + "=" + location.getLatitude()
                + "&" + Paths.LONGITUDE + "=" + location.getLongitude(),
                new HashMap<String, String>(), (VolleyFuture<JSONArray>) f);
    }

    // ---------------------------------------------------------------- directory

    public static void DirectoryGet(int directoryID, VolleyListener<JSONObject> l) {
        l.setRequest(enqueue(objectRequest(Request.Method.GET, baseUrl() + Paths.DIRECTORIES + directoryID,
                NetworkUtil.authHeaders(), l, l)));
    }

    public static VolleyFuture<JSONObject> DirectoryStaffInfoGet(int accountID, VolleyFuture<JSONObject> f) {
        return getObject(baseUrl() + Paths.DIRECTORY_STAFF + accountID, f);
    }

    // ---------------------------------------------------------------- calendars, ads, grades

    public static VolleyFuture<JSONArray> CalendarsGetAllNative(VolleyFuture<JSONArray> f) {
        // Only calendars of type NATIVE are asked for.
        return getArray(baseUrl() + Paths.CALENDARS + "?" + Paths.CALENDAR_TYPE + "=NATIVE", NetworkUtil.authHeaders(), f);
    }

    public static VolleyFuture<JSONObject> AdvertisementsGet(VolleyFuture<JSONObject> f) {
        return getObject(baseUrl() + Paths.ADVERTISEMENTS, f);
    }

    /** Callers pass a raw future. */
    @SuppressWarnings("unchecked")
    public static VolleyFuture<JSONObject> StandardsGradesRatingsGet(Parameters parameters, VolleyFuture<?> f) {
        String query = parameters.toQueryString();
        // "?" is added only when there is at least one parameter.
        return getObject(baseUrl() + Paths.STANDARDS_RATINGS + (query.length() > 0 ? "?" + query : ""),
                (VolleyFuture<JSONObject>) f);
    }

    // ---------------------------------------------------------------- account

    /** The account JSON that Account.insertOrUpdate saves. */
    public static VolleyFuture<JSONObject> AccountGet(int accountID, VolleyFuture<JSONObject> f) {
        return getObject(baseUrl() + Paths.ACCOUNTS + accountID, f);
    }

    /** [{date: "yyyy-MM-dd", status, description}] */
    public static VolleyFuture<JSONArray> AccountAttendanceGet(int accountID, VolleyFuture<JSONArray> f) {
        return getArray(baseUrl() + Paths.ACCOUNTS + accountID + Paths.ATTENDANCE, NetworkUtil.authHeaders(), f);
    }

    /** [{sectionID, name, teacher, grade, standards: [{name, abbreviation, color, subs}]}] */
    public static VolleyFuture<JSONArray> AccountClassesGet(int accountID, VolleyFuture<JSONArray> f) {
        return getArray(baseUrl() + Paths.ACCOUNTS + accountID + Paths.CLASSES, NetworkUtil.authHeaders(), f);
    }

    /** The filter is "missing" or "upcoming"; [{name, className, dueDate: "yyyy-MM-dd", score}] */
    public static VolleyFuture<JSONArray> AccountAssignmentsGet(int accountID, String filter, VolleyFuture<JSONArray> f) {
        // The filter is URL-encoded into the query.
        return getArray(baseUrl() + Paths.ACCOUNTS + accountID + Paths.ASSIGNMENTS + "?" + Paths.ASSIGNMENTS_FILTER
                + "=" + Uri.encode(filter), NetworkUtil.authHeaders(), f);
    }

    /** Adds the address (POST) or, when it has an "id", updates it (PUT); answers the stored address. */
    public static VolleyFuture<JSONObject> accountDeliveryAddressSave(int accountID, JSONObject address, VolleyFuture<JSONObject> f) {
        String url = baseUrl() + Paths.ACCOUNTS + accountID + Paths.DELIVERY_ADDRESSES;
        // The presence of "id" alone decides between PUT and POST.
        if (address.has("id")) {
            return send(Request.Method.PUT, url + "/" + address.optLong("id"), address, f);
        }
        return send(Request.Method.POST, url, address, f);
    }

    public static VolleyFuture<String> accountDeliveryAddressDelete(int accountID, long deliveryAddressID, VolleyFuture<String> f) {
        return delete(baseUrl() + Paths.ACCOUNTS + accountID + Paths.DELIVERY_ADDRESSES + "/" + deliveryAddressID, f);
    }

    /** {categories: [{id, name}], addresses: [{id, type, value, categoryIDs: [int]}]} */
    public static VolleyFuture<JSONObject> DeliveryPreferencesGet(int accountID, VolleyFuture<JSONObject> f) {
        return getObject(baseUrl() + Paths.ACCOUNTS + accountID + Paths.DELIVERY_PREFERENCES, f);
    }

    /** Sends the addresses' categoryIDs in the form DeliveryPreferencesGet answers; answers the stored preferences. */
    public static VolleyFuture<JSONObject> DeliveryPreferencesUpdate(int accountID, JSONObject prefs, VolleyFuture<JSONObject> f) {
        return send(Request.Method.PUT, baseUrl() + Paths.ACCOUNTS + accountID + Paths.DELIVERY_PREFERENCES, prefs, f);
    }

    /** Changes the signed-in user's password; a wrong current password answers 403 (AuthFailureError). */
    public static VolleyFuture<String> ChangePassword(String currentPassword, String newPassword, VolleyFuture<String> f) {
        // The headers are fetched once, when the request is built.
        final Map<String, String> headers = NetworkUtil.authHeaders();
        Map<String, String> values = new HashMap<>();
        values.put("currentPassword", currentPassword);
        values.put("newPassword", newPassword);
        // JSONObject escapes quotes and backslashes in the passwords.
        final byte[] body = new JSONObject(values).toString().getBytes(Charset.forName("UTF-8"));
        // StringRequest sends the body from getBody, and the answer reaches the future as text.
        f.setRequest(enqueue(new StringRequest(Request.Method.POST, baseUrl() + Paths.PASSWORD, f, f) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                return body;
            }
        }));
        return f;
    }

    public static VolleyFuture<String> accountProfilePictureDelete(int accountID, VolleyFuture<String> f) {
        return delete(baseUrl() + Paths.ACCOUNTS + accountID + Paths.PROFILE_PICTURE, f);
    }

    /** PUTs the JPEG's bytes; the answer may carry the picture's new URL as "profilePicURL". */
    public static VolleyFuture<JSONObject> accountProfilePictureUpdate(int accountID, File image, VolleyFuture<JSONObject> f) {
        final byte[] body;
        try {
            // The whole image is read before anything is sent. If reading fails, the future gets
            // the error at once and no request is made.
            body = Files.toByteArray(image);
        } catch (IOException e) {
            f.onErrorResponse(new VolleyError(e));
            return f;
        }
        final Map<String, String> headers = NetworkUtil.authHeaders();
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.PUT,
                baseUrl() + Paths.ACCOUNTS + accountID + Paths.PROFILE_PICTURE, (String) null, f, f) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "image/jpeg";
            }

            @Override
            public byte[] getBody() {
                return body;
            }
        };
        // 30 s timeout and no retries, so a slow upload is never sent twice. The backoff factor
        // has no effect with zero retries.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));
        f.setRequest(enqueue(request));
        return f;
    }

    /** Registers this device's push token with the district, with AUTH_TOKEN when one is stored. */
    public static VolleyFuture<JSONObject> PushTokenPost(String token, VolleyFuture<JSONObject> f) {
        // The body is {"token": token}. Auth headers go with it, holding AUTH_TOKEN only when one
        // is stored.
        return send(Request.Method.POST, baseUrl() + Paths.PUSH_TOKENS, new JSONObject(Collections.singletonMap("token", token)), f);
    }

    // ---------------------------------------------------------------- helpers

    private static VolleyFuture<JSONObject> getObject(String url, VolleyFuture<JSONObject> f) {
        // Every GET through here carries the auth headers.
        f.setRequest(enqueue(objectRequest(Request.Method.GET, url, NetworkUtil.authHeaders(), f, f)));
        return f;
    }

    private static VolleyFuture<JSONArray> getArray(String url, final Map<String, String> headers, VolleyFuture<JSONArray> f) {
        // Callers choose the headers: the search calls pass an empty map and send none.
        f.setRequest(enqueue(new JsonArrayRequest(Request.Method.GET, url, (String) null, f, f) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        }));
        return f;
    }

    private static VolleyFuture<JSONObject> send(int method, String url, JSONObject body, VolleyFuture<JSONObject> f) {
        final Map<String, String> headers = NetworkUtil.authHeaders();
        // The body is turned into text once, when the request is built.
        f.setRequest(enqueue(new JsonObjectRequest(method, url, body.toString(), f, f) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        }));
        return f;
    }

    private static VolleyFuture<String> delete(String url, VolleyFuture<String> f) {
        final Map<String, String> headers = NetworkUtil.authHeaders();
        // The answer reaches the future as text.
        f.setRequest(enqueue(new StringRequest(Request.Method.DELETE, url, f, f) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        }));
        return f;
    }

    private static JsonObjectRequest objectRequest(int method, String url, final Map<String, String> headers,
                                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Null body: these requests send only headers.
        return new JsonObjectRequest(method, url, (String) null, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        };
    }

    /** Answers are never kept in Volley's disk cache (they carry personal data and tokens). */
    private static <T> Request<T> enqueue(Request<T> request) {
        request.setShouldCache(false);
        // The request returned is the one queued, so callers keep it on their future or listener.
        return NetworkUtil.getInstance().addToRequestQueue(request);
    }
}
