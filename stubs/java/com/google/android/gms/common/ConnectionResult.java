// Stand-in for Google Play services' ConnectionResult (the host program is missing here): error
// codes with the SDK's values, and the sign-in resolution that GoogleApiClient offers.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.lang.reflect.Method;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int INVALID_ACCOUNT = 5;
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int NETWORK_ERROR = 7;
    public static final int INTERNAL_ERROR = 8;
    public static final int SERVICE_INVALID = 9;
    public static final int DEVELOPER_ERROR = 10;
    public static final int LICENSE_CHECK_FAILED = 11;

    private final int _statusCode;

    public ConnectionResult(int statusCode) {
        _statusCode = statusCode;
    }

    public boolean hasResolution() {
        return _statusCode == SIGN_IN_REQUIRED;
    }

    /**
     * Stands for the consent screen, which the user accepts: the consent is stored and the
     * activity gets onActivityResult(requestCode, RESULT_OK, null) on the main looper.
     */
    public void startResolutionForResult(final Activity activity, final int requestCode)
            throws IntentSender.SendIntentException {
        GoogleApiClient.setConsent(activity, true);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    m.setAccessible(true);
                    m.invoke(activity, requestCode, Activity.RESULT_OK, null);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
