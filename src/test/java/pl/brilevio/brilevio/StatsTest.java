package pl.brilevio.brilevio;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import pl.brilevio.brilevio.activity.MainActivity;
import pl.brilevio.brilevio.dialog.RateDialogFragment;
import pl.brilevio.brilevio.stats.StatsManager;
import pl.brilevio.brilevio.user.UserManager;
import pl.brilevio.brilevio.util.SharedPreferencesManager;
import pl.brilevio.brilevio.util.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.brilevio.brilevio.AppHost.tapDrawer;

/**
 * Statistics (job 25), the install referrer (job 26) and rating the app (job 22).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StatsTest {

    @Test
    public void aUserClickReachesTheStatsServerAnalyticsAndMixpanel() throws Exception {
        startStats();
        MainActivity main = AppHost.launch();
        int before = AppHost.server.stats().size();
        tapDrawer(main, R.string.drawer_favourite_brands);
        // Saved at once, so a restart before the next send keeps it.
        assertTrue(savedStats().contains("favorites_brands"));

        // The send loop runs every 30 s.
        assertTrue(AppHost.waitFor(() -> sentClick(before) != null, 60000));
        JsonObject pack = sentClick(before);
        assertEquals(UserManager.getInstance().getDeviceId(), pack.get("deviceId").getAsString());
        assertEquals(UserManager.getInstance().getUserId(), pack.get("userId").getAsString());

        boolean hit = false;
        for (Map<String, String> each : tracker().getSentHits()) {
            hit |= "click".equals(each.get("&ec")) && "favorites_brands".equals(each.get("what"));
        }
        assertTrue(hit);
        assertTrue(AppHost.waitFor(() -> mixpanelQueue().contains("favorites_brands")));
    }

    @Test
    public void aFailedSendKeepsItsStatsAndStatsAddedDuringASendStay() throws Exception {
        AppHost.launch();
        startStats();
        afterPendingTasks();
        StatsManager stats = StatsManager.getInstance();
        String endpoint = System.getProperty("brilevio.endpoint");
        try (ServerSocket closing = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            closeEach(closing);
            System.setProperty("brilevio.endpoint", "http://127.0.0.1:" + closing.getLocalPort() + "/2.3");
            stats.click("test", "unsent");
            sendStatsOnce();
            afterPendingTasks();
        } finally {
            System.setProperty("brilevio.endpoint", endpoint);
        }
        assertTrue(savedStats().contains("unsent"));

        // Sent now; a stat added before the answer comes stays for the next pack.
        sendStatsOnce();
        stats.click("test", "during");
        assertTrue(AppHost.waitFor(() -> !savedStats().contains("unsent")));
        assertTrue(savedStats().contains("during"));
    }

    @Test
    public void installReferrerReachesTheServer() throws Exception {
        AppHost.startServer();
        Application app = RuntimeEnvironment.getApplication();
        // A broadcast with no extras, sent while the server ends the connection, is no crash.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        String url = System.getProperty("brilevio.referrer");
        try (ServerSocket closing = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            AtomicInteger tries = closeEach(closing);
            System.setProperty("brilevio.referrer", "http://127.0.0.1:" + closing.getLocalPort() + "/referrer.php");
            app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()));
            assertTrue(AppHost.waitFor(() -> tries.get() > 0));
            afterPendingTasks();
        } finally {
            System.setProperty("brilevio.referrer", url);
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(new ArrayList<Throwable>(), crashes);
        String referrer = "utm_source=sklep&utm_campaign=c" + System.nanoTime();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName()).putExtra("referrer", referrer));
        assertTrue(AppHost.waitFor(() -> {
            for (Map<String, String> each : AppHost.server.referrers()) {
                if (referrer.equals(each.get("referrer"))) {
                    return Util.getDeviceId(app).equals(each.get("userId"));
                }
            }
            return false;
        }));
    }

    @Test
    public void rateDialogOnTheTenthLaunchAndTheDrawerRowOpenTheStore() throws Exception {
        assertNull(rateDialog(AppHost.launch()));
        for (int launch = 2; launch <= 9; launch++) {
            assertNull("launch " + launch, rateDialog(launchAgain()));
        }
        MainActivity tenth = launchAgain();
        AlertDialog dialog = rateDialog(tenth);
        assertNotNull(dialog);
        assertEquals(tenth.getString(R.string.rate_dialog_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String store = "market://details?id=" + tenth.getPackageName();
        assertEquals(store, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        tapDrawer(tenth, R.string.rate_us);
        assertEquals(store, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void rateDialogComesBackEveryThirdLaunchUntilAnswered() throws Exception {
        AppHost.launch();
        for (int launch = 2; launch <= 9; launch++) {
            launchAgain();
        }
        // Closed without an answer on launch 10: asked again on launch 13.
        rateDialog(launchAgain()).cancel();
        assertNull(rateDialog(launchAgain()));
        assertNull(rateDialog(launchAgain()));
        AlertDialog thirteenth = rateDialog(launchAgain());
        assertNotNull(thirteenth);

        // "No" is an answer: never asked again.
        thirteenth.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (int launch = 14; launch <= 16; launch++) {
            assertNull("launch " + launch, rateDialog(launchAgain()));
        }
    }

    // ---- helpers

    /** Ends each connection on the socket without an answer, on a thread of its own; counts them. */
    private static AtomicInteger closeEach(ServerSocket socket) {
        AtomicInteger connections = new AtomicInteger();
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket each = socket.accept()) {
                    connections.incrementAndGet();
                    each.shutdownOutput();
                    each.setSoTimeout(5000);
                    each.getInputStream().transferTo(OutputStream.nullOutputStream());
                } catch (IOException e) {
                    // Closed by the client, timed out, or the socket was closed.
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return connections;
    }

    /** One round of the send loop, with no next round queued, so only the test sends. */
    private static void sendStatsOnce() {
        StatsManager.getInstance().schedule();
        ((Handler) ReflectionHelpers.getField(StatsManager.getInstance(), "_handler")).removeCallbacksAndMessages(null);
    }

    private static String savedStats() {
        return String.valueOf(SharedPreferencesManager.getStats(RuntimeEnvironment.getApplication()));
    }

    /** Waits until the tasks the app has queued so far have run and delivered their results. */
    private static void afterPendingTasks() {
        AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }
        }.execute();
        assertTrue(AppHost.waitFor(() -> last.getStatus() == AsyncTask.Status.FINISHED, 60000));
    }

    private ActivityController<MainActivity> _last;

    /**
     * Starts the app again: the last main screen is left in the background (stopped, as when the
     * system ends the app's process) and a new one is created.
     */
    private MainActivity launchAgain() {
        if (_last != null) {
            _last.pause().stop();
        }
        _last = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.waitFor(() -> false, 200);
        return _last.get();
    }

    /** The rating dialog the main screen shows, or null. */
    private static AlertDialog rateDialog(MainActivity main) {
        DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(RateDialogFragment.TAG);
        Dialog dialog = fragment == null ? null : fragment.getDialog();
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /**
     * The app's init thread starts the stats once per process, but here the JVM keeps StatsManager
     * while each test has a new application: start them on this one, as the app's start does.
     */
    private static void startStats() {
        StatsManager.getInstance().init();
        StatsManager.getInstance().schedule();
    }

    /** The first pack received after the given count that holds the drawer click. */
    private static JsonObject sentClick(int after) {
        List<JsonObject> packs = AppHost.server.stats();
        for (JsonObject pack : packs.subList(after, packs.size())) {
            for (JsonElement single : pack.getAsJsonArray("data")) {
                JsonObject stat = single.getAsJsonObject();
                if ("click".equals(stat.get("event").getAsString())
                        && stat.get("data").getAsString().contains("\"favorites_brands\"")) {
                    return pack;
                }
            }
        }
        return null;
    }

    static Tracker tracker() throws Exception {
        Field field = StatsManager.class.getDeclaredField("tracker");
        field.setAccessible(true);
        return (Tracker) field.get(StatsManager.getInstance());
    }

    /** The events Mixpanel has queued in its database for sending. */
    private static String mixpanelQueue() {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("mixpanel");
        if (!file.exists()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT data FROM events", null)) {
            while (cursor.moveToNext()) {
                sb.append(cursor.getString(0)).append('\n');
            }
        }
        return sb.toString();
    }
}
