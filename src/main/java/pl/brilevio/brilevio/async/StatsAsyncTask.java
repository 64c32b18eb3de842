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
    private boolean sent;
    private int retries = 3;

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
            sent = true;
        } catch (RetrofitError error) {
            // Only a RetrofitError whose cause text contains "EOFException" is retried, at most
            // three times.
            if(error == null || error.getCause() == null || error.getCause().toString() == null || !error.getCause().toString().contains("EOFException") || retries-- == 0) {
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
        // The listener is called with no null check, so it must not be null; a failed send keeps
        // the stats for the next one.
        if (sent) {
            listener.onStatsSended(stats);
        }
        super.onPostExecute(aVoid);
    }

    public interface SendStatsListener {
        public void onStatsSended(StatsPack stats);
    }

    interface StatsAPI {
        @POST("/stats")
        Void sendStats(@Body StatsPack stats) throws RetrofitError, UnknownHostException;
    }
}
