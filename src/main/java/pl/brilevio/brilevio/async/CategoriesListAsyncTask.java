/*
 * Loads the category list in the background and reports success or failure to an
 * ICategoriesListener. MyLocationManager's state decides how the user's place is sent.
 * doInBackground uses one of two GET /categories overloads, by coordinates or by city id, and
 * returns null on any exception. onPostExecute turns that null into onLoadError(-1) and any list,
 * even an empty one, into onCategoriesLoaded.
 */
package pl.brilevio.brilevio.async;

import android.os.AsyncTask;

import java.net.UnknownHostException;
import java.util.List;

import pl.brilevio.brilevio.async.listeners.ICategoriesListener;
import pl.brilevio.brilevio.location.MyLocationManager;
import pl.brilevio.brilevio.model.Category;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

public class CategoriesListAsyncTask extends AsyncTask<Void, Void, List<Category>> {
    private ICategoriesListener listener;
    /**
     * When true and coordinates are not used, the search city id is sent instead of the current
     * city id; the one-argument constructor sets it to false.
     */
    private boolean search;

    interface CategoriesAPI {

        @GET("/categories")
        List<Category> getCategories(@Query("systemId") String systemId,
                                     @Query("latitude") float latitude,
                                     @Query("longitude") float longitude)
                throws RetrofitError, UnknownHostException;
        @GET("/categories")
        List<Category> getCategories(@Query("systemId") String systemId,
                                     @Query("cityId") int cityId)
                throws RetrofitError, UnknownHostException;
    }

    public CategoriesListAsyncTask(ICategoriesListener listener) {
        this(listener, false);
    }

    public CategoriesListAsyncTask(ICategoriesListener listener, boolean search) {
        this.listener = listener;
        this.search = search;
    }

    @Override
    protected List<Category> doInBackground(Void... params) {
        CategoriesAPI categoriesAPI = RestAdapterHolder.buildRequestUseCacheIfNoConnection().create(CategoriesAPI.class);
        List<Category> categoriesList = null;

        try {
            // Coordinates are sent only when geolocation and GPS both report enabled; location[0]
            // is passed as latitude and location[1] as longitude. Example: with geolocation on but
            // GPS off, control falls through to the city id branches.
            if (MyLocationManager.getInstance().isGeoLocation() && MyLocationManager.getInstance().isGpsEnabled()) {
                float[] location = MyLocationManager.getInstance().getLocation();
                categoriesList = categoriesAPI.getCategories("A", location[0], location[1]);
            } else if(search){
                categoriesList = categoriesAPI.getCategories("A", MyLocationManager.getInstance().getSearchCityId());
            } else {
                categoriesList = categoriesAPI.getCategories("A", MyLocationManager.getInstance().getCityId());
            }

        } catch (RetrofitError e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return categoriesList;
    }

    @Override
    protected void onPostExecute(List<Category> result) {
        if (result == null) {
            listener.onLoadError(-1);
        } else {
            listener.onCategoriesLoaded(result);
        }
    }
}
