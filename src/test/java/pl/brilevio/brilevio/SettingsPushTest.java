/*
 * Robolectric tests of the settings screen and of push messages. push() delivers a GCM message the
 * way the system does: a broadcast that the app's receiver turns into a started GcmIntentService,
 * which the helper then runs until it stops itself. notification() reads the single slot
 * GcmIntentService.NOTIFICATION_ID in the shadow NotificationManager, and open() sends a
 * notification's content intent and returns the activity it started. A test that checks two
 * messages in turn clears that slot between them, so each check sees only the latest message's
 * notification.
 */
package pl.brilevio.brilevio;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pl.brilevio.brilevio.activity.FolderActivity;
import pl.brilevio.brilevio.activity.MainActivity;
import pl.brilevio.brilevio.activity.NewspapersCompanyActivity;
import pl.brilevio.brilevio.activity.QponActivity;
import pl.brilevio.brilevio.activity.SettingsActivity;
import pl.brilevio.brilevio.activity.WebViewActivity;
import pl.brilevio.brilevio.push.GcmIntentService;
import pl.brilevio.brilevio.push.GcmUtils;
import pl.brilevio.brilevio.user.UserManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.brilevio.brilevio.AppHost.tapDrawer;

/**
 * Settings (job 21) and push messages (job 24).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsPushTest {

    @Test
    public void settingsSwitchNotificationsAndOpenThePages() throws Exception {
        // The app is launched and brought to the main screen before the drawer is used.
        MainActivity main = AppHost.launch();
        tapDrawer(main, R.string.settings);
        SettingsActivity settings = AppHost.startNext();
        CompoundButton notifications = (CompoundButton) settings.findViewById(R.id.settings_notifications_switch);
        // Notifications start switched on.
        assertTrue(notifications.isChecked());

        notifications.performClick();
        assertFalse(notifications.isChecked());
        // push runs the service to its end, so checking right after it shows that nothing was
        // posted while the switch was off.
        push("qponId", "27", "text1", "Nowy kupon", "text2", "Pierogi ruskie");
        assertNull(notification());

        notifications.performClick();
        push("qponId", "27", "text1", "Nowy kupon", "text2", "Pierogi ruskie");
        // After switching back on, the same message does post a notification.
        assertTrue(AppHost.waitFor(() -> notification() != null));

        settings.findViewById(R.id.settings_rules).performClick();
        // Each link opens a WebViewActivity whose WebView loads the matching path constant.
        assertEquals(WebViewActivity.PATH_RULES, shownUrl(AppHost.startNext()));
        settings.findViewById(R.id.settings_privacy).performClick();
        assertEquals(WebViewActivity.PATH_PRIVACY, shownUrl(AppHost.startNext()));
    }

    @Test
    public void pushRegistersWithTheServerAndACouponMessageOpensTheCoupon() throws Exception {
        // A fresh install: the app's start finds no user yet, so the splash registers for push.
        UserManager.getInstance().init();
        AppHost.launch();
        String userId = UserManager.getInstance().getUserId();
        // The registration id the app stored for this install.
        String registration = new GcmUtils().getRegistrationId();
        assertNotNull(userId);
        // The id starts with the prefix the test expects; the message shows the id if it does not.
        assertTrue(registration, registration.startsWith("APA91b"));
        // Registering with the server happens in the background, so the test waits until the
        // shared server holds this id for the current user.
        assertTrue(AppHost.waitFor(() -> registration.equals(AppHost.server.pushId(UserManager.getInstance().getUserId()))));

        push("qponId", "27", "text1", "Nowy kupon", "text2", "Pierogi ruskie za pół ceny", "push_id", "77");
        assertTrue(AppHost.waitFor(() -> notification() != null));
        // The notification's title and text come from the message's text1 and text2 extras.
        Notification notification = notification();
        assertEquals("Nowy kupon", shadowOf(notification).getContentTitle().toString());
        assertEquals("Pierogi ruskie za pół ceny", shadowOf(notification).getContentText().toString());

        // Sending the content intent starts the coupon screen, which startNext returns.
        notification.contentIntent.send();
        QponActivity qpon = AppHost.startNext();
        assertTrue(AppHost.waitFor(() -> AppHost.screenText(qpon).contains("Pierogi ruskie")));
    }

    @Test
    public void newspapersAndFolderMessagesOpenTheirScreensOthersShowNothing() throws Exception {
        AppHost.launch();
        // A message of type "deleted_messages" shows nothing even though it names a coupon.
        push("message_type", "deleted_messages", "qponId", "27", "text1", "Usunięte");
        assertNull(notification());
        // A message that names no coupon, newspapers company or folder shows nothing.
        push("text1", "Bez celu");
        assertNull(notification());

        push("newspapersCompanyId", "9", "text1", "Nowa gazetka");
        assertTrue(AppHost.waitFor(() -> notification() != null));
        NewspapersCompanyActivity newspapers = open(notification());
        // The notification's intent carries the company id 9 as EXTRA_ID; -1 would mean the extra
        // is missing.
        assertEquals(9, newspapers.getIntent().getIntExtra(NewspapersCompanyActivity.EXTRA_ID, -1));
        // The company's three newspapers, one row each.
        assertTrue(AppHost.waitFor(() -> AppHost.screenText(newspapers).split("\nOd ").length == 4));
        // Both messages use the same notification id, so clearing here makes the next check see
        // only the folder message's notification.
        cancelNotifications();

        push("folderId", "2", "text1", "Nowe kupony");
        assertTrue(AppHost.waitFor(() -> notification() != null));
        FolderActivity folder = open(notification());
        assertTrue(AppHost.waitFor(() -> AppHost.screenText(folder).contains("Barszcz gratis")));
    }

    // ---- helpers

    /**
     * Delivers a GCM message as the system does: a broadcast to the app's receiver, which starts
     * the intent service; the service is run until it stops itself.
     */
    private static void push(String... extras) {
        Application app = RuntimeEnvironment.getApplication();
        // The action, category and package aim the broadcast at this app's receiver only.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).setPackage(app.getPackageName());
        // Extras come as key, value pairs; an odd count ends in ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            message.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(message);
        // Idling the main looper delivers the broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the receiver's startService instead of running it, so the service is
        // built by hand below.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("the receiver starts the service", started);
        // startCommand(0, 1) hands the recorded intent in with no flags and start id 1.
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1).get();
        // The service stops itself when it has handled the message; the wait fails if it never
        // does.
        assertTrue(AppHost.waitFor(() -> shadowOf(service).isStoppedBySelf()));
        // A further 1000 ms lets work the service left on the main looper run before the caller
        // checks for a notification.
        AppHost.waitFor(() -> false, 1000);
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification notification() {
        // Returns null while nothing is posted under that id.
        return shadowOf(notificationManager()).getNotification(GcmIntentService.NOTIFICATION_ID);
    }

    private static void cancelNotifications() {
        notificationManager().cancelAll();
    }

    /**
     * T is inferred where the result is assigned; another activity type fails there with
     * ClassCastException.
     */
    private static <T extends Activity> T open(Notification notification) throws Exception {
        notification.contentIntent.send();
        return AppHost.startNext();
    }

    private static String shownUrl(WebViewActivity page) {
        ViewGroup content = (ViewGroup) page.findViewById(android.R.id.content);
        // The page's WebView is the first child of the content view; the shadow gives the last URL
        // it loaded.
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }
}
