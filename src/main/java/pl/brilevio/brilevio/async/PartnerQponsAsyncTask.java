/*
 * Fetches one page of a partner's qpons off the UI thread and reports either the list or an error
 * to an IQponsListListener. doInBackground builds a Retrofit proxy from RestAdapterHolder, chooses
 * the coordinate-based or the city-based variant of the same GET from MyLocationManager state, and
 * turns any exception into a null result. onPostExecute then runs on the UI thread and maps null
 * to onLoadError(-1) and anything else to onQponsLoaded.
 */
package pl.brilevio.brilevio.async;

import android.os.AsyncTask;

import java.net.UnknownHostException;
import java.util.List;

import pl.brilevio.brilevio.async.listeners.IQponsListListener;
import pl.brilevio.brilevio.location.MyLocationManager;
import pl.brilevio.brilevio.model.Qpon;
import pl.brilevio.brilevio.user.UserManager;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Task, Request for qpons for partner
 */
public class PartnerQponsAsyncTask extends AsyncTask<Void, Void, List<Qpon>> {

    /**
     * Used without a null check in onPostExecute, so it must be supplied.
     */
    private IQponsListListener listener;
    private String partnerId;
    /**
     * Passed unchanged as the page query parameter, with _itemsCount as perPage.
     */
    private int page;
    private final int _itemsCount;

    /**
     * Creates PartnerQponsAsyncTask - this task takes list of qpons of given partner
     *
     * @param listener for callback, needs to implement IQponsListListener
     * @param partnerId id of qpon partner
     * @param page determines which page to load
     * @param itemsCount determines how many items in one request (page)
     */
    public PartnerQponsAsyncTask(IQponsListListener listener, String partnerId, int page, int itemsCount) {
        this.listener = listener;
        this.partnerId = partnerId;
        this.page = page;
        _itemsCount = itemsCount;
    }

    @Override
    protected List<Qpon> doInBackground(Void... params) {

        // This adapter's CacheClient runs in IF_NO_CONNECTION_USE_CACHE mode with CacheClient's
        // default cache time.
        QponsAPI qponsAPI = RestAdapterHolder.buildRequestUseCacheIfNoConnection().create(QponsAPI.class);

        List<Qpon> qponsList = null;

        String userId = UserManager.getInstance().getUserId();
        String deviceId = UserManager.getInstance().getDeviceId();

        try {
            // Coordinates are sent only when geolocation is on and GPS is enabled; if either check
            // fails, the stored city id filters the request instead.
            if (MyLocationManager.getInstance().isGeoLocation() && MyLocationManager.getInstance().isGpsEnabled()) {
                float[] location = MyLocationManager.getInstance().getLocation();
                // location[0] goes out as latitude and location[1] as longitude, matching the
                // order of the first QponsAPI variant; "A" fills systemId.
                qponsList = qponsAPI.getQpons(partnerId, location[0], location[1], userId, deviceId, "A", page, _itemsCount);
            } else {
                qponsList = qponsAPI.getQpons(partnerId, userId, deviceId, "A", MyLocationManager.getInstance().getCityId(), page, _itemsCount);
            }
        } catch (RetrofitError e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Every failure, checked or runtime, is only printed, which leaves qponsList null.
            e.printStackTrace();
        }

        return qponsList;
    }

    @Override
    protected void onPostExecute(List<Qpon> qpons) {
        // Null means the request failed; an empty list from the server still goes to
        // onQponsLoaded.
        if (qpons == null) {
            listener.onLoadError(-1);
        } else {
            listener.onQponsLoaded(qpons);
        }
    }

    /**
     * Both methods call the same path and differ only in sending coordinates or a cityId; they run
     * synchronously on the calling background thread.
     */
    interface QponsAPI {

        @GET("/partners/qpons/{partnerId}")
        public List<Qpon> getQpons(@Path("partnerId") String partnerId, @Query("latitude") float latitude, @Query("longitude") float longitude, @Query("userId") String userId,
                                   @Query("deviceId") String deviceId, @Query("systemId") String systemId, @Query("page") int page, @Query("perPage") int perPage) throws RetrofitError, UnknownHostException;

        @GET("/partners/qpons/{partnerId}")
        public List<Qpon> getQpons(@Path("partnerId") String partnerId, @Query("userId") String userId,
                                   @Query("deviceId") String deviceId, @Query("systemId") String systemId, @Query("cityId") int cityId, @Query("page") int page, @Query("perPage") int perPage) throws RetrofitError, UnknownHostException;

    }
}
