/*
 * Lets a user ask for a password reset by email. The button reads the email field and checks it
 * locally, then starts PasswordRecoverAsyncTask and shows a progress dialog until the task calls
 * onPasswordRecover. That callback closes the dialog and reports a network failure, a sent email
 * (then closes the screen) or an unknown user.
 */
package pl.brilevio.brilevio.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.async.PasswordRecoverAsyncTask;
import pl.brilevio.brilevio.model.UserResponse;
import pl.brilevio.brilevio.util.Util;

public class PasswordRecoveryActivity extends BaseActivity implements View.OnClickListener, PasswordRecoverAsyncTask.RecoverListener {

    /**
     * Created only when a request is started; onPasswordRecover dismisses it and relies on it
     * having been set.
     */
    ProgressDialog spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_recovery);
        ToolbarHelper.initToolbar(this);
        findViewById(R.id.recover_password_button).setOnClickListener(this);
        getSupportActionBar().setTitle(getString(R.string.password_recovery_title));
        System.gc();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.recover_password_button:
                String email = ((EditText) findViewById(R.id.password_recovery_input_email)).getText().toString();
                recoverPassword(email);
                break;

            default:
                break;
        }
    }

    private void recoverPassword(String email) {
        // The empty check comes first, so blank input gets its own message instead of the
        // invalid-format one.
        if (email.isEmpty()) {
            Toast.makeText(getApplicationContext(), getString(R.string.password_recovery_empty_email), Toast.LENGTH_LONG).show();
        } else if (!Util.emailValidation(email)) {
            Toast.makeText(getApplicationContext(), getString(R.string.password_recovery_error_email), Toast.LENGTH_LONG).show();
        } else {
            new PasswordRecoverAsyncTask(this, email).execute();
            spinner = new ProgressDialog(this, 0);
            spinner.setMessage(this.getString(R.string.progress_waiting));
            spinner.show();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog goes with this window; a request still running dismisses it again harmlessly.
        if (spinner != null)
            spinner.dismiss();
        super.onDestroy();
    }

    @Override
    public void onPasswordRecover(UserResponse userResponse) {
        spinner.dismiss();
        // A null response is reported as a network failure.
        if (userResponse == null) {
            Toast.makeText(this, getString(R.string.sign_in_network_fail), Toast.LENGTH_LONG).show();
        } else if (userResponse.isValid()) {
            Toast.makeText(this, getString(R.string.password_recovery_email_sent), Toast.LENGTH_LONG).show();
            finish();
        } else {
            Toast.makeText(this, getString(R.string.password_recovery_no_such_user), Toast.LENGTH_LONG).show();
        }
    }
}
