/*
 * Signs a user in with Facebook profile data on a background thread and reports the server's
 * UserResponse to a LoginListener on the UI thread. The constructor stores the id and profile
 * fields. doInBackground adds the user and device ids from UserManager and posts everything
 * through an uncached adapter, and onPostExecute forwards the result, which is null when the
 * request failed.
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
 * Task, Request for singing in with facebook
 */
public class SignInFacebookAsyncTask extends AsyncTask<Integer, Void, UserResponse> {

    /**
     * Optional; onPostExecute skips the callback when it is null.
     */
    private LoginListener listener;
    /**
     * Stored as given and sent as the fbid query parameter, like the profile fields below.
     */
    private String fbid;
    private String email;
    private String firstName;
    private String lastName;
    private String gender;
    private String avatar;

    /**
     * Creates SignInFacebookAsyncTask - this task allows user to sign in
     * with facebook ID,
     * after it's completed, LoginListener throws onLogin with UserResponse
     * <p/>
     * listener - needs to implement LoginListener<br/>
     * fbid - facebook id<br/>
     * email<br/>
     * firstName<br/>
     * lastName<br/>
     * gender<br/>
     * avatar - some image avatar<br/>
     */
    public SignInFacebookAsyncTask(LoginListener listener, String fbid, String email, String firstName, String lastName,
                                   String gender, String avatar) {
        this.listener = listener;
        this.fbid = fbid;
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.gender = gender;
        this.avatar = avatar;
    }

    @Override
    protected UserResponse doInBackground(Integer... params) {
        // IGNORE_CACHE, so a login is never answered from a stored response.
        FacebookLoginAPI loginAPI = RestAdapterHolder.buildRequestNoCache().create(FacebookLoginAPI.class);

        UserResponse userResponse = null;

        String userId = UserManager.getInstance().getUserId();
        String deviceId = UserManager.getInstance().getDeviceId();

        try {
            userResponse = loginAPI.login(userId, deviceId, "A", fbid, email, firstName, lastName, gender, avatar);

        } catch (RetrofitError e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Any exception, checked or runtime, is printed and leaves userResponse null.
            e.printStackTrace();
        }

        return userResponse;
    }

    @Override
    protected void onPostExecute(UserResponse userResponse) {
        if (listener != null) {
            // Called for success and failure alike, so implementations must treat a null
            // UserResponse as a failed login.
            listener.onLogin(userResponse);
        }
    }

    /**
     * Interface for giving a callback when login is completed
     */
    public interface LoginListener {
        /**
         * A distinct type from the LoginListener nested in SignInAsyncTask, so a class handling
         * both sign-in paths must implement each.
         */
        public void onLogin(UserResponse user);
    }

    interface FacebookLoginAPI {
        /**
         * Every field, the Facebook id and profile data included, travels as a query parameter on
         * the POST; there is no form or JSON body, and null values are left off the URL.
         */
        @POST("/users/loginByFacebook")
        public UserResponse login(@Query("userId") String userId,
                                  @Query("deviceId") String deviceId, @Query("systemId") String systemId,
                                  @Query("fbid") String fbid,
                                  @Query("email") String email,
                                  @Query("firstName") String firstName,
                                  @Query("lastName") String lastName,
                                  @Query("gender") String gender,
                                  @Query("avatar") String avatar
        ) throws RetrofitError, UnknownHostException;

    }
}
