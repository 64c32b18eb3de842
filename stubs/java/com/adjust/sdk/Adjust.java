// Stand-in for the Adjust ad-attribution SDK (the served versions lack the onResume(Activity) that
// the app calls): no-ops that log.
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
