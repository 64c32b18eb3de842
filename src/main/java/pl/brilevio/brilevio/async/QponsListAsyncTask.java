/*
 * Fetches one page of qpons either for a numeric category or for a named list type, choosing among
 * four GET variants from the list type, the location settings and an optional search flag. For
 * non-category lists the lowercased enum name becomes the path segment, while CATEGORY uses
 * _categoryId instead. Exceptions become a null list, which onPostExecute turns into
 * onLoadError(-1) on the UI thread.
 */
package pl.brilevio.brilevio.async;

import android.os.AsyncTask;

import java.net.UnknownHostException;
import java.util.List;

import pl.brilevio.brilevio.async.listeners.IQponsListListener;
import pl.brilevio.brilevio.location.MyLocationManager;
import pl.brilevio.brilevio.model.Qpon;
import pl.brilevio.brilevio.user.UserManager;
import pl.brilevio.brilevio.util.QponListType;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Task, Request for qpons
 * <p/>
 * lowercase target name as resource for target,
 * category/categoryId for category
 */
public class QponsListAsyncTask extends AsyncTask<Void, Void, List<Qpon>> {

    /**
     * Listener for callback to on qpons loading interface
     */
    private IQponsListListener _listener;
    /**
     * Page index and page size are passed unchanged as the page and perPage query parameters.
     */
    private int _page;
    private final int _itemsCount;
    /**
     * CATEGORY selects /qpons/category/{categoryId}; any other constant is sent as its lowercased
     * name, so a constant named FOO would request /qpons/foo.
     */
    private QponListType _target;
    /**
     * Read only when _target is CATEGORY.
     */
    private int _categoryId;
    /**
     * False when the five-argument constructor is used; it only matters on the city-based category
     * branch.
     */
    private boolean _search;

    public QponsListAsyncTask(IQponsListListener listener, QponListType target, int categoryId, int page,
                              int itemsCount) {
        _listener = listener;
        _target = target;
        _page = page;
        _categoryId = categoryId;
        _itemsCount = itemsCount;
    }

    /**
     * search takes the category's coupons in the search city, as CategoriesListAsyncTask does.
     */
    public QponsListAsyncTask(IQponsListListener listener, QponListType target, int categoryId, int page,
                              int itemsCount, boolean search) {
        // Delegates so that every field except _search is set in one place.
        this(listener, target, categoryId, page, itemsCount);
        _search = search;
    }

    @Override
    protected List<Qpon> doInBackground(Void... params) {

        QponsAPI qponsAPI = RestAdapterHolder.buildRequestUseCacheIfNoConnection().create(QponsAPI.class);

        List<Qpon> qponsList = null;

        String userId = UserManager.getInstance().getUserId();
        String deviceId = UserManager.getInstance().getDeviceId();

        try {
            // Branch 1: geolocation on and GPS enabled sends coordinates only, with no city, for
            // both categories and named lists.
            if (MyLocationManager.getInstance().isGeoLocation() && MyLocationManager.getInstance().isGpsEnabled()) {
                float[] location = MyLocationManager.getInstance().getLocation();
                if (_target == QponListType.CATEGORY) {
                    qponsList = qponsAPI.getQpons(_categoryId, location[0], location[1], userId, deviceId, "A", _page, _itemsCount);
                } else {
                    qponsList = qponsAPI.getQpons(_target.name().toLowerCase(), location[0], location[1], userId, deviceId, "A", _page, _itemsCount);
                }
            } else if (_target == QponListType.CATEGORY) {
                // Branch 2: for a category without geolocation or GPS, only a city filters the
                // list; _search true picks the search city id, otherwise the current city id.
                qponsList = qponsAPI.getQpons(_categoryId, userId, deviceId, "A", _search ? MyLocationManager.getInstance().getSearchCityId() : MyLocationManager.getInstance().getCityId(), _page, _itemsCount);
            } else if (MyLocationManager.getInstance().isGpsEnabled()) {
                float[] location = MyLocationManager.getInstance().getLocation();
                qponsList = qponsAPI.getQpons(_target.name().toLowerCase(), location[0], location[1], userId, deviceId, "A", MyLocationManager.getInstance().getCityId(), _page, _itemsCount);
            } else {
                // Branch 4: coordinates are null here, and the boxed Float parameters of the last
                // variant allow that, so Retrofit omits them and only cityId filters the list.
                qponsList = qponsAPI.getQpons(_target.name().toLowerCase(), null, null, userId, deviceId, "A", MyLocationManager.getInstance().getCityId(), _page, _itemsCount);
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

    /**
     * Called after AsyncTask finished processing
     */
    @Override
    protected void onPostExecute(List<Qpon> qpons) {
        if (qpons == null) {
            // -1 is reported for every kind of failure, since doInBackground keeps no error
            // detail.
            _listener.onLoadError(-1);
        } else {
            _listener.onQponsLoaded(qpons);
        }
    }

    /**
     * The overloads form two pairs sharing a path each; only the final variant takes nullable
     * Float coordinates, so it is the only one that can send a city without a location.
     */
    interface QponsAPI {

        @GET("/qpons/category/{categoryId}")
        public List<Qpon> getQpons(@Path("categoryId") int categoryId, @Query("latitude") float latitude, @Query("longitude") float longitude, @Query("userId") String userId,
                                   @Query("deviceId") String deviceId, @Query("systemId") String systemId, @Query("page") int page, @Query("perPage") int perPage) throws RetrofitError, UnknownHostException;

        @GET("/qpons/category/{categoryId}")
        public List<Qpon> getQpons(@Path("categoryId") int categoryId, @Query("userId") String userId,
                                   @Query("deviceId") String deviceId, @Query("systemId") String systemId, @Query("cityId") int cityId, @Query("page") int page, @Query("perPage") int perPage) throws RetrofitError, UnknownHostException;

        @GET("/qpons/{target}")
        public List<Qpon> getQpons(@Path("target") String target, @Query("latitude") float latitude, @Query("longitude") float longitude, @Query("userId") String userId,
                                   @Query("deviceId") String deviceId, @Query("systemId") String systemId, @Query("page") int page, @Query("perPage") int perPage) throws RetrofitError, UnknownHostException;

        @GET("/qpons/{target}")
        public List<Qpon> getQpons(@Path("target") String target, @Query("latitude") Float latitude, @Query("longitude") Float longitude, @Query("userId") String userId,
                                   @Query("deviceId") String deviceId, @Query("systemId") String systemId, @Query("cityId") int cityId, @Query("page") int page, @Query("perPage") int perPage) throws RetrofitError, UnknownHostException;

    }
}
