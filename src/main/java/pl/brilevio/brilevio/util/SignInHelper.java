/*
 * Answers whether the user is signed in by any of three routes and signs out of all of them. The
 * routes are the email flag in preferences, an open Facebook session and a connected Google API
 * client held by MainActivity. logout clears local state first, then starts a server sign-out task
 * whose response user replaces the one in UserManager.
 */
package pl.brilevio.brilevio.util;

import com.facebook.Session;
import com.google.android.gms.plus.Plus;

import pl.brilevio.brilevio.BrilevioApplication;
import pl.brilevio.brilevio.activity.MainActivity;
import pl.brilevio.brilevio.async.SignOutAsyncTask;
import pl.brilevio.brilevio.model.UserResponse;
import pl.brilevio.brilevio.user.UserManager;

public class SignInHelper {

    public static boolean isSignedIn(MainActivity activity) {
        // Short-circuits in order email, Facebook, Google, so the activity's client is queried
        // only when the first two are false.
        return isSignedInByEmail() || isSignedInByFacebook() || isSignedInByGoogle(activity);
    }

    public static boolean isSignedInByEmail() {
        return SharedPreferencesManager.isSignedIn(BrilevioApplication.getInstance());
    }

    public static boolean isSignedInByFacebook() {
        return Session.getActiveSession() != null && Session.getActiveSession().isOpened();
    }

    public static boolean isSignedInByGoogle(MainActivity activity) {
        return activity.getGoogleApiClient().isConnected();
    }

    public static void logout(MainActivity activity) {
        SharedPreferencesManager.setSignedIn(activity.getApplicationContext(), false);

        // Close Facebook session.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().closeAndClearTokenInformation();
        }

        // Clear Facebook session.
        Session.setActiveSession(null);


        // Google Plus - Sign out
        if (activity.getGoogleApiClient().isConnected()) {
            Plus.AccountApi.clearDefaultAccount(activity.getGoogleApiClient());
            activity.getGoogleApiClient().disconnect();
            // Reconnects the same client right after disconnecting, once its default account is
            // cleared.
            activity.getGoogleApiClient().connect();
        }

        new SignOutAsyncTask(new SignOutAsyncTask.LogoutListener() {
            @Override
            public void onLogout(UserResponse response) {
                UserManager.getInstance().setUser(response.getUser());
            }
        }).execute();
    }
}
