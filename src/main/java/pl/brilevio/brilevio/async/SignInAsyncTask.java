package pl.brilevio.brilevio.async;

import android.os.AsyncTask;

import java.net.UnknownHostException;

import pl.brilevio.brilevio.model.UserResponse;
import pl.brilevio.brilevio.user.UserManager;

import retrofit.RetrofitError;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * Task, Request for singing in with email
 */
public class SignInAsyncTask extends AsyncTask<Integer, Void, UserResponse> {

    private LoginListener listener;
    private String email;
    private String password;

    /**
     * Creates SignInAsyncTask - this task allows user to sign in into account,
     * after it's completed, LoginListener throws onLogin with UserResponse
     *
     * @param listener from UI to which to return data
     * @param email that user provided
     * @param password that user provided
     */
    public SignInAsyncTask(LoginListener listener, String email, String password) {
        this.listener = listener;
        this.email = email;
        this.password = password;
    }

    @Override
    protected UserResponse doInBackground(Integer... params) {
        LoginAPI loginAPI = RestAdapterHolder.buildRequestNoCache().create(LoginAPI.class);

        UserResponse userResponse = null;

        String userId = UserManager.getInstance().getUserId();
        String deviceId = UserManager.getInstance().getDeviceId();

        try {
            userResponse = loginAPI.login(userId, deviceId, "A", email, password);

        } catch (RetrofitError e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return userResponse;
    }

    @Override
    protected void onPostExecute(UserResponse userResponse) {
        if (listener != null) {
            listener.onLogin(userResponse);
        }
    }

    /**
     * Interface for giving a callback when login is completed
     */
    public interface LoginListener {
        public void onLogin(UserResponse user);
    }

    interface LoginAPI {
        // The password goes in the form body, as at sign-up, to keep it out of the URL.
        @FormUrlEncoded
        @POST("/users/loginByEmail")
        public UserResponse login(@Query("userId") String userId,
                                  @Query("deviceId") String deviceId,
                                  @Query("systemId") String systemId,
                                  @Query("email") String email,
                                  @Field("password") String password
        ) throws RetrofitError, UnknownHostException;

    }
}
