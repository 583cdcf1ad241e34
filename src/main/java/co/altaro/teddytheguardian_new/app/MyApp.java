/*
 * Keeps process-wide state: a static reference to the application, one lazily created Volley queue
 * built on the application context, and a count of resumed activities kept up by the lifecycle
 * callbacks registered in onCreate. getInstance returns null until onCreate has run.
 */
package co.altaro.teddytheguardian_new.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application: holds the Volley queue for server requests and knows whether one of the app's
 * activities is in front.
 */
public class MyApp extends Application implements Application.ActivityLifecycleCallbacks {

    private static MyApp mInstance;
    /**
     * Raised in onActivityResumed and lowered in onActivityPaused, so it counts the app's
     * activities that are currently resumed.
     */
    private static int resumedActivities = 0;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // Starts from zero before the callbacks are registered, so only resume and pause events
        // that come after registration are counted.
        resumedActivities = 0;
        registerActivityLifecycleCallbacks(this);
    }

    public static synchronized MyApp getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        // The queue is created on first use and then reused, so every request goes through one
        // queue.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }

    /**
     * @return true while one of the app's activities is in front
     */
    public static boolean isAppRunning() {
        // For example, one activity resumed and then paused brings the count back to 0, and this
        // returns false.
        return resumedActivities > 0;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivities++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
