package pl.brilevio.brilevio.async;

import android.os.AsyncTask;

import java.net.UnknownHostException;

import pl.brilevio.brilevio.stats.StatsPack;

import retrofit.RetrofitError;
import retrofit.http.Body;
import retrofit.http.POST;

/**
 * Sends a stats pack to the server, then notifies the listener.
 */
public class StatsAsyncTask extends AsyncTask<Void, Void, Void> {

    private StatsPack stats;
    private SendStatsListener listener;

    public StatsAsyncTask(StatsPack stats, SendStatsListener listener) {
        this.stats = stats;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        StatsAPI statsAPI = RestAdapterHolder.buildRequestNoCache().create(StatsAPI.class);
        sendRequest(statsAPI);
        return null;
    }

    private void sendRequest(StatsAPI statsAPI) {
        try {
            statsAPI.sendStats(stats);
        } catch (RetrofitError error) {
            // Only a RetrofitError whose cause text contains "EOFException" is retried. The retry
            // is recursive with no limit, so an EOF that keeps repeating recurses until the stack
            // runs out.
            if(error == null || error.getCause() == null || error.getCause().toString() == null || !error.getCause().toString().contains("EOFException")) {
                error.printStackTrace();
            } else {
                sendRequest(statsAPI);
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // The listener is called with no null check and regardless of whether sending worked, so
        // it must not be null.
        listener.onStatsSended();
        super.onPostExecute(aVoid);
    }

    public interface SendStatsListener {
        public void onStatsSended();
    }

    interface StatsAPI {
        @POST("/stats")
        Void sendStats(@Body StatsPack stats) throws RetrofitError, UnknownHostException;
    }
}
