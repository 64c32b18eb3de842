// Stand-in for the Crashlytics crash-reporting SDK (served by no registry reachable here): it writes
// what it is given to android.util.Log.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";
    private static final Crashlytics INSTANCE = new Crashlytics();

    public static void start(Context context) {
        Log.d(TAG, "start");
    }

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public void setDebugMode(boolean debugMode) {
        Log.d(TAG, "debug mode " + debugMode);
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }
}
