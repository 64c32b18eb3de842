package pl.brilevio.brilevio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import pl.brilevio.brilevio.activity.MainActivity;

/**
 * The start command (README): the app started as a user starts it, against the replacement
 * backend; prints the text on the main screen and writes the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity main = AppHost.launch();
        AppHost.waitFor(() -> false, 3000);
        System.out.println("=== Main screen ===");
        System.out.println(AppHost.screenText(main));
        File png = new File("target/start.png");
        AppHost.writePng(main, png);
        System.out.println("Screen written to " + png.getAbsolutePath());
    }
}
