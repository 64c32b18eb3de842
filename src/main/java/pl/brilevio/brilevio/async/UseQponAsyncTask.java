/*
 * Marks a qpon as used on the server and hands the UseQponResponse to a
 * UseQponHelper.IUseQponListener on the main thread. The qpon id arrives as the first execute()
 * argument. MyLocationManager decides which of the two UseQponAPI overloads is called: one with
 * live coordinates, or one with zero coordinates plus a city id.
 */
package pl.brilevio.brilevio.async;

import android.os.AsyncTask;

import java.net.UnknownHostException;

import pl.brilevio.brilevio.location.MyLocationManager;
import pl.brilevio.brilevio.model.UseQponResponse;
import pl.brilevio.brilevio.user.UserManager;
import pl.brilevio.brilevio.util.UseQponHelper;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public class UseQponAsyncTask extends AsyncTask<Integer, Void, UseQponResponse> {

    private UseQponHelper.IUseQponListener listener;

    public UseQponAsyncTask(UseQponHelper.IUseQponListener listener) {
        this.listener = listener;
    }

    @Override
    protected UseQponResponse doInBackground(Integer... qponIds) {
        UseQponAPI useQponAPI = RestAdapterHolder.buildRequestNoCache().create(UseQponAPI.class);
        UseQponResponse response = null;

        String userId = UserManager.getInstance().getUserId();
        String deviceId = UserManager.getInstance().getDeviceId();

        // qponIds[0] is read inside the try, so calling execute() with no ids ends in the generic
        // catch and a null response instead of a crash.
        try {
            // Coordinates are sent only when both geolocation and GPS report enabled, and
            // getLocation() is read as latitude at index 0 and longitude at index 1.
            if (MyLocationManager.getInstance().isGeoLocation() && MyLocationManager.getInstance().isGpsEnabled()) {
                float[] location = MyLocationManager.getInstance().getLocation();
                response = useQponAPI.useQpon(qponIds[0], location[0], location[1], userId, deviceId, "A");

            } else {
                // Without location, 0.0 is sent for both coordinates and the city id from
                // MyLocationManager is added instead.
                response = useQponAPI.useQpon(qponIds[0], 0.0f, 0.0f, userId, deviceId, "A", MyLocationManager.getInstance().getCityId());
            }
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
    protected void onPostExecute(UseQponResponse useQponResponse) {
        super.onPostExecute(useQponResponse);
        if(listener != null) {
            // The listener also receives null when the request failed.
            listener.onReceivedResponse(useQponResponse);
        }
    }

    interface UseQponAPI {
        @GET("/qpons/use/{qponId}")
        UseQponResponse useQpon(@Path("qponId") Integer qponId, @Query("latitude") Float latitude, @Query("longitude") Float longitude, @Query("userId") String userId, @Query("deviceId") String deviceId, @Query("systemId") String systemId) throws RetrofitError, UnknownHostException;

        @GET("/qpons/use/{qponId}")
        UseQponResponse useQpon(@Path("qponId") Integer qponId, @Query("latitude") Float latitude, @Query("longitude") Float longitude, @Query("userId") String userId, @Query("deviceId") String deviceId, @Query("systemId") String systemId, @Query("cityId") int cityId) throws RetrofitError, UnknownHostException;
    }
}
