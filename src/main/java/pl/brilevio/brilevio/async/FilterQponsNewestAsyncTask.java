/*
 * Runs a paged search for the newest qpons in the background and delivers the page to an
 * IQponsListListener. doInBackground picks one of six GET /qpons/newest/search overloads along two
 * axes. One axis is how the place is sent: coordinates only, coordinates plus city id, or city id
 * only. The other is what filters the results: a category id or a free-text query. Any exception
 * leaves the result null, which onPostExecute reports as onLoadError(-1); a non-null list, even an
 * empty one, goes to onQponsLoaded.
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

public class FilterQponsNewestAsyncTask extends AsyncTask<Void, Void, List<Qpon>> {

    /**
     * All six methods hit the same path and differ only in which query parameters they carry. Java
     * picks the overload from the static argument types, so a String in the filter slot selects a
     * q variant and an int selects a categoryId variant.
     */
    interface QponsAPI {

        @GET("/qpons/newest/search")
        List<Qpon> getQpons(@Query("latitude") float latitude,
                            @Query("longitude") float longitude,
                            @Query("cityId") int cityId,
                            @Query("userId") String userId,
                            @Query("deviceId") String deviceId,
                            @Query("systemId") String systemId,
                            @Query("categoryId") int categoryId,
                            @Query("page") int page,
                            @Query("perPage") int perPage)
                throws RetrofitError, UnknownHostException;

        @GET("/qpons/newest/search")
        List<Qpon> getQpons(@Query("latitude") float latitude,
                            @Query("longitude") float longitude,
                            @Query("cityId") int cityId,
                            @Query("userId") String userId,
                            @Query("deviceId") String deviceId,
                            @Query("systemId") String systemId,
                            @Query("q") String query,
                            @Query("page") int page,
                            @Query("perPage") int perPage)
                throws RetrofitError, UnknownHostException;

        @GET("/qpons/newest/search")
        List<Qpon> getQpons(@Query("latitude") float latitude,
                            @Query("longitude") float longitude,
                            @Query("userId") String userId,
                            @Query("deviceId") String deviceId,
                            @Query("systemId") String systemId,
                            @Query("categoryId") int categoryId,
                            @Query("page") int page,
                            @Query("perPage") int perPage)
                throws RetrofitError, UnknownHostException;

        @GET("/qpons/newest/search")
        List<Qpon> getQpons(@Query("latitude") float latitude,
                            @Query("longitude") float longitude,
                            @Query("userId") String userId,
                            @Query("deviceId") String deviceId,
                            @Query("systemId") String systemId,
                            @Query("q") String query,
                            @Query("page") int page,
                            @Query("perPage") int perPage)
                throws RetrofitError, UnknownHostException;

        @GET("/qpons/newest/search")
        List<Qpon> getQpons(@Query("cityId") int cityId,
                            @Query("userId") String userId,
                            @Query("deviceId") String deviceId,
                            @Query("systemId") String systemId,
                            @Query("categoryId") int categoryId,
                            @Query("page") int page,
                            @Query("perPage") int perPage)
                throws RetrofitError, UnknownHostException;

        @GET("/qpons/newest/search")
        List<Qpon> getQpons(@Query("cityId") int cityId,
                            @Query("userId") String userId,
                            @Query("deviceId") String deviceId,
                            @Query("systemId") String systemId,
                            @Query("q") String query,
                            @Query("page") int page,
                            @Query("perPage") int perPage)
                throws RetrofitError, UnknownHostException;
    }

    private IQponsListListener listener;
    /**
     * Chooses between the categoryId and the query overloads. The constructor sets it to false and
     * categoryId to UNDEFINED, so a task built with this constructor sends the text query.
     */
    private boolean categoryFiltering;
    private int categoryId;
    /**
     * page and _itemsCount are sent unchanged as page and perPage, so the caller owns the paging;
     * for example, page 3 with itemsCount 20 sends page=3&perPage=20.
     */
    private int page;
    private String query;
    /**
     * Final, so every request made by one task uses the same page size.
     */
    private final int _itemsCount;

    public FilterQponsNewestAsyncTask(IQponsListListener listener, String query, int page, int itemsCount) {
        this.listener = listener;
        this.page = page;
        this.query = query;
        _itemsCount = itemsCount;
        this.categoryId = Constants.UNDEFINED;
        this.categoryFiltering = false;
    }


    @Override
    protected List<Qpon> doInBackground(Void... params) {
        QponsAPI qponsAPI = RestAdapterHolder.buildRequestUseCacheIfNoConnection().create(QponsAPI.class);
        List<Qpon> qponsList = null;
        String userId = UserManager.getInstance().getUserId();
        String deviceId = UserManager.getInstance().getDeviceId();
        try {
            // Geolocation with GPS sends only the coordinates, GPS alone adds the stored city id,
            // and with neither only the city id is sent.
            if (MyLocationManager.getInstance().isGeoLocation() && MyLocationManager.getInstance().isGpsEnabled()) {
                // getLocation is read only after both checks pass; index 0 becomes latitude and
                // index 1 longitude in every coordinate overload.
                float[] location = MyLocationManager.getInstance().getLocation();
                if (categoryFiltering) {
                    qponsList = qponsAPI.getQpons(location[0], location[1], userId, deviceId, "A", categoryId, page, _itemsCount);
                } else {
                    qponsList = qponsAPI.getQpons(location[0], location[1], userId, deviceId, "A", query, page, _itemsCount);
                }
            }
            else if (MyLocationManager.getInstance().isGpsEnabled()) {
                float[] location = MyLocationManager.getInstance().getLocation();
                if (categoryFiltering) {
                    qponsList = qponsAPI.getQpons(location[0], location[1], MyLocationManager.getInstance().getCityId(),userId, deviceId, "A", categoryId, page, _itemsCount);
                } else {
                    qponsList = qponsAPI.getQpons(location[0], location[1], MyLocationManager.getInstance().getCityId(),userId, deviceId, "A", query, page, _itemsCount);
                }
            }
            else {
                // Without GPS no coordinates are read at all, and the stored city id is the only
                // place information sent.
                if (categoryFiltering) {
                    qponsList = qponsAPI.getQpons(MyLocationManager.getInstance().getCityId(),userId, deviceId, "A", categoryId, page, _itemsCount);
                } else {
                    qponsList = qponsAPI.getQpons(MyLocationManager.getInstance().getCityId(),userId, deviceId, "A", query, page, _itemsCount);
                }
            }
        } catch (RetrofitError e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null here means a caught exception, not an empty result, and onPostExecute relies on
        // that difference.
        return qponsList;
    }

    @Override
    protected void onPostExecute(List<Qpon> result) {
        // The -1 code carries no detail about which exception occurred, because doInBackground
        // only printed it.
        if (result == null) {
            listener.onLoadError(-1);
        } else {
            listener.onQponsLoaded(result);
        }
    }
}
