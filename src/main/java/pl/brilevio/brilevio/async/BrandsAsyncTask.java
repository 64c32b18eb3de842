/*
 * Fetches the brand list for the current user and device off the main thread and hands it to a
 * listener. doInBackground builds a Retrofit proxy for BrandsAPI, reads the ids from UserManager
 * and makes one synchronous GET. onPostExecute then passes BrandsListener.onBrandsLoaded the list,
 * or null if any exception was caught.
 */
package pl.brilevio.brilevio.async;

import android.os.AsyncTask;

import java.net.UnknownHostException;
import java.util.List;

import pl.brilevio.brilevio.model.Brand;
import pl.brilevio.brilevio.user.UserManager;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

public class BrandsAsyncTask extends AsyncTask<Void, Void, List<Brand>> {

    interface BrandsAPI {
        @GET("/brands")
        List<Brand> getBrands(@Query("userId") String userId,
                              @Query("deviceId") String deviceId,
                              @Query("systemId") String systemId,
                              @Query("page") int page,
                              @Query("perPage") int perPage) throws RetrofitError, UnknownHostException;
    }

    /**
     * Must be non-null by the time the task finishes, because onPostExecute calls it without a
     * check.
     */
    public BrandsListener listener;

    public BrandsAsyncTask(BrandsListener listener) {
        this.listener = listener;
    }

    @Override
    protected List<Brand> doInBackground(Void... params) {
        BrandsAPI brandsAPI = RestAdapterHolder.buildRequestNoCache().create(BrandsAPI.class);
        List<Brand> brandList = null;
        String userId = UserManager.getInstance().getUserId();
        String deviceId = UserManager.getInstance().getDeviceId();
        try {
            // Only the first page is requested, with perPage 2000, so this task never asks for
            // brands beyond the first 2000.
            brandList = brandsAPI.getBrands(userId, deviceId, "A", 1, 2000);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (RetrofitError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return brandList;
    }

    @Override
    protected void onPostExecute(List<Brand> brands) {
        listener.onBrandsLoaded(brands);
    }

    public interface BrandsListener {
        void onBrandsLoaded(List<Brand> brands);
    }

}
