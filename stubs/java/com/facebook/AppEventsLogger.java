// Stand-in for the Facebook SDK 3.x AppEventsLogger (the SDK is served, but it is a client of
// Facebook's sign-in service, which this project replaces by stand-ins): it only logs.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    public static void activateApp(Context context, String applicationId) {
        Log.d("AppEventsLogger", "activateApp " + applicationId);
    }
}
