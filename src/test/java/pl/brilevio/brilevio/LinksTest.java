/*
 * Checks that "brilevio" links, sent as a system VIEW intent, resolve to LoadingActivity and end
 * on the right screen, or on a toast when the target is gone. Each test starts the test server
 * first. openLink clears earlier starts and toasts, runs LoadingActivity, waits for it to start a
 * screen or show a toast, and then starts that screen. assertScreen then waits for the expected
 * text to appear on it.
 */
package pl.brilevio.brilevio;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import pl.brilevio.brilevio.activity.FolderActivity;
import pl.brilevio.brilevio.activity.MainActivity;
import pl.brilevio.brilevio.activity.NewspaperActivity;
import pl.brilevio.brilevio.activity.NewspapersCompanyActivity;
import pl.brilevio.brilevio.activity.QponActivity;
import pl.brilevio.brilevio.activity.link.LoadingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 23: links (scheme "brilevio") open their screens through LoadingActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LinksTest {

    @Test
    public void linksOpenTheirScreens() throws Exception {
        AppHost.startServer();
        assertScreen(openLink("brilevio://qpon.pick?qponid=1"), QponActivity.class, "Druga pizza gratis");
        assertScreen(openLink("brilevio://qpon.folder?folderid=4"), FolderActivity.class, "Popcorn XL");
        assertScreen(openLink("brilevio://qpon.city?cityid=2"), MainActivity.class, "Kraków");
        assertScreen(openLink("brilevio://qpon.newspaper.pick?newspaperid=6"), NewspaperActivity.class, "/\n10\n");
        // Issue 7: the company's id reaches its newspapers screen, which lists its three newspapers.
        Activity company = openLink("brilevio://qpon.newspapers?companyid=9");
        assertScreen(company, NewspapersCompanyActivity.class, "Od ");
        // Three newspapers put three "\nOd " separators in the text, so the split gives four
        // pieces: "head\nOd a\nOd b\nOd c" becomes 4 parts.
        assertEquals(4, AppHost.screenText(company).split("\nOd ").length);
    }

    @Test
    public void linksToWhatIsMissingSaySo() throws Exception {
        AppHost.startServer();
        // Newspaper 8 is over, so the list has it no more.
        assertNull(openLink("brilevio://qpon.newspaper.pick?newspaperid=8"));
        assertEquals("Taka gazetka nie istnieje.", ShadowToast.getTextOfLatestToast());
        // Company 1 has no newspapers.
        assertNull(openLink("brilevio://qpon.newspapers?companyid=1"));
        assertEquals("Nie można otworzyć gazetek", ShadowToast.getTextOfLatestToast());
        // An unknown folder reaches the folder screen empty, which says so and closes.
        Activity folder = openLink("brilevio://qpon.folder?folderid=99");
        // Unlike the two links above, the folder link does open a screen, so the check is that the
        // screen is already finishing.
        assertTrue(folder.isFinishing());
        assertEquals("Taki folder nie istnieje.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Fails on the wrong screen class or on a screen already finishing. The wait lets data loaded
     * after start fill the screen. The last assert uses the whole screen text as its message, so a
     * failure shows what was there.
     */
    private static void assertScreen(Activity activity, Class<? extends Activity> type, String text) {
        assertEquals(type, activity.getClass());
        assertFalse(activity.isFinishing());
        AppHost.waitFor(() -> AppHost.screenText(activity).contains(text), 5000);
        assertTrue(AppHost.screenText(activity), AppHost.screenText(activity).contains(text));
    }

    /**
     * Opens the link as the system does when it is tapped, and starts the screen the app opens for
     * it (null when it opens none).
     */
    private static Activity openLink(String uri) {
        Application app = RuntimeEnvironment.getApplication();
        // Drains every activity start queued by earlier links, so the start read at the end
        // belongs to this link alone. The loop condition does the draining, so the body is empty.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        // Cleared so that a toast left by an earlier link can't end the wait below.
        ShadowToast.reset();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Resolves the intent as the package manager would on a tap, which proves the manifest
        // routes this scheme to LoadingActivity before that activity is built directly.
        ResolveInfo target = app.getPackageManager().resolveActivity(link, 0);
        assertEquals(LoadingActivity.class.getName(), target.activityInfo.name);
        link.setClassName(app, target.activityInfo.name);
        Robolectric.buildActivity(LoadingActivity.class, link).setup().get();
        // Either outcome ends the wait: a queued start when the target exists, or a toast when it
        // is missing. With neither, the wait runs to its 5000 limit.
        AppHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null, 5000);
        return AppHost.startNext();
    }
}
