/*
 * Sends edited profile data to the server on a background thread and reports the resulting
 * UserResponse to an UpdateListener on the main thread. The Profile given at construction is kept
 * by reference, and its getters are called only inside doInBackground to supply the form fields.
 * The user and device ids come from UserManager at that same point.
 */
package pl.brilevio.brilevio.async;

import android.os.AsyncTask;

import java.net.UnknownHostException;

import pl.brilevio.brilevio.model.Profile;
import pl.brilevio.brilevio.model.UserResponse;
import pl.brilevio.brilevio.user.UserManager;

import retrofit.RetrofitError;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public class UpdateUserProfileAsyncTask extends AsyncTask<Integer, Void, UserResponse> {

	private UpdateListener listener;

    private Profile userEditedData;

	public UpdateUserProfileAsyncTask(UpdateListener listener, Profile userEditedProfile) {
		this.listener = listener;
        this.userEditedData = userEditedProfile;
	}

	@Override
	protected UserResponse doInBackground(Integer... integers) {
		UpdateUserProfileAPI updateAPI = RestAdapterHolder.buildRequestNoCache().create(UpdateUserProfileAPI.class);
		UserResponse response = null;

        String userId = UserManager.getInstance().getUserId();
		String deviceId = UserManager.getInstance().getDeviceId();

		// A null Profile or any request failure ends in the catch blocks, so response stays null.
		try {
            // Argument order matters. deviceId comes first because it fills the URL path, then
            // userId and the fixed systemId "A" as query parameters, then the profile values in
            // the order of the form fields declared in UpdateUserProfileAPI.
            response = updateAPI.updateProfile(
                    deviceId,
                    userId,
                    "A",
                    userEditedData.getEmail(),
                    userEditedData.getName(),
                    userEditedData.getGender(),
                    userEditedData.getPhone(),
                    userEditedData.getPhonePrefix(),
                    userEditedData.getBirthDate(),
                    userEditedData.getAvatar(),
                    userEditedData.getFacebookLogoutString(),
                    userEditedData.getGoogleLogoutString());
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
			// Invoked on failure too, with null.
			listener.onProfileUpdate(userResponse);
		}
	}

	public interface UpdateListener {
		public void onProfileUpdate(UserResponse userResponse);
	}

	interface UpdateUserProfileAPI {
        /**
         * The device id selects the resource in the path, so device id abc gives /users/abc, and
         * every profile value is sent in the url-encoded form body.
         */
        @FormUrlEncoded
        @POST("/users/{deviceId}")
        UserResponse updateProfile(
                @Path("deviceId") String deviceId,
				@Query("userId") String userId,
                @Query("systemId") String systemId,
                @Field("email") String email,
                @Field("name") String name,
                @Field("gender") String gender,
                @Field("phone") String phone,
                @Field("phonePrefix") String phonePrefix,
                @Field("birthDate") String birthDate,
                @Field("avatar") String avatar,
                @Field("facebookLogout") String facebookLogout,
                @Field("googleLogout") String googleLogout) throws RetrofitError,
                UnknownHostException;
	}
}
