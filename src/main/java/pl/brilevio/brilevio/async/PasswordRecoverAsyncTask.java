/*
 * Sends a password reset request for an email address on a background thread and hands the
 * server's UserResponse to a RecoverListener on the UI thread. The POST goes through an uncached
 * adapter, with user and device ids from UserManager. Any failure is swallowed, so the listener
 * then receives null.
 */
package pl.brilevio.brilevio.async;

import android.os.AsyncTask;

import java.net.UnknownHostException;

import pl.brilevio.brilevio.model.UserResponse;
import pl.brilevio.brilevio.user.UserManager;

import retrofit.RetrofitError;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * Task, Request for password reset by email
 */
public class PasswordRecoverAsyncTask extends AsyncTask<Integer, Void, UserResponse> {

    private RecoverListener listener;
    private String email;

    /**
     * Password recovery task
     *
     * @param listener must implement RecoverListener interface
     * @param email for password recovery
     */
    public PasswordRecoverAsyncTask(RecoverListener listener, String email) {
        this.listener = listener;
        this.email = email;
    }

    @Override
    protected UserResponse doInBackground(Integer... params) {
        // IGNORE_CACHE mode, so each reset reaches the server instead of being answered from a
        // stored reply.
        PasswordRecoveryAPI recoveryAPI = RestAdapterHolder.buildRequestNoCache().create(PasswordRecoveryAPI.class);

        UserResponse userResponse = null;

        String userId = UserManager.getInstance().getUserId();
        String deviceId = UserManager.getInstance().getDeviceId();

        try {
            userResponse = recoveryAPI.resetPassword(userId, deviceId, "A", email);

        } catch (RetrofitError e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // All exceptions end here with userResponse still null.
            e.printStackTrace();
        }

        return userResponse;
    }

    @Override
    protected void onPostExecute(UserResponse userResponse) {
        // The listener is optional; when present it is called on success and on failure alike, so
        // it must handle a null UserResponse.
        if (listener != null) {
            listener.onPasswordRecover(userResponse);
        }
    }

    /**
     * Interface for callback to recovery after task is done
     */
    public interface RecoverListener {
        public void onPasswordRecover(UserResponse user);
    }

    interface PasswordRecoveryAPI {
        /**
         * All four values, the email included, are sent as query parameters of the POST rather
         * than in a body.
         */
        @POST("/users/resetPassword")
        public UserResponse resetPassword(@Query("userId") String userId,
                                          @Query("deviceId") String deviceId,
                                          @Query("systemId") String systemId,
                                          @Query("email") String email
        ) throws RetrofitError, UnknownHostException;

    }
}
