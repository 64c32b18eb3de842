/*
 * Runs a text search over qpons for one page of results and delivers the list or an error to an
 * IQponsListListener. The query string arrives as the first argument to execute(), and the request
 * goes through an uncached adapter. Location settings decide whether it sends coordinates only,
 * coordinates plus a city, or a city only. The city is the search city when one is set, otherwise
 * the current city, and failures leave a null result that onPostExecute reports as
 * onLoadError(-1).
 */
package pl.brilevio.brilevio.async;

import android.os.AsyncTask;

import java.net.UnknownHostException;
import java.util.List;

import pl.brilevio.brilevio.async.listeners.IQponsListListener;
import pl.brilevio.brilevio.location.MyLocationManager;
import pl.brilevio.brilevio.model.Qpon;
import pl.brilevio.brilevio.user.UserManager;
import pl.brilevio.brilevio.util.Constants;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Task, Request for search
 */
public class SearchAsyncTask extends AsyncTask<String, Void, List<Qpon>> {
    /**
     * Used without a null check in onPostExecute, so it must be supplied.
     */
    private IQponsListListener listener;
    private int page;
    private final int _itemsCount;

    /**
     * Creates SearchAsyncTask - this task searches all qpons using query
     *
     * @param listener from UI to return data to, needs to implement IQponsListListener interface
     * @param page determines which page to load
     * @param itemsCount determines how many items in one request (page)
     */
    public SearchAsyncTask(IQponsListListener listener, int page, int itemsCount) {
        this.listener = listener;
        this.page = page;
        _itemsCount = itemsCount;
    }

    @Override
    protected List<Qpon> doInBackground(String... queries) {
        // IGNORE_CACHE, so every search reaches the server even when the same query ran before.
        SearchAPI searchAPI = RestAdapterHolder.buildRequestNoCache().create(SearchAPI.class);

        // Only the first argument is used; execute() must get at least one string, because
        // indexing an empty array throws here, before the try block.
        String query = queries[0];

        List<Qpon> qponsList = null;

        String userId = UserManager.getInstance().getUserId();
        String deviceId = UserManager.getInstance().getDeviceId();

        try {
            // Geolocation on and GPS enabled: coordinates only, no city filter.
            if (MyLocationManager.getInstance().isGeoLocation() && MyLocationManager.getInstance().isGpsEnabled()) {
                float[] location = MyLocationManager.getInstance().getLocation();
                qponsList = searchAPI.getQpons(query, location[0], location[1], userId, deviceId, "A", page, _itemsCount);
            } else if (MyLocationManager.getInstance().isGpsEnabled()) {
                float[] location = MyLocationManager.getInstance().getLocation();
                // Falls back to the current city when no search city is chosen: a search city of
                // UNDEFINED with current city 5 sends cityId=5, while a search city of 7 sends
                // cityId=7 whatever the current one is.
                int cityId = MyLocationManager.getInstance().getSearchCityId() == Constants.UNDEFINED ? MyLocationManager.getInstance().getCityId() : MyLocationManager.getInstance().getSearchCityId();
                qponsList = searchAPI.getQpons(query, location[0], location[1], userId, deviceId, "A", cityId, page, _itemsCount);
            } else {
                // No GPS: latitude and longitude are null and omitted from the URL, and the same
                // search-city-or-current-city rule sets cityId.
                qponsList = searchAPI.getQpons(query, null, null, userId, deviceId, "A", MyLocationManager.getInstance().getSearchCityId() == Constants.UNDEFINED ? MyLocationManager.getInstance().getCityId() : MyLocationManager.getInstance().getSearchCityId(), page, _itemsCount);
            }
        } catch (RetrofitError e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return qponsList;
    }

    @Override
    protected void onPostExecute(List<Qpon> qpons) {
        if (qpons == null) {
            listener.onLoadError(-1);
        } else {
            listener.onQponsLoaded(qpons);
        }
    }

    /**
     * Both variants take boxed Float coordinates so the no-GPS call can pass null; the float
     * values from getLocation are autoboxed.
     */
    interface SearchAPI {

        @GET("/qpons/search")
        public List<Qpon> getQpons(@Query("q") String query, @Query("latitude") Float latitude, @Query("longitude") Float longitude, @Query("userId") String userId,
                                   @Query("deviceId") String deviceId, @Query("systemId") String systemId, @Query("page") int page, @Query("perPage") int perPage) throws RetrofitError, UnknownHostException;

        @GET("/qpons/search")
        public List<Qpon> getQpons(@Query("q") String query, @Query("latitude") Float latitude, @Query("longitude") Float longitude, @Query("userId") String userId,
                                   @Query("deviceId") String deviceId, @Query("systemId") String systemId, @Query("cityId") int cityId, @Query("page") int page, @Query("perPage") int perPage) throws RetrofitError, UnknownHostException;

    }
}
