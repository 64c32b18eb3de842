/*
 * Connects a Facebook session to the app's user. The owning activity forwards its lifecycle calls
 * here, and the SDK helper reports session changes to onSessionStateChange. When a session opens,
 * the handler fetches the signed-in Facebook user and merges name, email, gender and avatar into
 * the stored profile. It then saves the profile through UserManager, passes it to stats, and
 * starts a sign-in task with itself as listener. onLogin then replaces the local user with the one
 * the server returns.
 */
package pl.brilevio.brilevio.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import java.util.Arrays;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.activity.MainActivity;
import pl.brilevio.brilevio.async.SignInFacebookAsyncTask;
import pl.brilevio.brilevio.model.Profile;
import pl.brilevio.brilevio.model.User;
import pl.brilevio.brilevio.model.UserResponse;
import pl.brilevio.brilevio.stats.StatsManager;

public class FacebookHelper implements SignInFacebookAsyncTask.LoginListener {

    private static final String LOG_TAG = FacebookHelper.class.getSimpleName();
    Session.NewPermissionsRequest newPermissionsRequest;
    private static final String FACEBOOK_PROFILE_IMG_URL = "https://graph.facebook.com/$userId/picture?type=large";
    /**
     * Optional. When set, it is told about a missing email before the failure toast is shown.
     */
    private MainActivity mainActivity;

    private UiLifecycleHelper uiHelper;
    /**
     * Taken from the activity's application context in onCreate. It is used for the failure toast
     * and its string.
     */
    private Context context;

    private Session.StatusCallback callback = new Session.StatusCallback()
    {
        @Override
        public void call(Session session, SessionState state, Exception exception)
        {
            onSessionStateChange(session, state, exception);
        }
    };

    /**
     * Must be called before any other lifecycle method, because it creates uiHelper, which all of
     * them dereference.
     */
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        newPermissionsRequest = new Session.NewPermissionsRequest(activity, Arrays.asList("email"));
        uiHelper = new UiLifecycleHelper(activity, callback);
        uiHelper.onCreate(savedInstanceState);
        this.context = activity.getApplicationContext();
    }

    public void setParentActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void onResume() {
        Session session = Session.getActiveSession();
        // Passes an already opened or closed session's current state through the same handler on
        // resume, without waiting for a new SDK callback.
        if (session != null && (session.isOpened() || session.isClosed()) ) {
            onSessionStateChange(session, session.getState(), null);
        }

        uiHelper.onResume();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    public void onPause() {
        uiHelper.onPause();
    }

    public void onDestroy() {
        uiHelper.onDestroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        uiHelper.onSaveInstanceState(outState);
    }

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        // Only an opened session does any work. The profile request runs asynchronously and its
        // result arrives in onCompleted.
        if (state.isOpened()) {
            Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {
                    if (user != null) {
                        String facebookId = user.getId();
                        // Missing first or last names become empty strings before they reach the
                        // profile and the sign-in task.
                        String firstName = user.getFirstName() == null ? "" : user.getFirstName();
                        String lastName = user.getLastName() == null ? "" : user.getLastName();

                        Object emailObject = user.asMap().get("email");

                        // Starts from the stored user when there is one, so profile fields not
                        // written below keep their stored values.
                        User newUser = UserManager.getInstance().getUser();
                        if (newUser == null) {
                            newUser = new User();
                        }
                        Profile account = newUser.getProfile();

                        String email;

                        // The Facebook email is used only when the stored email is null or empty;
                        // otherwise the stored email wins. For example, a stored empty email plus
                        // a Facebook email yields the Facebook one. With neither, the flow stops
                        // before anything is saved or sent.
                        if(emailObject != null && (account.getEmail() == null || account.getEmail().isEmpty())) {
                            email = user.asMap().get("email").toString();
                        } else if(account.getEmail() != null && !account.getEmail().isEmpty()) {
                            email = account.getEmail();
                        } else {
                            if (mainActivity != null) {
                                mainActivity.noFbEmailError();
                            }
                            Toast.makeText(context, context.getString(R.string.sign_in_fail), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Object genderObject = user.asMap().get("gender");
                        // Stays null when Facebook returns no gender.
                        String gender = genderObject == null ? null : genderObject.toString();

                        String imgUrl = getUserImageUrl(facebookId);

                        // fill user data
                        account.setFacebookId(facebookId);
                        account.setFirstName(firstName);
                        account.setLastName(lastName);
                        account.setEmail(email);
                        account.setGender(gender);
                        account.setName(user.getName());
                        account.setAvatar(imgUrl);
                        newUser.setProfile(account);

                        // Saves the merged user locally and notifies listeners before the server
                        // sign-in starts. The local profile therefore stays in place if onLogin
                        // receives no valid response.
                        UserManager.getInstance().setUser(newUser);

                        // inform stats manager to set user to mixpanel
                        StatsManager.getInstance().setMixPanelUser(user.getName(), gender, email);

                        new SignInFacebookAsyncTask(FacebookHelper.this, facebookId, email, firstName, lastName, gender, imgUrl)
                                .execute();
                    }
                }
            });
            Request.executeBatchAsync(request);
        } else if(state.isClosed()) {
        }
    }

    /**
     * Substitutes the id for the template's $userId placeholder. An id of 42 yields the
     * large-picture address for user 42.
     */
    private String getUserImageUrl(String userId) {
        String res = FACEBOOK_PROFILE_IMG_URL;
        res = res.replace("$userId", userId);

        return res;
    }

    @Override
    public void onLogin(UserResponse userResponse) {
        // Only a non-null, valid response replaces the local user. Otherwise the profile saved in
        // onSessionStateChange stays as it is.
        if (userResponse != null && userResponse.isValid()) {
            UserManager.getInstance().setUser(userResponse.getUser());
        }
        // TODO what if not valid?
    }
}
