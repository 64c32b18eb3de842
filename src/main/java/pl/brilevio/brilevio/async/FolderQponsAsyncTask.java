/*
 * Loads one page of the qpons in a folder in the background and reports it to an
 * IQponsListListener. doInBackground calls GET /qpons/folder/{id} with either coordinates or the
 * stored city id, always adding page, perPage and an optional categoryId. Any exception yields
 * null, which onPostExecute reports as onLoadError(-1); any list, even an empty one, goes to
 * onQponsLoaded.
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
import retrofit.http.Path;
import retrofit.http.Query;

public class FolderQponsAsyncTask extends AsyncTask<Void, Void, List<Qpon>> {

    /**
     * The two overloads share the path and differ in their place parameters: one takes latitude
     * and longitude, the other cityId. In both, categoryId is a boxed Integer so it can be dropped
     * by passing null.
     */
    interface FolderAPI {

        @GET("/qpons/folder/{id}")
        List<Qpon> getQpons(@Path("id") int id,
                            @Query("latitude") float latitude,
                            @Query("longitude") float longitude,
                            @Query("userId") String userId,
                            @Query("deviceId") String deviceId,
                            @Query("systemId") String systemId,
                            @Query("page") int page,
                            @Query("perPage") int perPage,
                            @Query("categoryId") Integer categoryId)
                throws RetrofitError, UnknownHostException;

        @GET("/qpons/folder/{id}")
        List<Qpon> getQpons(@Path("id") int id,
                            @Query("userId") String userId,
                            @Query("deviceId") String deviceId,
                            @Query("systemId") String systemId,
                            @Query("cityId") int cityId,
                            @Query("page") int page,
                            @Query("perPage") int perPage,
                            @Query("categoryId") Integer categoryId)
                throws RetrofitError, UnknownHostException;
    }


    private IQponsListListener listener;
    private int page;
    private int id;
    /**
     * Stays null when the constructor receives UNDEFINED, so the category filter is left out of
     * the request.
     */
    private Integer categoryId;
    private final int _itemsCount;

    public FolderQponsAsyncTask(IQponsListListener listener, int id, int page, Integer categoryId, int itemsCount) {
        this.listener = listener;
        this.id = id;
        this.page = page;
        _itemsCount = itemsCount;

        if (categoryId != Constants.UNDEFINED) {
            this.categoryId = categoryId;
        }
    }

    @Override
    protected List<Qpon> doInBackground(Void... params) {
        FolderAPI folderAPI = RestAdapterHolder.buildRequestUseCacheIfNoConnection().create(FolderAPI.class);
        List<Qpon> qponsList = null;
        String userId = UserManager.getInstance().getUserId();
        String deviceId = UserManager.getInstance().getDeviceId();

        try {
            // Unlike FolderAsyncTask, there is no GPS-only case: unless geolocation and GPS are
            // both on, only the city id is sent. Example: GPS on with geolocation off takes the
            // else branch.
            if (MyLocationManager.getInstance().isGeoLocation() && MyLocationManager.getInstance().isGpsEnabled()) {
                float[] location = MyLocationManager.getInstance().getLocation();
                // page and _itemsCount go out unchanged as page and perPage; for example, page 2
                // with itemsCount 20 requests page=2&perPage=20.
                qponsList = folderAPI.getQpons(id, location[0], location[1], userId, deviceId, "A", page, _itemsCount, categoryId);
            } else {
                qponsList = folderAPI.getQpons(id, userId, deviceId, "A", MyLocationManager.getInstance().getCityId(), page, _itemsCount, categoryId);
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
}
