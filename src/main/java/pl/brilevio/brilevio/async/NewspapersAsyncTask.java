/*
 * Loads the first page of newspaper ads in the background, either all of them or those of one
 * company, and reports the list to an INewspapersListener. doInBackground picks the endpoint from
 * companyId and makes one synchronous call. It returns null on any exception. onPostExecute sends
 * that null to onLoadError(-1) and any list, even an empty one, to onNewspapersLoaded.
 */
package pl.brilevio.brilevio.async;

import android.content.Context;
import android.os.AsyncTask;

import java.net.UnknownHostException;
import java.util.List;

import pl.brilevio.brilevio.async.listeners.INewspapersListener;
import pl.brilevio.brilevio.model.Newspaper;
import pl.brilevio.brilevio.user.UserManager;
import pl.brilevio.brilevio.util.Constants;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public class NewspapersAsyncTask extends AsyncTask<Void, Void, List<Newspaper>> {

    interface NewspapersAPI {
        @GET("/newspaperads/company/{id}")
        List<Newspaper> getNewspapers(@Path("id") int id,
                                     @Query("userId") String userId,
                                     @Query("deviceId") String deviceId,
                                     @Query("systemId") String systemId,
                                     @Query("page") int page)
                throws RetrofitError, UnknownHostException;

        @GET("/newspaperads")
        List<Newspaper> getNewspapers(@Query("userId") String userId,
                                  @Query("deviceId") String deviceId,
                                  @Query("systemId") String systemId,
                                  @Query("page") int page)
                throws RetrofitError, UnknownHostException;
    }

    private INewspapersListener listener;
    /**
     * Both constructors replace this UNDEFINED initializer, so a caller must pass UNDEFINED
     * explicitly to get all newspapers.
     */
    private int companyId = Constants.UNDEFINED;
    /**
     * Set only by the three-argument constructor; the two-argument one leaves it null.
     */
    private Context context;

    public NewspapersAsyncTask(Context context, INewspapersListener listener, int companyId) {
        this.listener = listener;
        this.companyId = companyId;
        this.context = context;
    }

    public NewspapersAsyncTask(INewspapersListener listener, int companyId) {
        this.listener = listener;
        this.companyId = companyId;
    }


    @Override
    protected List<Newspaper> doInBackground(Void... params) {
        // Uses buildRequest, not the NoCache or UseCacheIfNoConnection builders that the other
        // tasks call.
        NewspapersAPI newspapersAPI = RestAdapterHolder.buildRequest().create(NewspapersAPI.class);
        List<Newspaper> newspapersList = null;
        try {
            // UNDEFINED selects GET /newspaperads; any other value, for example 12, selects GET
            // /newspaperads/company/12. The page is fixed at 1 in both cases.
            if (companyId == Constants.UNDEFINED) {
                newspapersList = newspapersAPI.getNewspapers(UserManager.getInstance().getUserId(), UserManager.getInstance().getDeviceId(), "A", 1);
            } else {
                newspapersList = newspapersAPI.getNewspapers(companyId, UserManager.getInstance().getUserId(), UserManager.getInstance().getDeviceId(), "A", 1);
            }
        } catch (RetrofitError e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return newspapersList;
    }

    @Override
    protected void onPostExecute(List<Newspaper> result) {
        if (result == null) {
            listener.onLoadError(-1);
        } else {
            listener.onNewspapersLoaded(result);
        }
    }
}
