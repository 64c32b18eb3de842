/*
 * Turns a Google Play services ConnectionResult error code into a user-facing message taken from
 * the app's string resources. Each known code has its own string, and any other code, including
 * success or codes added later, gets a generic unknown-error string. The class only offers a
 * static helper.
 */
package pl.brilevio.brilevio.location;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.ConnectionResult;

import pl.brilevio.brilevio.R;

public class LocationServiceErrorMessages {
    /**
     * The private constructor stops instances from being created, so the class is used only
     * through getErrorString.
     */
    private LocationServiceErrorMessages() { }
    /**
     * Strings are read through the given context's resources, so the message follows that
     * context's locale. The context must not be null, because getResources is called on it before
     * the switch.
     */
    public static String getErrorString(Context context, int errorCode) {
        String message;
        Resources resources = context.getResources();
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
                message = resources.getString(R.string.connection_error_missing);
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                message = resources.getString(R.string.connection_error_outdated);
                break;
            case ConnectionResult.SERVICE_DISABLED:
                message = resources.getString(R.string.connection_error_disabled);
                break;
            case ConnectionResult.SIGN_IN_REQUIRED:
                message = resources.getString(R.string.connection_error_sign_in_required);
                break;
            case ConnectionResult.INVALID_ACCOUNT:
                message = resources.getString(R.string.connection_error_invalid_account);
                break;
            case ConnectionResult.RESOLUTION_REQUIRED:
                message = resources.getString(R.string.connection_error_needs_resolution);
                break;
            case ConnectionResult.NETWORK_ERROR:
                message = resources.getString(R.string.connection_error_network);
                break;
            case ConnectionResult.INTERNAL_ERROR:
                message = resources.getString(R.string.connection_error_internal);
                break;
            case ConnectionResult.SERVICE_INVALID:
                message = resources.getString(R.string.connection_error_invalid);
                break;
            case ConnectionResult.DEVELOPER_ERROR:
                message = resources.getString(R.string.connection_error_misconfigured);
                break;
            case ConnectionResult.LICENSE_CHECK_FAILED:
                message = resources.getString(R.string.connection_error_license_check_failed);
                break;
            // Any code not listed above, for example ConnectionResult.SUCCESS, falls back to the
            // generic unknown-error text instead of returning null.
            default:
                message = resources.getString(R.string.connection_error_unknown);
                break;
        }
        return message;
    }
}
