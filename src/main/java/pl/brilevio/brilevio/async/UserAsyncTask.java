/*
 * Loads the User record for a device in one of two ways: through this AsyncTask, whose result goes
 * once to a UserLoadedListener, or through the static send method on the calling thread. Each
 * request carries the device id in the path. The user id, systemId "A", push registration id and
 * app version name from Util go as query parameters.
 */
package pl.brilevio.brilevio.async;

import android.os.AsyncTask;

import java.net.UnknownHostException;

import pl.brilevio.brilevio.BrilevioApplication;
import pl.brilevio.brilevio.model.User;
import pl.brilevio.brilevio.util.Util;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public class UserAsyncTask extends AsyncTask<Void, Void, User> {

    private UserLoadedListener listener;

    private String deviceId;
    private final String _userId;
    private String _gcmRegistrationId;

    public UserAsyncTask(UserLoadedListener listener, String userId, String deviceId, String gcmRegistrationId) {
        this.listener = listener;
        this._userId = userId;
        this.deviceId = deviceId;
        this._gcmRegistrationId = gcmRegistrationId;
    }

    @Override
    protected User doInBackground(Void... voids) {
        // The fields are passed in send's order, device id first, which differs from the
        // constructor's order of user id then device id.
        return send(deviceId, _userId, _gcmRegistrationId);
    }

    @Override
    protected void onPostExecute(User result) {
        if (listener != null) {
            listener.onUserLoaded(result);
        }
        // Clearing the listener drops the reference after delivery, so a result is delivered at
        // most once per task.
        listener = null;
    }

    /**
     * Runs synchronously and returns null on any failure, and as it does network I/O it must not
     * be called on the main thread.
     */
    public static User send(String deviceId, String userId, String gcmRegistrationId) {
        UserAPI userAPI = RestAdapterHolder.buildRequest().create(UserAPI.class);
        User user = null;
        try {
            user = userAPI.getUser(deviceId, userId, "A", gcmRegistrationId, Util.getAppVersionName(BrilevioApplication.getInstance()));
        } catch (RetrofitError error) {
            error.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return user;
    }

    public interface UserLoadedListener {
        public void onUserLoaded(User user);
    }

    interface UserAPI {
        @GET("/users/{deviceId}")
        User getUser(
                @Path("deviceId") String deviceId,
                @Query("userId") String userId,
                @Query("systemId") String systemId,
                @Query("pushId") String gcmRegistrationId,
                @Query("appVersion") String appVersionName) throws RetrofitError, UnknownHostException;
    }
}
