/*
 * Sends a Google-based sign-in to the server off the main thread and hands the parsed UserResponse
 * back to a LoginListener. The constructor captures the profile values. doInBackground adds the
 * current user and device ids from UserManager and makes one synchronous POST through the
 * GoogleLoginAPI proxy, and onPostExecute delivers the result on the main thread.
 */
package pl.brilevio.brilevio.async;

import android.os.AsyncTask;

import java.net.UnknownHostException;

import pl.brilevio.brilevio.model.UserResponse;
import pl.brilevio.brilevio.user.UserManager;

import retrofit.RetrofitError;
import retrofit.http.POST;
import retrofit.http.Query;

public class SignInGoogleAsyncTask extends AsyncTask<Integer, Void, UserResponse> {

    private LoginListener listener;

    private String email;
    private String firstName;
    private String lastName;
    private String avatar;

    public SignInGoogleAsyncTask(LoginListener listener, String email, String firstName, String lastName, String avatar) {
        this.listener = listener;
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.avatar = avatar;
    }

    @Override
    protected UserResponse doInBackground(Integer... integers) {
        GoogleLoginAPI loginAPI = RestAdapterHolder.buildRequestNoCache().create(GoogleLoginAPI.class);
        UserResponse response = null;

        String userId = UserManager.getInstance().getUserId();
        String deviceId = UserManager.getInstance().getDeviceId();

        // Every failure, network or otherwise, is only printed, so response stays null and the
        // listener receives null instead of an exception.
        try {
            response = loginAPI.login(userId, deviceId, "A", email, firstName, lastName, avatar);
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
        if (listener != null) {
            // Called even when the request failed, so implementations must handle a null
            // userResponse.
            listener.onLogin(userResponse);
        }
    }

    public interface LoginListener {
        public void onLogin(UserResponse userResponse);
    }

    interface GoogleLoginAPI {

        /**
         * Every value, including email and avatar, travels as a query parameter of the POST, with
         * systemId set to the fixed string "A" by this task.
         */
        @POST("/users/loginByGooglePlus")
        UserResponse login(
                @Query("userId") String userId,
                @Query("deviceId") String deviceId,
                @Query("systemId") String systemId,
                @Query("email") String email,
                @Query("firstName") String firstName,
                @Query("lastName") String lastName,
                @Query("avatar") String avatar) throws RetrofitError, UnknownHostException;
    }
}
