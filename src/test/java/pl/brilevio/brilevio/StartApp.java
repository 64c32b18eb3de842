package pl.brilevio.brilevio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import pl.brilevio.brilevio.activity.BrandsActivity;
import pl.brilevio.brilevio.activity.MainActivity;

/**
 * The start command (README): the app started as a user starts it, against the replacement
 * backend. On this first start it prints the favourite brands screen, taps Done, then prints the
 * text on the main screen and writes the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launchPastSplash();
        BrandsActivity brands = AppHost.startNext();
        AppHost.waitFor(() -> AppHost.findView(brands.getWindow().getDecorView(), android.widget.GridView.class).getChildCount() > 0);
        System.out.println("=== Favourite brands (first start) ===");
        System.out.println(AppHost.screenText(brands));
        AppHost.chooseBrands(brands);
        MainActivity main = controller.pause().resume().get();
        AppHost.waitFor(() -> false, 3000);
        System.out.println("=== Main screen ===");
        System.out.println(AppHost.screenText(main));
        File png = new File("target/start.png");
        AppHost.writePng(main, png);
        System.out.println("Screen written to " + png.getAbsolutePath());
    }
}
