package pl.brilevio.brilevio.util;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.brilevio.brilevio.activity.QponActivity;
import pl.brilevio.brilevio.async.UseQponAsyncTask;
import pl.brilevio.brilevio.model.Qpon;
import pl.brilevio.brilevio.model.UseQponResponse;

/**
 * Decides whether a qpon may be shown, and records each use either through the API or in a local
 * queue that is sent later.
 */
public class UseQponHelper {
    public static final float WAITING_MINUTES = 5f;

    private Gson gson;
    private Context context;
    private List<Integer> qponsUsedOffline;

    public UseQponHelper(Context context) {
        // Instantiate Gson
        gson = new GsonBuilder().create();

        this.context = context;

        // Load uses from local storage.
        qponsUsedOffline = loadLocally();
        // Queued offline uses are flushed once, when the helper is built, and only if the device
        // is online.
        if (qponsUsedOffline != null && !qponsUsedOffline.isEmpty() && Util.isOnline(context)) { // Online
            // Update API
            updateUsedQponsAPI();
        }
    }


    public void useQpon(QponActivity qponActivity, Qpon qpon) {
        // Network state
        boolean isOnline = Util.isOnline(qponActivity);

        // The order matters: the time window is checked first, then an answer saved this session,
        // and only after that is a new use recorded.
        if (QponActivityHelper.isActiveByTime(qponActivity, qpon)) { // Time limit
            qponActivity.onReceivedResponse(UseQponResponse.getValidResponse());
        } else if (QponActivityHelper.isActive(qponActivity, qpon)) { // Just saved
            qponActivity.onReceivedResponse(UsedQponsSession.getInstance().get(qpon.getId()).getUseQponResponse());
        } else { // Use Qpon

            // Adding to UsedQponsSession
            // Added before the outcome is known, so a later call takes the "just saved" branch
            // even after an invalid response.
            UsedQponsSession.getInstance().add(qpon);

            if (qpon.isTimelimited()) { // Timelimited
                // Time check
                handleTimeLimitedQpon(qponActivity, qpon, isOnline);
            } else { // One off
                // Check conditions
                handleQpon(qponActivity, qpon, isOnline);
            }
        }
    }

    /**
     * Use timelimited qpon. Might get qpon valid for 5min.
     *
     */
    private void handleTimeLimitedQpon(QponActivity qponActivity, Qpon qpon, boolean isOnline) {
        // Time check
        long lastTime = SharedPreferencesManager.getUseQponTime(qponActivity.getApplicationContext(), qpon.getId());
        long currentTime = System.currentTimeMillis();
        // Elapsed time in seconds; it is compared with 300 s, which is 5 minutes.
        long difference = (currentTime - lastTime) / 1000;
        if (difference < WAITING_MINUTES * 60) // offline ticket valid for 5min
        {
            qponActivity.onReceivedResponse(UseQponResponse.getValidResponse());
        } else if (qpon.getTime() < difference) {
            // Qpon valid for another 5 minutes
            if (isOnline) // Online
            {
                // A null listener means the result is not sent back to the activity.
                new UseQponAsyncTask(null).execute(qpon.getId());
            } else {
                // The queue holds each id at most once, so repeated offline uses count once.
                if (!qponsUsedOffline.contains(qpon.getId())) {
                    qponsUsedOffline.add(qpon.getId());
                }

                // Saving uses locally
                saveLocally();
            }

            // Saving time
            SharedPreferencesManager.setUseQponTime(qponActivity.getApplicationContext(), currentTime, qpon.getId());

            qponActivity.onReceivedResponse(UseQponResponse.getValidResponse());
        } else {
            qponActivity.onReceivedResponse(UseQponResponse.getInvalidResponse());
        }
    }

    /**
     * Use qpon with conditional availability.
     *
     */
    private void handleQpon(QponActivity qponActivity, Qpon qpon, boolean isOnline) {

        // Is internet needed?
        if (needInternet(qpon)) {
            if (isOnline) // Online
            {
                new UseQponAsyncTask(qponActivity).execute(qpon.getId());
            } else {
                // The text is Polish for "No internet connection".
                Toast.makeText(qponActivity, "Brak po\u0142\u0105czenia z internetem", Toast.LENGTH_SHORT).show();
                qponActivity.onReceivedResponse(UseQponResponse.getInvalidResponse());
            }
        } else {
            // Show qpon
            qponActivity.onReceivedResponse(UseQponResponse.getValidResponse());

            // Saving information about use qpon
            if (isOnline) {
                new UseQponAsyncTask(null).execute(qpon.getId());
            } else {
                if (!qponsUsedOffline.contains(qpon.getId())) {
                    qponsUsedOffline.add(qpon.getId());
                }

                // Saving uses locally
                saveLocally();
            }
        }
    }

    private boolean needInternet(Qpon qpon) {
        // Limits need server-side counting, so such qpons cannot be used offline.
        return qpon.getAuthorize() == QponActivityHelper.TYPE_GENERATED_CODE || qpon.getLimit() != 0 || qpon.getLimitPerUser() != 0;
    }

    /**
     * Save used qpons listed in stats locally.
     */
    private void saveLocally() {
        // JSON serialization
        String qponsJSON = gson.toJson(qponsUsedOffline);

        // Saving stats in shared preferences
        SharedPreferencesManager.setQponsUsedOffline(context, qponsJSON);
    }

    /**
     * Load qpon uses from local storage.
     *
     */
    private List<Integer> loadLocally() {
        // Loading stats from shared preferences
        String qponsJSON = SharedPreferencesManager.getQponsUsedOffline(context);

        // A missing value gives null JSON, and Gson then returns null, so the list starts empty.
        Integer[] qponIds = gson.fromJson(qponsJSON, Integer[].class);
        List<Integer> qponIdList = new ArrayList<Integer>();
        if (qponIds != null) {
            qponIdList.addAll(Arrays.asList(qponIds));
        }

        return qponIdList;
    }

    /**
     * Update statistics API with qpons used locally.
     */
    private void updateUsedQponsAPI() {
        // The queue is cleared at once; a send that fails puts its use back and saves the queue.
        for (final Integer qponId : qponsUsedOffline) {
            new UseQponAsyncTask(new IUseQponListener() {
                @Override
                public void onReceivedResponse(UseQponResponse response) {
                    if (response == null) {
                        qponsUsedOffline.add(qponId);
                        saveLocally();
                    }
                }
            }).execute(qponId);
        }
        qponsUsedOffline.clear();
        saveLocally();
    }

    public interface IUseQponListener {
        void onReceivedResponse(UseQponResponse response);
    }

}
