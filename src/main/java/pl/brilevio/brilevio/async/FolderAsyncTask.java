/*
 * Loads one folder by id in the background and passes it, or null on any exception, to
 * FolderListener.onFolderLoaded. doInBackground sends a single GET /folders/{folderId} whose
 * optional place and category parameters are boxed types. Each branch fills only the parameters it
 * has and leaves the rest null. MyLocationManager's state decides whether the place is sent as
 * coordinates alone, coordinates plus city id, or city id alone.
 */
package pl.brilevio.brilevio.async;

import android.content.Context;
import android.os.AsyncTask;

import java.net.UnknownHostException;

import pl.brilevio.brilevio.location.MyLocationManager;
import pl.brilevio.brilevio.model.Folder;
import pl.brilevio.brilevio.user.UserManager;
import pl.brilevio.brilevio.util.Constants;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public class FolderAsyncTask extends AsyncTask<Void, Void, Folder> {

    interface FolderAPI {

        /**
         * Latitude, longitude, cityId and categoryId are boxed so that null can be passed;
         * Retrofit leaves a query parameter out of the URL when its value is null.
         */
        @GET("/folders/{folderId}")
        Folder getFolder(@Path("folderId") int folderId,
                           @Query("userId") String userId,
                           @Query("deviceId") String deviceId,
                           @Query("systemId") String systemId,
                           @Query("latitude") Float latitude,
                           @Query("longitude") Float longitude,
                           @Query("cityId") Integer cityId,
                         @Query("categoryId") Integer categoryId)
                throws RetrofitError, UnknownHostException;
    }


    private FolderListener listener;
    private Context context;
    private int folderId;
    private Integer categoryId;

    public FolderAsyncTask(Context context, FolderListener listener, int folderId, Integer categoryId) {
        this.context = context;
        this.listener = listener;
        this.folderId = folderId;
        // UNDEFINED is mapped to null so that no categoryId is sent. The null test comes first
        // because comparing a null Integer with an int would unbox it and throw. Example:
        // UNDEFINED gives null, 5 stays 5, and null stays null.
        if (categoryId != null && categoryId == Constants.UNDEFINED) {
            this.categoryId = null;
        } else {
            this.categoryId = categoryId;
        }
    }

    @Override
    protected Folder doInBackground(Void... params) {
        FolderAPI folderAPI = RestAdapterHolder.buildRequestUseCacheIfNoConnection().create(FolderAPI.class);
        Folder folder = null;
        String userId = UserManager.getInstance().getUserId();
        String deviceId = UserManager.getInstance().getDeviceId();

        try {
            // Geolocation with GPS sends the coordinates and a null cityId. GPS alone sends the
            // coordinates and the city id. Otherwise both coordinates are null and only the city
            // id is sent.
            if (MyLocationManager.getInstance().isGeoLocation() && MyLocationManager.getInstance().isGpsEnabled()) {
                float[] location = MyLocationManager.getInstance().getLocation();
                folder = folderAPI.getFolder(folderId, userId, deviceId, "A", location[0], location[1], null, categoryId);
            } else if (MyLocationManager.getInstance().isGpsEnabled()) {
                float[] location = MyLocationManager.getInstance().getLocation();
                folder = folderAPI.getFolder(folderId, userId, deviceId, "A", location[0], location[1], MyLocationManager.getInstance().getCityId(), categoryId);
            } else {
                folder = folderAPI.getFolder(folderId, userId, deviceId, "A", null, null, MyLocationManager.getInstance().getCityId(), categoryId);
            }

        } catch (RetrofitError e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return folder;
    }

    @Override
    protected void onPostExecute(Folder folder) {
        // The listener receives null whenever an exception was caught, so it must handle null; the
        // listener itself must not be null.
        listener.onFolderLoaded(folder);
    }

    public interface FolderListener {
        void onFolderLoaded(Folder folder);
    }
}
