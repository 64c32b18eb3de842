package pl.brilevio.brilevio.user;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.activity.MainActivity;
import pl.brilevio.brilevio.activity.SignInActivity;
import pl.brilevio.brilevio.async.SignInGoogleAsyncTask;
import pl.brilevio.brilevio.bus.GlobalEventBus;
import pl.brilevio.brilevio.bus.event.EventUserLogin;
import pl.brilevio.brilevio.model.Profile;
import pl.brilevio.brilevio.model.User;
import pl.brilevio.brilevio.model.UserResponse;
import pl.brilevio.brilevio.stats.StatsManager;

/**
 * Google+ sign-in for MainActivity. The client connects on every start; in the background flow a
 * failed connection (no consent yet, or signed out) is left silent. When the user picks Google+ on
 * the sign-in screen, the foreground flow resolves the failure, which asks for the account and
 * consent. Each connection fills the profile from the Google person and signs in to the backend.
 */
public class GooglePlusHelper implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, SignInGoogleAsyncTask.LoginListener {

    private static final int REQUEST_RESOLVE_ERROR = 1102;

    private final Activity _activity;
    private GoogleApiClient _googleApiClient;

    private boolean _backgroundFlow = true;
    /**
     * True while the consent screen started by a resolution is open, so it is not started twice.
     */
    private boolean _resolutionInProgress = false;

    public GooglePlusHelper(Activity activity) {
        _activity = activity;
    }

    /**
     * Builds the client; the activity calls it from its own onCreate.
     */
    public void onCreate() {
        _googleApiClient = new GoogleApiClient.Builder(_activity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .build();
    }

    public void setBackgroundFlow(boolean backgroundFlow) {
        _backgroundFlow = backgroundFlow;
    }

    public void onStart() {
        _googleApiClient.connect();
    }

    public void onStop() {
        _googleApiClient.disconnect();
    }

    public GoogleApiClient getGoogleApiClient() {
        return _googleApiClient;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MainActivity.REQUEST_SIGN_IN) {
            if (resultCode == Activity.RESULT_OK && data != null
                    && data.getBooleanExtra(SignInActivity.EXTRA_GOOGLE, false)) {
                setBackgroundFlow(false);
                // A connection that is still pending reports back to the foreground flow.
                if (!_googleApiClient.isConnected() && !_googleApiClient.isConnecting()) {
                    _googleApiClient.connect();
                }
            }
        } else if (requestCode == REQUEST_RESOLVE_ERROR) {
            _resolutionInProgress = false;
            if (resultCode == Activity.RESULT_OK) {
                if (!_googleApiClient.isConnecting()) {
                    _googleApiClient.connect();
                }
            } else {
                // The user backed out of the consent screen.
                setBackgroundFlow(true);
            }
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        setBackgroundFlow(true);

        Person person = Plus.PeopleApi.getCurrentPerson(_googleApiClient);
        String email = Plus.AccountApi.getAccountName(_googleApiClient);
        if (person == null) {
            return;
        }

        String firstName = "";
        String lastName = "";
        if (person.getName() != null) {
            firstName = person.getName().getGivenName() == null ? "" : person.getName().getGivenName();
            lastName = person.getName().getFamilyName() == null ? "" : person.getName().getFamilyName();
        }
        String avatar = person.getImage() == null ? null : person.getImage().getUrl();
        String gender = person.getGender() == Person.Gender.MALE ? "male"
                : person.getGender() == Person.Gender.FEMALE ? "female" : null;

        // As in FacebookHelper: the current user keeps its data, the Google account fills the
        // profile, and the backend answer replaces the user when it is valid.
        User newUser = UserManager.getInstance().getUser();
        if (newUser == null) {
            newUser = new User();
        }
        Profile account = newUser.getProfile();
        account.setFirstName(firstName);
        account.setLastName(lastName);
        account.setEmail(email);
        account.setGender(gender);
        account.setName(person.getDisplayName());
        account.setAvatar(avatar);
        newUser.setProfile(account);

        UserManager.getInstance().setUser(newUser);

        StatsManager.getInstance().setMixPanelUser(person.getDisplayName(), gender, email);

        new SignInGoogleAsyncTask(this, email, firstName, lastName, avatar).execute();

        EventUserLogin event = new EventUserLogin();
        event.isLoggedFromGooglePlus = true;
        GlobalEventBus.get().post(event);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        _googleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (_backgroundFlow || _resolutionInProgress) {
            return;
        }
        if (result.hasResolution()) {
            try {
                _resolutionInProgress = true;
                result.startResolutionForResult(_activity, REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                // The consent screen is gone; try again.
                _resolutionInProgress = false;
                _googleApiClient.connect();
            }
        } else {
            setBackgroundFlow(true);
            Toast.makeText(_activity, _activity.getString(R.string.sign_in_fail), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLogin(UserResponse userResponse) {
        // Invalid or null responses leave the locally built user in place.
        if (userResponse != null && userResponse.isValid()) {
            UserManager.getInstance().setUser(userResponse.getUser());
        }
    }
}
