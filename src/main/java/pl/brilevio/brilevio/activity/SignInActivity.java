/*
 * Sign in by email and password, sign up with name, email and password, or sign in with Facebook
 * or Google+. Started for result by the drawer (MainActivity.REQUEST_SIGN_IN). The email routes
 * finish here; Facebook only opens the session, which MainActivity's FacebookHelper completes on
 * resume; Google+ is handed back to MainActivity's GooglePlusHelper through the result extra.
 */
package pl.brilevio.brilevio.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Arrays;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.async.SignInAsyncTask;
import pl.brilevio.brilevio.async.SignUpAsyncTask;
import pl.brilevio.brilevio.bus.GlobalEventBus;
import pl.brilevio.brilevio.bus.event.EventUserLogin;
import pl.brilevio.brilevio.model.UserResponse;
import pl.brilevio.brilevio.user.UserManager;
import pl.brilevio.brilevio.util.SharedPreferencesManager;
import pl.brilevio.brilevio.util.Util;

/**
 * The activity is its own listener for the five buttons and for both network tasks, which are
 * given this and answer through onLogin and onRegister.
 */
public class SignInActivity extends BaseActivity implements View.OnClickListener,
        SignInAsyncTask.LoginListener, SignUpAsyncTask.RegisterListener {

    /**
     * Boolean extra of the RESULT_OK result: true when the user chose Google+, which MainActivity
     * then signs in.
     */
    public static final String EXTRA_GOOGLE = "google";

    /**
     * Created only when a request is started; the task callbacks dismiss it.
     */
    private ProgressDialog spinner;

    /**
     * Kept in a field so the same instance passed to openActiveSession can later remove itself.
     * States that are neither opened nor closed, such as while the login is still running, fall
     * through both branches and are ignored.
     */
    private Session.StatusCallback facebookCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (state.isOpened()) {
                // The callback is needed only once; the sign-out closes the session later.
                session.removeCallback(this);
                EventUserLogin event = new EventUserLogin();
                event.isLoggedFromFacebook = true;
                GlobalEventBus.get().post(event);
                // No data intent is set, so the caller finds no EXTRA_GOOGLE in this result.
                setResult(RESULT_OK);
                finish();
            } else if (state.isClosed()) {
                session.removeCallback(this);
                // The activity stays open after a closed session, so the user can retry with any
                // method.
                Toast.makeText(getApplicationContext(), getString(R.string.sign_in_fail), Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        ToolbarHelper.initToolbar(this);
        getSupportActionBar().setTitle(getString(R.string.drawer_sign_in));
        // All five buttons go to onClick, which tells them apart by view id.
        findViewById(R.id.sign_in_button).setOnClickListener(this);
        findViewById(R.id.sign_up_button).setOnClickListener(this);
        findViewById(R.id.sign_in_forgot_password).setOnClickListener(this);
        findViewById(R.id.sign_in_facebook_button).setOnClickListener(this);
        findViewById(R.id.sign_in_google_button).setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook login dialog answers here; the session then calls facebookCallback.
        Session session = Session.getActiveSession();
        // Null when no Facebook session was started, as after the email or Google+ routes.
        if (session != null) {
            session.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_in_button:
                // The fields are read only at tap time; checks happen in signIn and signUp.
                signIn(getInput(R.id.sign_in_input_email), getInput(R.id.sign_in_input_password));
                break;

            case R.id.sign_up_button:
                signUp(getInput(R.id.sign_up_input_name), getInput(R.id.sign_up_input_email),
                        getInput(R.id.sign_up_input_password));
                break;

            case R.id.sign_in_forgot_password:
                startActivity(new Intent(this, PasswordRecoveryActivity.class));
                break;

            case R.id.sign_in_facebook_button:
                // Passing true lets the SDK show its login UI; only the email permission is asked
                // for. The outcome comes back through onActivityResult and then facebookCallback.
                Session.openActiveSession(this, true, Arrays.asList("email"), facebookCallback);
                break;

            case R.id.sign_in_google_button:
                // Nothing is signed in here: the result intent carries EXTRA_GOOGLE set to true
                // and the activity closes.
                Intent result = new Intent();
                result.putExtra(EXTRA_GOOGLE, true);
                setResult(RESULT_OK, result);
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Text is returned as typed, without trimming, so a field holding only spaces ("  ") is not
     * empty and passes the emptiness check.
     */
    private String getInput(int editTextId) {
        return ((EditText) findViewById(editTextId)).getText().toString();
    }

    private void signIn(String email, String password) {
        // Checks run in order: any empty field first, then the email format, and only when both
        // pass does a request start. For example, an empty password with a bad email shows only
        // the empty-fields message.
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(getApplicationContext(), getString(R.string.sign_in_empty_fields), Toast.LENGTH_LONG).show();
        } else if (!Util.emailValidation(email)) {
            Toast.makeText(getApplicationContext(), getString(R.string.sign_in_error_email), Toast.LENGTH_LONG).show();
        } else {
            new SignInAsyncTask(this, email, password).execute();
            showSpinner();
        }
    }

    private void signUp(String name, String email, String password) {
        // Same order as signIn, with the name added to the emptiness check.
        if (name.isEmpty() || email.isEmpty() || password.isEmpty()) {
            Toast.makeText(getApplicationContext(), getString(R.string.sign_in_empty_fields), Toast.LENGTH_LONG).show();
        } else if (!Util.emailValidation(email)) {
            Toast.makeText(getApplicationContext(), getString(R.string.sign_in_error_email), Toast.LENGTH_LONG).show();
        } else {
            new SignUpAsyncTask(this, name, email, password).execute();
            showSpinner();
        }
    }

    private void showSpinner() {
        // A new dialog is made for each request and replaces the previous reference; theme 0 uses
        // the context's default dialog theme.
        spinner = new ProgressDialog(this, 0);
        spinner.setMessage(getString(R.string.progress_waiting));
        spinner.show();
    }

    @Override
    public void onLogin(UserResponse userResponse) {
        // Sign-in and sign-up share one handler; only the failure message differs.
        onEmailResponse(userResponse, R.string.sign_in_fail);
    }

    @Override
    public void onRegister(UserResponse userResponse) {
        onEmailResponse(userResponse, R.string.sign_up_fail);
    }

    /**
     * A valid answer signs the user in by email; a null one is a network failure.
     */
    private void onEmailResponse(UserResponse userResponse, int failMessageId) {
        // Dismissed first, so the spinner closes on every outcome, including a network failure.
        spinner.dismiss();
        if (userResponse == null) {
            Toast.makeText(this, getString(R.string.sign_in_network_fail), Toast.LENGTH_LONG).show();
        } else if (userResponse.isValid()) {
            // The user is stored and the signed-in flag saved before the event is posted, so event
            // receivers find the user already set.
            UserManager.getInstance().setUser(userResponse.getUser());
            SharedPreferencesManager.setSignedIn(getApplicationContext(), true);
            EventUserLogin event = new EventUserLogin();
            event.isLoggedFromEmail = true;
            GlobalEventBus.get().post(event);
            // RESULT_OK without extras, as for Facebook, so EXTRA_GOOGLE is absent.
            setResult(RESULT_OK);
            finish();
        } else {
            Toast.makeText(this, getString(failMessageId), Toast.LENGTH_LONG).show();
        }
    }
}
