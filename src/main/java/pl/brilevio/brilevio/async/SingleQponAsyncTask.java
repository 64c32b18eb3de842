/*
 * Fetches one qpon by id with a GET built from RestAdapterHolder.buildRequest(), not the
 * buildRequestNoCache() used by the write tasks, and returns it to a QponLoadedListener on the
 * main thread. The id is fixed at construction, while the user and device ids are read from
 * UserManager when the background step runs.
 */
package pl.brilevio.brilevio.async;

import android.content.Context;
import android.os.AsyncTask;

import java.net.UnknownHostException;

import pl.brilevio.brilevio.model.Qpon;
import pl.brilevio.brilevio.user.UserManager;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public class SingleQponAsyncTask extends AsyncTask<Void, Void, Qpon> {
    private Context context;
    private int qponId;
    private QponLoadedListener listener;

    public SingleQponAsyncTask(Context context, int qponId, QponLoadedListener listener) {
        this.context = context;
        this.qponId = qponId;
        this.listener = listener;
    }

    @Override
    protected Qpon doInBackground(Void... voids) {

        QponAPI qponAPI = RestAdapterHolder.buildRequest().create(QponAPI.class);
        Qpon qpon = null;

        String userId = UserManager.getInstance().getUserId();
        String deviceId = UserManager.getInstance().getDeviceId();

        // Every exception is printed and swallowed, so a failed load yields a null Qpon.
        try {
            qpon = qponAPI.getQpon(qponId, userId, deviceId, "A");

        } catch (RetrofitError error) {
            error.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        };

        return qpon;
    }

    @Override
    protected void onPostExecute(Qpon qpon) {
        if (listener != null) {
            // Receives null on any failure, so listeners must check before use.
            listener.onQponLoaded(qpon);
        }
    }

    interface QponAPI {
        /**
         * qponId fills the path segment, so id 42 requests /qpons/42, with the ids as query
         * parameters.
         */
        @GET("/qpons/{qponId}")
        Qpon getQpon(@Path("qponId") int qponId, @Query("userId") String userId, @Query("deviceId") String deviceId, @Query("systemId") String systemId) throws RetrofitError, UnknownHostException;
    }

    public interface QponLoadedListener {
        public void onQponLoaded(Qpon qpon);
    }
}
