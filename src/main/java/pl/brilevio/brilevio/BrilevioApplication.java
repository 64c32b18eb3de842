/*
 * Application entry point that stores itself in a static field for global access, runs the
 * blocking part of InitializationThread, then starts its asynchronous part.
 */
package pl.brilevio.brilevio;

import android.app.Application;

import pl.brilevio.brilevio.thread.InitializationThread;

public class BrilevioApplication extends Application {

    private static BrilevioApplication _instance;

    public static BrilevioApplication getInstance() {
        return _instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        _instance = this;

        InitializationThread.mustDoWithBlock(this);

        new InitializationThread().execute();
    }
}
