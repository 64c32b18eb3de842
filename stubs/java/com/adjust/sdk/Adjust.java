// Stand-in for the Adjust ad-attribution SDK (served by no registry reachable here): no-ops that log.
package com.adjust.sdk;

import android.app.Activity;
import android.util.Log;

public class Adjust {

    public static void onResume(Activity activity) {
        Log.d("Adjust", "onResume " + activity.getClass().getSimpleName());
    }

    public static void onPause() {
        Log.d("Adjust", "onPause");
    }
}
