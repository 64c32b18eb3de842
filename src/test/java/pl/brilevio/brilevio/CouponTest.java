/*
 * Tests of the coupon screen run against the local backend that AppHost starts and points the app
 * at. Each test first launches the app, then loads coupons by id with SingleQponAsyncTask and
 * opens the coupon screen with the same Intent the app builds, or taps a coupon in the main grid.
 * getCoupon taps the get-coupon button and waits for either the coupon content or the refusal. It
 * must run before imageRatio or decode, because the expandable panel holds an image only once the
 * coupon is taken. The tests share the server's use records and the app's shared preferences.
 */
package pl.brilevio.brilevio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import pl.brilevio.brilevio.activity.MainActivity;
import pl.brilevio.brilevio.activity.MapActivity;
import pl.brilevio.brilevio.activity.QponActivity;
import pl.brilevio.brilevio.model.Qpon;
import pl.brilevio.brilevio.user.UserManager;
import pl.brilevio.brilevio.util.SharedPreferencesManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.brilevio.brilevio.AppHost.findText;
import static pl.brilevio.brilevio.AppHost.findView;
import static pl.brilevio.brilevio.AppHost.loadCoupon;
import static pl.brilevio.brilevio.AppHost.openCoupon;
import static pl.brilevio.brilevio.AppHost.startCoupon;
import static pl.brilevio.brilevio.AppHost.tapRow;

/**
 * Job 6: a coupon's screen (QponActivity), its redemption types, limits and timer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CouponTest {

    @Test
    public void couponFromTheMainGridShowsItsDetailsGivesTheCouponSharesAndMaps() throws Exception {
        // Launching first starts the backend and sets the endpoint properties, so every later
        // coupon load and screen talks to it.
        MainActivity main = AppHost.launch();
        // tapRow climbs from the title text up to its row in the ColumnListView and sends a down
        // and an up at the row's centre.
        tapRow(findText(main.getWindow().getDecorView(), "-25% na pielęgnację"));
        // startNext builds whichever activity the tap asked for, so the cast checks that the tap
        // opened the coupon screen.
        QponActivity coupon = AppHost.startNext();
        String screen = AppHost.screenText(coupon);
        // screenText puts each visible text on its own line, so this substring also checks the
        // order: shop, then title, then the validity label.
        assertTrue(screen, screen.contains("Drogeria Różana\n-25% na pielęgnację\nWażny do:\n"));
        assertTrue(screen, screen.contains("Opis\nRabat na kosmetyki do pielęgnacji twarzy i ciała.\n"));

        // One-sided: the coupon's own image (640x400) under the redemption text.
        getCoupon(coupon);
        assertTrue(AppHost.screenText(coupon).contains("Pokaż kupon obsłudze przed zapłatą."));
        // 400 / 640 is 0.625. The 0.01 tolerance allows for the decoder scaling the image by
        // density.
        assertEquals(400 / 640f, imageRatio(coupon), 0.01f);

        coupon.findViewById(R.id.button_share).performClick();
        // getNextStartedActivity removes the intent it returns, so the map check below sees only
        // the map's intent.
        Intent share = shadowOf(coupon).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Drogeria Różana -25% na pielęgnację – kupon znaleziony w aplikacji.",
                share.getStringExtra(Intent.EXTRA_TEXT));

        coupon.findViewById(R.id.button_location_map).performClick();
        Intent map = shadowOf(coupon).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // The map gets the same coupon, id 8, that was tapped in the grid.
        assertEquals(8, ((Qpon) map.getSerializableExtra(QponActivity.EXTRA_QPON)).getId());
    }

    @Test
    public void everyRedemptionTypeShowsItsContent() throws Exception {
        // The returned screen is not needed. The launch only starts the server and takes the app
        // past the splash.
        AppHost.launch();
        // Online: the discount code and a button to the shop's page.
        QponActivity online = getCoupon(openCoupon(13));
        // The newline before the code means it must be a text of its own, directly followed by the
        // shop button.
        assertTrue(AppHost.screenText(online).contains("\nOLIMP-DOSTAWA\nPrzejdź do sklepu\n"));
        findText(online.findViewById(R.id.expandable_panel), "Przejdź do sklepu").performClick();
        assertEquals("https://olimpijczyk.example.pl", shadowOf(online).getNextStartedActivity().getDataString());

        // Two-sided: the image after redemption (640x480), not the coupon's own.
        assertEquals(480 / 640f, imageRatio(getCoupon(openCoupon(7))), 0.01f);

        // Code: a QR code, an EAN-13 and an EAN-8 of the coupon's code; the panel opens to the QR
        // code's full height at the screen's width.
        QponActivity qr = getCoupon(openCoupon(3));
        assertEquals("BN-TIRAMISU-01", decode(qr));
        View panel = qr.findViewById(R.id.expandable_panel);
        // The panel opens over several looper frames, so its size is polled. An image height equal
        // to the panel width means a square code at full width.
        assertTrue(AppHost.waitFor(() -> findView(panel, ImageView.class).getHeight() == panel.getWidth()));
        // A 13-digit result shows an EAN-13 was read, and the 8-digit one below shows an EAN-8.
        assertEquals("5901234123457", decode(getCoupon(openCoupon(6))));
        assertEquals("96385074", decode(getCoupon(openCoupon(21))));

        // Generated code: the one the server made for this use, under the redemption text.
        String generated = AppHost.screenText(getCoupon(openCoupon(16)));
        // (?s) lets .* cross lines. The code must be four digits, a dash and four digits on the
        // line after the redemption text.
        assertTrue(generated, generated.matches("(?s).*\nPodaj kod obsłudze.\n\\d{4}-\\d{4}\n.*"));
    }

    @Test
    public void newCouponInTheOpenScreenShowsItsOwnSecondTitleAndLimits() throws Exception {
        AppHost.launch();
        // "Próbka perfum gratis" has limits and no second title; "Druga pizza gratis" the reverse.
        ActivityController<QponActivity> coupon = Robolectric.buildActivity(QponActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), QponActivity.class).putExtra("qpon", loadCoupon(9))).setup();
        // Coupon 9 has limits, so its limit text shows before the second coupon arrives.
        assertTrue(AppHost.screenText(coupon.get()).contains("Możesz go użyć TYLKO RAZ"));
        // newIntent hands the same activity instance another coupon. The screen must drop the old
        // limits rather than rebuild.
        coupon.newIntent(new Intent(RuntimeEnvironment.getApplication(), QponActivity.class).putExtra("qpon", loadCoupon(1)));
        String screen = AppHost.screenText(coupon.get());
        assertTrue(screen, screen.contains("Druga pizza gratis\nprzy zamówieniu na miejscu\n"));
        assertFalse(screen, screen.contains("Pozostało") || screen.contains("TYLKO RAZ"));
    }

    @Test
    public void couponWithLimitsIsRefusedWhenUsedUpOrOffline() throws Exception {
        AppHost.launch();
        // Once per user, and this user has already used it (on another phone).
        Qpon oncePerUser = loadCoupon(44);
        // The user id is URL-encoded because it goes into a query string.
        String user = URLEncoder.encode(UserManager.getInstance().getUserId(), "UTF-8");
        // This call records a use of coupon 44 for this user directly on the server. Reading one
        // byte waits for the request to be answered.
        try (InputStream in = new URL(AppHost.server.url() + "/qpons/use/44?userId=" + user).openStream()) {
            in.read();
        }
        // The coupon data was loaded before the use was recorded, so the refusal after the tap
        // cannot come from that data.
        QponActivity used = getCoupon(startCoupon(oncePerUser));
        assertTrue(AppHost.screenText(used).contains("Możesz go użyć TYLKO RAZ"));
        assertUnavailable(used);

        // A coupon with a limit needs the server: offline it is refused at once.
        Qpon limited = loadCoupon(20);
        Context app = RuntimeEnvironment.getApplication();
        // With no active network info, Util.isOnline returns false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        QponActivity offline = startCoupon(limited);
        assertTrue(AppHost.screenText(offline).contains("Pozostało 10 kuponów"));
        offline.findViewById(R.id.qpon_button).performClick();
        // No wait is needed here: the offline refusal is a toast shown during the click itself.
        assertEquals("Brak połączenia z internetem", ShadowToast.getTextOfLatestToast());
        assertUnavailable(offline);
    }

    @Test
    public void timeLimitedCouponCountsDownFiveMinutesThenIsUnavailable() throws Exception {
        AppHost.launch();
        Qpon qpon = loadCoupon(19);
        QponActivity coupon = getCoupon(startCoupon(qpon));
        assertTrue(AppHost.screenText(coupon).contains("Po aktywacji ważny przez 05:00 minut"));
        assertTrue(AppHost.waitFor(() -> timeLeft(coupon).isShown()));
        // The pattern accepts 5:00 and 4:5x, since the first tick may already have passed.
        assertTrue(timeLeft(coupon).getText().toString(), timeLeft(coupon).getText().toString().matches("5:00|4:5\\d"));

        // Taken two minutes ago and opened again: straight to the coupon, three minutes left.
        Context app = RuntimeEnvironment.getApplication();
        // The stored take time for coupon 19 is moved back by 120000 ms (two minutes), leaving
        // three of the five minutes: 3:00, or 2:5x after a tick.
        long taken = SharedPreferencesManager.getUseQponTime(app, 19);
        SharedPreferencesManager.setUseQponTime(app, taken - 120000, 19);
        QponActivity again = startCoupon(qpon);
        assertTrue(AppHost.waitFor(() -> timeLeft(again).isShown()));
        assertTrue(timeLeft(again).getText().toString(), timeLeft(again).getText().toString().matches("3:00|2:5\\d"));
        // Opened again within the time, the coupon content shows without tapping the button.
        assertTrue(AppHost.screenText(again).contains("Pokaż kupon obsłudze przed zapłatą."));

        // Five minutes after taking it.
        SharedPreferencesManager.setUseQponTime(app, taken - 300000, 19);
        // With the take time 300000 ms (five minutes) back, the already open screen must reach
        // 0:00 while waitFor runs its looper.
        assertTrue(AppHost.waitFor(() -> "0:00".equals(timeLeft(again).getText().toString())));
        assertUnavailable(again);
    }

    @Test
    public void expiredCouponIsReportedAsNotActive() throws Exception {
        AppHost.launch();
        Qpon expired = loadCoupon(34);
        // The server gives nothing for inactive coupon 34, so the loader reports null.
        assertNull(expired);
        // Starting the screen with a null coupon must make it finish itself and show the toast.
        QponActivity coupon = startCoupon(expired);
        assertTrue(coupon.isFinishing());
        assertEquals("Taki kupon nie istnieje lub nie jest aktywny.", ShadowToast.getTextOfLatestToast());
    }

    /** Taps "Pobierz kupon" and waits for the coupon or the refusal. */
    private static QponActivity getCoupon(QponActivity coupon) {
        coupon.findViewById(R.id.qpon_button).performClick();
        ViewGroup panel = (ViewGroup) coupon.findViewById(R.id.expandable_panel);
        // waitFor's result is ignored here, so a timeout passes silently and each caller asserts
        // the state it expects.
        AppHost.waitFor(() -> panel.getChildCount() > 0 && panel.getChildAt(0).isShown()
                || coupon.findViewById(R.id.qpon_invalid_text).isShown());
        return coupon;
    }

    private static void assertUnavailable(QponActivity coupon) {
        // The refusal text may appear only after the server's answer, hence the wait before the
        // other checks.
        assertTrue(AppHost.waitFor(() -> coupon.findViewById(R.id.qpon_invalid_text).isShown()));
        assertEquals("Kupon niedostępny", ((TextView) coupon.findViewById(R.id.qpon_button)).getText().toString());
        assertEquals("Spróbuj następnym razem", ((TextView) coupon.findViewById(R.id.qpon_invalid_text)).getText().toString());
        // The hidden panel means no code or image was given.
        assertFalse(coupon.findViewById(R.id.expandable_panel).isShown());
    }

    private static TextView timeLeft(QponActivity coupon) {
        // The countdown view that the timer test polls. It is shown only while a taken coupon is
        // running.
        return (TextView) coupon.findViewById(R.id.time_left_text);
    }

    /** Height to width of the image shown once the coupon is taken. */
    private static float imageRatio(QponActivity coupon) {
        // findView returns the first ImageView in the panel, which is the coupon's image or code.
        ImageView image = findView(coupon.findViewById(R.id.expandable_panel), ImageView.class);
        // The image may be set later, once its download arrives, so the drawable is polled.
        assertTrue(AppHost.waitFor(() -> image.getDrawable() != null));
        Drawable drawable = image.getDrawable();
        // Intrinsic sizes give the image's own proportions, whatever size the view has.
        return drawable.getIntrinsicHeight() / (float) drawable.getIntrinsicWidth();
    }

    /** Reads the barcode shown once the coupon is taken, on white around it as on the screen. */
    private static String decode(QponActivity coupon) throws Exception {
        ImageView image = findView(coupon.findViewById(R.id.expandable_panel), ImageView.class);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The 40-pixel margin on each side stands in for the white space around the code on the
        // screen.
        int w = bitmap.getWidth(), h = bitmap.getHeight(), margin = 40;
        int[] pixels = new int[(w + 2 * margin) * h];
        Arrays.fill(pixels, Color.WHITE);
        // The stride is w + 80 and the offset is 40, so each bitmap row lands after its row's left
        // margin. For w = 300, row y starts at index y * 380 + 40.
        bitmap.getPixels(pixels, margin, w + 2 * margin, 0, 0, w, h);
        RGBLuminanceSource source = new RGBLuminanceSource(w + 2 * margin, h, pixels);
        // MultiFormatReader tries each supported format and throws if none is found, which fails
        // the test.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
