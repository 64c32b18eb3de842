/*
 * Sends a partner verification request on a background thread and hands the parsed response back
 * to a listener on the UI thread. The constructor captures the partner id, phone and code.
 * doInBackground adds the current user and device ids from UserManager and calls the Retrofit
 * interface synchronously. onPostExecute then delivers the result.
 */
package pl.brilevio.brilevio.async;

import android.os.AsyncTask;

import java.net.UnknownHostException;

import pl.brilevio.brilevio.model.VerifyResponse;
import pl.brilevio.brilevio.user.UserManager;

import retrofit.RetrofitError;
import retrofit.http.POST;
import retrofit.http.Query;

public class VerifyProgramAsyncTask extends AsyncTask<Integer, Void, VerifyResponse> {

	private VerifyProgramListener listener;
	private String partnerId, phone, code;

	public interface VerifyProgramListener {
		void onReceivedResponse(VerifyResponse response);
	}

	public VerifyProgramAsyncTask(VerifyProgramListener listener, String partnerId, String phone, String code) {
		this.listener = listener;
		this.partnerId = partnerId;
		this.phone = phone;
		this.code = code;
	}

	@Override
	protected VerifyResponse doInBackground(Integer... params) {
		VerifyProgramAPI programAPI = RestAdapterHolder.buildRequestNoCache().create(VerifyProgramAPI.class);
		// Stays null when the call throws, so the listener gets null on any failure and must
		// handle it.
		VerifyResponse verifyResponse = null;
		String userId = UserManager.getInstance().getUserId();
		String deviceId = UserManager.getInstance().getDeviceId();
		try {
			// The execute params are ignored; every value sent comes from the constructor fields,
			// UserManager or the literal system id.
			verifyResponse = programAPI.verify(userId, deviceId, "A", partnerId, phone, code);
		} catch (RetrofitError e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// All three catches only log, so host, network and other failures all reach the
			// listener as the same null response.
			e.printStackTrace();
		}
		return verifyResponse;
	}

	@Override
	protected void onPostExecute(VerifyResponse verifyResponse) {
		// A null listener is skipped; the response passed on may itself be null.
		if (listener != null) listener.onReceivedResponse(verifyResponse);
	}

	/** For sign in to partner **/
	interface VerifyProgramAPI {
		/**
		 * Every argument goes into the query string of this POST, not into a request body.
		 */
		@POST("/partners/verify")
		public VerifyResponse verify(@Query("userId") String userId, @Query("deviceId") String deviceId,
				@Query("systemId") String systemId, @Query("partnerId") String partnerId,
				@Query("phoneNumber") String phoneNumber, @Query("code") String code) throws RetrofitError,
				UnknownHostException;

	}

}
