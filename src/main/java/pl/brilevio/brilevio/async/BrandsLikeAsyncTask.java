/*
 * Sends a like or an unlike of one company for the current user and device in the background. The
 * flag given to the constructor picks the endpoint. Nothing is returned or reported: the task has
 * no onPostExecute and each exception is only printed, so callers cannot tell whether the change
 * reached the server.
 */
package pl.brilevio.brilevio.async;

import android.os.AsyncTask;

import java.net.UnknownHostException;

import pl.brilevio.brilevio.user.UserManager;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public class BrandsLikeAsyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * Both calls are synchronous, since the methods return a value instead of taking a Callback.
     * They send the same query parameters and differ only in the path.
     */
    interface BrandsLikeAPI {
        @GET("/brands/like/{companyId}")
        Void like(@Path("companyId") int companyId,
                        @Query("userId") String userId,
                        @Query("deviceId") String deviceId,
                        @Query("systemId") String systemId) throws RetrofitError, UnknownHostException;

        @GET("/brands/unlike/{companyId}")
        Void unlike(@Path("companyId") int companyId,
                  @Query("userId") String userId,
                  @Query("deviceId") String deviceId,
                  @Query("systemId") String systemId) throws RetrofitError, UnknownHostException;
    }

    private int companyId;
    private boolean liked;

    public BrandsLikeAsyncTask(int companyId, boolean liked) {
        this.companyId = companyId;
        this.liked = liked;
    }

    @Override
    protected Void doInBackground(Void... params) {
        BrandsLikeAPI brandsLikeAPI = RestAdapterHolder.buildRequestNoCache().create(BrandsLikeAPI.class);
        String userId = UserManager.getInstance().getUserId();
        String deviceId = UserManager.getInstance().getDeviceId();
        try {
            // true sends the like request and false the unlike request; companyId fills the
            // {companyId} path segment in both.
            if (liked) {
                brandsLikeAPI.like(companyId, userId, deviceId, "A");
            } else {
                brandsLikeAPI.unlike(companyId, userId, deviceId, "A");
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (RetrofitError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

}
