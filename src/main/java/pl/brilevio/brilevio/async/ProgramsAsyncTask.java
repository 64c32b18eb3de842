/*
 * Loads the list of programs from the /partners endpoint in the background and passes it to a
 * ProgramsListener on the UI thread. The request uses the adapter that falls back to cache when
 * there is no connection. Failures are printed and produce a null list, which onPostExecute drops,
 * so the listener hears only about successful loads.
 */
package pl.brilevio.brilevio.async;

import android.os.AsyncTask;

import java.net.UnknownHostException;
import java.util.List;

import pl.brilevio.brilevio.model.Program;
import pl.brilevio.brilevio.user.UserManager;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Task, Request for programs
 */
public class ProgramsAsyncTask extends AsyncTask<Void, Void, List<Program>> {

    /**
     * Returning interface
     */
    public interface ProgramsListener {
        /**
         * Called after AsyncTask finished processing,
         * only when the list was loaded
         *
         * @param programs loaded programs
         */
        void onProgramsLoaded(List<Program> programs);

    }

    private ProgramsListener listener;

    public ProgramsAsyncTask(ProgramsListener listener) {
        this.listener = listener;
    }

    @Override
    protected List<Program> doInBackground(Void... params) {

        // IF_NO_CONNECTION_USE_CACHE mode with CacheClient's default cache time.
        ProgramsAPI programsAPI = RestAdapterHolder.buildRequestUseCacheIfNoConnection().create(ProgramsAPI.class);

        List<Program> programList = null;
        try {
            String userId = UserManager.getInstance().getUserId();
            String deviceId = UserManager.getInstance().getDeviceId();

            // "A" fills systemId, as in the other tasks of this package.
            programList = programsAPI.getPrograms(userId, deviceId, "A");
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (RetrofitError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return programList;
    }

    @Override
    protected void onPostExecute(List<Program> programList) {
        // A null result means the request failed; the listener is then never called, so the caller
        // gets no error signal.
        if (programList != null) {
            listener.onProgramsLoaded(programList);
        }
    }

    static interface ProgramsAPI {
        @GET("/partners")
        public List<Program> getPrograms(@Query("userId") String userId, @Query("deviceId") String deviceId, @Query("systemId") String systemId) throws RetrofitError, UnknownHostException;

    }
}
