package co.altaro.teddytheguardian_new.utils;

import android.content.Context;
import android.util.Log;

import co.altaro.teddytheguardian_new.R;
import co.altaro.teddytheguardian_new.app.MyApp;
import co.altaro.teddytheguardian_new.custom_classes.MyJsonObjectRequest;
import co.altaro.teddytheguardian_new.model.Temperature;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ServerUtils {

    // final vars
    // the server stand-in is chosen with -Dteddy.server=http://127.0.0.1:PORT/mobile/
    private static final String HOST = System.getProperty("teddy.server", "https://server.example/mobile/");
    /**
     * Every action is posted to this single endpoint and told apart by the "action" parameter.
     */
    public static final String APP = HOST + "app.php";
    public static final String LOGIN = "login",                 // authentication actions
                               REGISTER = "register",
                               UPDATE_ACCOUNT = "update_account",
                               UPDATE_PASSWORD = "update_password",
                               FEEDBACK = "feedback",
                               PUSH_DATA = "push_data";         // data uploading
    public static final String SERVER_OK = "OK",
                               SERVER_NO = "NO";
    public static final int ERROR_SHOW_USER = 1,
                            ERROR_LOGIC = 2;

    /**
     * Every request map starts with the "action" key. Callers add their own fields to the returned
     * mutable map.
     */
    public static Map<String, String> initMap(String action){
        Map<String, String> params = new HashMap<>();
        params.put("action", action);
        return params;
    }

    /**
     * Fire-and-forget upload. Success and failure are only logged, with nothing retried or
     * returned to the caller.
     */
    public static void pushData(final Context c, Temperature t){
        Map<String, String> params = initMap(PUSH_DATA);
        // The account id is read from stored account values, not from the temperature's user.
        params.put("id", String.valueOf(AccountUtils.getIntValue(c, "ACCOUNT_ID")));
        params.put("user_id", String.valueOf(t.getUser().getId()));
        params.put("name", t.getUser().getName());
        params.put("gender", String.valueOf(t.getUser().getGender()));
        params.put("birthday", t.getUser().getBirthday());
        params.put("image", t.getUser().getPicture());
        params.put("value", String.valueOf(t.getValue()));
        params.put("time", String.valueOf(t.getTime()));
        params.put("what", String.valueOf(t.getWhat()));
        params.put("manual", String.valueOf(t.getManual()));
        MyJsonObjectRequest jsObjRequest = new MyJsonObjectRequest(Request.Method.POST, APP, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d("ServerUtils", response.toString());
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("ServerUtils", error.toString());
            }
        });
        MyApp.getInstance().addToRequestQueue(jsObjRequest);
    }

    /**
     * The order of checks matters. Timeout is tested first, then server and auth errors, then
     * connectivity. Every path returns a user-facing string, and anything unmatched gets
     * generic_error.
     */
    public static String ErrorHandler(Context c, VolleyError error){
        if(error instanceof TimeoutError){
            // server is down
            return c.getResources().getString(R.string.generic_server_down);
        }else if (isServerProblem(error)) {
            // server returned something. try to figure out what
            return handleServerError(error, c);
        } else if (isNetworkProblem(error)) {
            // get error and inform the user
            return c.getResources().getString(R.string.no_internet);
        }
        return c.getResources().getString(R.string.generic_error);
    }

    /**
     * Determines whether the error is related to network.
     * @param error VolleyError object in the ResponseListener
     * @return true if it is a network error.
     */
    private static boolean isNetworkProblem(Object error) {
        return (error instanceof NetworkError) || (error instanceof NoConnectionError);
    }

    /**
     * Determines whether the error is related to server.
     * @param error VolleyError object in the ResponseListener
     * @return true if server returned.
     */
    private static boolean isServerProblem(Object error) {
        return (error instanceof ServerError) || (error instanceof AuthFailureError);
    }

    /**
     * Only reached from ErrorHandler with a ServerError or AuthFailureError.
     * Every such case currently maps to generic_error.
     */
    private static String handleServerError(Object err, Context c) {
        // something went wrong with the server
        return c.getResources().getString(R.string.generic_error);
    }
}
