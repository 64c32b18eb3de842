package pl.brilevio.brilevio;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import backend.BackendServer;
import pl.brilevio.brilevio.activity.MainActivity;
import pl.brilevio.brilevio.activity.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the start command and the tests: runs the replacement backend on this
 * machine, points the app at it, starts the launcher activity as Android would and takes it past
 * the splash screen.
 */
public final class AppHost {

    public static BackendServer server;

    private AppHost() {
    }

    /**
     * Starts the backend and readies the installed app for starting activities. Mixpanel's
     * set-up in the application's onCreate clears the flags of the app's ApplicationInfo under
     * Robolectric; the installed flag is put back as a phone's package manager keeps it.
     */
    public static BackendServer startServer() throws IOException {
        if (server == null) {
            server = BackendServer.start();
        }
        System.setProperty("brilevio.endpoint", server.url());
        System.setProperty("brilevio.referrer", server.referrerUrl());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_INSTALLED;
        return server;
    }

    /**
     * Runs the main looper, advancing its clock, while background work goes on, until the
     * condition holds or the time is up.
     */
    public static boolean waitFor(Callable<Boolean> condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                if (condition.call()) {
                    return true;
                }
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean waitFor(Callable<Boolean> condition) {
        return waitFor(condition, 15000);
    }

    /**
     * Starts the activity that the app asked for last, as the system would, or returns null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNext() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Starts the launcher activity and, when the app shows its splash screen, runs the splash
     * until it closes itself.
     */
    public static MainActivity launch() throws IOException {
        startServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (next != null && SplashActivity.class.getName().equals(next.getComponent().getClassName())) {
            final SplashActivity splash = startNext();
            waitFor(() -> splash.isFinishing());
        }
        waitFor(() -> false, 1500);
        return main;
    }

    /**
     * The texts shown on the activity's screen, one per line.
     */
    public static String screenText(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collectText(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), sb);
            }
        }
    }

    public static void writePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
