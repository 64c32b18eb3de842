/*
 * Registers a new account by e-mail on a background thread and passes the server's UserResponse to
 * a RegisterListener on the main thread. The name, e-mail and password are captured at
 * construction. The current user and device ids are read from UserManager only when doInBackground
 * runs, then sent in one synchronous POST through RegisterAPI.
 */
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

public class SignUpAsyncTask extends AsyncTask<Integer, Void, UserResponse> {

	private RegisterListener listener;

	private String name;
	private String email;
	private String password;

	public SignUpAsyncTask(RegisterListener listener, String name, String email, String password) {
		this.listener = listener;
		this.name = name;
		this.email = email;
		this.password = password;
	}

	@Override
	protected UserResponse doInBackground(Integer... integers) {
		RegisterAPI registerAPI = RestAdapterHolder.buildRequestNoCache().create(RegisterAPI.class);
		UserResponse response = null;

		String userId = UserManager.getInstance().getUserId();
		String deviceId = UserManager.getInstance().getDeviceId();

		// Any failure is printed and swallowed, so the listener below receives null instead of an
		// error.
		try {
			response = registerAPI.register(userId, deviceId, "A", name, email, password);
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
			listener.onRegister(userResponse);
		}
	}

	public interface RegisterListener {
		public void onRegister(UserResponse userResponse);
	}

	interface RegisterAPI {

        @FormUrlEncoded
        @POST("/users/registerByEmail")
        UserResponse register(
                @Query("userId") String userId,
                @Query("deviceId") String deviceId,
                @Query("systemId") String systemId,
                @Query("name") String name,
                @Query("email") String email,
                @Field("password") String password) throws RetrofitError, UnknownHostException;
	}
}
