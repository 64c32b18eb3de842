/*
 * Logs the current user out on the server from a background thread and reports the server's
 * UserResponse to a LogoutListener. doInBackground reads the user and device ids from UserManager
 * when it runs and posts them with systemId "A". onPostExecute then runs on the main thread.
 */
package pl.brilevio.brilevio.async;

import android.os.AsyncTask;

import java.net.UnknownHostException;

import pl.brilevio.brilevio.model.UserResponse;
import pl.brilevio.brilevio.user.UserManager;

import retrofit.RetrofitError;
import retrofit.http.POST;
import retrofit.http.Query;

public class SignOutAsyncTask extends AsyncTask<Integer, Void, UserResponse> {

    private LogoutListener listener;

    public SignOutAsyncTask(LogoutListener listener) {
        this.listener = listener;
    }

    @Override
    protected UserResponse doInBackground(Integer... integers) {
        LogoutAPI logoutAPI = RestAdapterHolder.buildRequestNoCache().create(LogoutAPI.class);
        UserResponse response = null;

        String userId = UserManager.getInstance().getUserId();
        String deviceId = UserManager.getInstance().getDeviceId();

        // Any exception is printed and swallowed, leaving response null.
        try {
			response = logoutAPI.logout(userId, deviceId, "A");
        } catch (RetrofitError error) {
            error.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        };

        return response;
    }

    @Override
    protected void onPostExecute(UserResponse userResponse) {
        // Unlike the sign-in and sign-up tasks, a failed request (null response) never reaches the
        // listener, so callers get no callback on failure.
        if (listener != null && userResponse != null) {
            listener.onLogout(userResponse);
        }
    }

    public interface LogoutListener {
        public void onLogout(UserResponse userResponse);
    }

    interface LogoutAPI {

        @POST("/users/logout")
        UserResponse logout(@Query("userId") String userId,  @Query("deviceId") String deviceId, @Query("systemId") String systemId) throws RetrofitError, UnknownHostException;
    }
}
