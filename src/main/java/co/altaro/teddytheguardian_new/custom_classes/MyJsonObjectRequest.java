/*
 * A Volley request whose parameters Volley sends as a form body and whose reply is read into a
 * JSONObject. parseNetworkResponse turns the raw bytes into either a success, carrying the cache
 * headers, or a ParseError, and Volley then passes the result to the listener or to the error
 * listener.
 */
package co.altaro.teddytheguardian_new.custom_classes;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Volley request that sends its parameters as a form and reads the reply as a JSON object.
 */
public class MyJsonObjectRequest extends Request<JSONObject> {

    private final Map<String, String> params;
    private final Response.Listener<JSONObject> listener;

    public MyJsonObjectRequest(int method, String url, Map<String, String> params,
                               Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.params = params;
        this.listener = listener;
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley builds the request body from this map for methods that carry a body; a null or
        // empty map sends no body.
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the reply's Content-Type header and is UTF-8 when the header
            // names none. A body that is not a JSON object becomes a ParseError, which reaches the
            // error listener instead of throwing.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // Volley calls this after a successful parse, by default on the main thread.
        listener.onResponse(response);
    }
}
