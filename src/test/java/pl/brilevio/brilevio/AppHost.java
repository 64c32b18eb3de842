package pl.brilevio.brilevio;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import backend.BackendServer;
import pl.brilevio.brilevio.activity.BrandsActivity;
import pl.brilevio.brilevio.activity.MainActivity;
import pl.brilevio.brilevio.activity.QponActivity;
import pl.brilevio.brilevio.activity.SplashActivity;
import pl.brilevio.brilevio.async.SingleQponAsyncTask;
import pl.brilevio.brilevio.bar.DrawerAdapter;
import pl.brilevio.brilevio.model.Qpon;
import pl.brilevio.brilevio.view.ColumnListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
        return launchMain().get();
    }

    // launch(), keeping the controller to take the main screen through its lifecycle; a first
    // start's brands screen is passed as a user passes it.
    public static ActivityController<MainActivity> launchMain() throws IOException {
        ActivityController<MainActivity> main = launchPastSplash();
        if (nextIs(BrandsActivity.class)) {
            chooseBrands(startNext());
            main.pause().resume();
        }
        waitFor(() -> false, 1500);
        return main;
    }

    // Starts the launcher activity and runs the splash, which covers it, until it closes.
    public static ActivityController<MainActivity> launchPastSplash() throws IOException {
        startServer();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        if (nextIs(SplashActivity.class)) {
            main.pause().stop();
            final SplashActivity splash = startNext();
            waitFor(() -> splash.isFinishing());
            main.restart().resume();
        }
        return main;
    }

    // Whether the activity that the app asked for last is of the type.
    public static boolean nextIs(Class<? extends Activity> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return next != null && type.getName().equals(next.getComponent().getClassName());
    }

    // Closes the first-launch info dialog with its button and taps Done.
    public static void chooseBrands(BrandsActivity brands) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(brands).clickMenuItem(R.id.action_done);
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

    // The first view of the type in the tree, or null.
    public static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // The first shown text view in the tree whose text contains the text, or null.
    public static TextView findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // Taps the grid row holding the view, as a finger would.
    public static void tapRow(View inRow) {
        View row = inRow;
        while (!(row.getParent() instanceof ColumnListView)) {
            row = (View) row.getParent();
        }
        ColumnListView list = (ColumnListView) row.getParent();
        float x = (row.getLeft() + row.getRight()) / 2f, y = (row.getTop() + row.getBottom()) / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> false, 300);
    }

    // Taps the drawer row with the label.
    public static void tapDrawer(MainActivity main, int label) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        DrawerAdapter adapter = (DrawerAdapter) drawer.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.get(i).getId() == label) {
                drawer.performItemClick(drawer.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no drawer row " + main.getString(label));
    }

    // Opens the main screen's drawer.
    public static void openDrawer(Activity main) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        waitFor(() -> false, 200);
    }

    // The drawer's row at the position.
    public static View drawerRow(Activity main, int position) {
        return ((ListView) main.findViewById(R.id.left_drawer)).getChildAt(position);
    }

    // Opens the drawer and taps its row at the position.
    public static void tapDrawerRow(Activity main, int position) {
        openDrawer(main);
        ListView list = (ListView) main.findViewById(R.id.left_drawer);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        waitFor(() -> false, 200);
    }

    // Puts the text in the activity's edit field.
    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    // Waits for the toast with the text and asserts it came.
    public static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    // Loads the coupon as the app's links and pushes do; null when the server has none.
    public static Qpon loadCoupon(int id) {
        Qpon[] loaded = new Qpon[1];
        boolean[] done = new boolean[1];
        new SingleQponAsyncTask(RuntimeEnvironment.getApplication(), id, q -> {
            loaded[0] = q;
            done[0] = true;
        }).execute();
        assertTrue(waitFor(() -> done[0]));
        return loaded[0];
    }

    // Starts the coupon screen with the Intent that QponClickListener builds.
    public static QponActivity startCoupon(Qpon qpon) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QponActivity.class);
        intent.putExtra("qpon", qpon);
        return Robolectric.buildActivity(QponActivity.class, intent).setup().get();
    }

    // Loads the coupon and starts its screen.
    public static QponActivity openCoupon(int id) {
        return startCoupon(loadCoupon(id));
    }
}
