package net.dorrilin.common.util;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

import net.dorrilin.common.PLUtil;

/**
 * A request whose result is the raw NetworkResponse (status, headers, body), e.g. a HEAD request
 * to read a file's Content-Type. The caller sets the request on the future and enqueues it.
 */
public class ApiRawRequest extends Request<NetworkResponse> {
    private final VolleyFuture<NetworkResponse> future;

    public ApiRawRequest(PLUtil.HttpMethod method, String url, VolleyFuture<NetworkResponse> future) {
        // The future is passed as the error listener too, so Volley's failures reach it as
        // onErrorResponse.
        super(method.volleyMethod(), url, future);
        this.future = future;
    }

    @Override
    public Map<String, String> getHeaders() {
        // Every raw request carries AUTH_TOKEN when a token is stored.
        return NetworkUtil.authHeaders();
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The response is passed through whole. It may be cached as far as the server's cache
        // headers allow.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        future.onResponse(response);
    }
}
