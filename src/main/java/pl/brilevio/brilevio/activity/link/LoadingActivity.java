/*
 * Entry point for view links: it extends SplashActivity, so the same loading screen and
 * initialization polling run. It also adds one headless link fragment, chosen by the link's host
 * name, and records a stats click for that host. Intents without ACTION_VIEW or data finish at
 * once and are counted as "empty". The inherited checkForInit can finish this activity once
 * initialization is done, separately from whatever the link fragment does. checkForMainScreen is a
 * static helper that starts MainActivity when its flag says it is absent.
 */
package pl.brilevio.brilevio.activity.link;

import android.content.Intent;
import android.os.Bundle;

import pl.brilevio.brilevio.BrilevioApplication;
import pl.brilevio.brilevio.activity.BaseActivity;
import pl.brilevio.brilevio.activity.MainActivity;
import pl.brilevio.brilevio.activity.SplashActivity;
import pl.brilevio.brilevio.stats.StatsManager;

public class LoadingActivity extends SplashActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The parent builds the splash layout and adds NoInternetFragment and LocationFragment
		// before any link fragment is added here.
		super.onCreate(savedInstanceState);

		Intent linkIntent = getIntent();
		if (linkIntent.getAction() != null
				&& linkIntent.getData() != null
				&& linkIntent.getAction().equals(Intent.ACTION_VIEW)) {

			// Each branch also requires savedInstanceState == null, so a recreated activity adds
			// no second handler and records no second click.
			if (linkIntent.getData().getHost().equals("qpon.pick")
					&& savedInstanceState == null) {

				StatsManager.getInstance().click(BaseActivity.STATS_CURRENT_ACTIVITY, "qpon.pick");

				getSupportFragmentManager()
						.beginTransaction()
						.add(new FragmentOpenQpon(), FragmentOpenQpon.TAG)
						.commit();

			} else if (linkIntent.getData().getHost().equals("qpon.folder")
					&& savedInstanceState == null) {

				StatsManager.getInstance().click(BaseActivity.STATS_CURRENT_ACTIVITY, "qpon.folder");

				getSupportFragmentManager()
						.beginTransaction()
						.add(new FragmentOpenFolder(), FragmentOpenFolder.TAG)
						.commit();

			} else if (linkIntent.getData().getHost().equals("qpon.city")
					&& savedInstanceState == null) {

				StatsManager.getInstance().click(BaseActivity.STATS_CURRENT_ACTIVITY, "qpon.city");

				getSupportFragmentManager()
						.beginTransaction()
						.add(new FragmentOpenCity(), FragmentOpenCity.TAG)
						.commit();

			} else if (linkIntent.getData().getHost().equals("qpon.newspaper.pick")
					&& savedInstanceState == null) {

				StatsManager.getInstance().click(BaseActivity.STATS_CURRENT_ACTIVITY, "qpon.newspaper.pick");

				getSupportFragmentManager()
						.beginTransaction()
						.add(new FragmentOpenNewspaper(), FragmentOpenNewspaper.TAG)
						.commit();

			} else if (linkIntent.getData().getHost().equals("qpon.newspapers")
					&& savedInstanceState == null) {


				StatsManager.getInstance().click(BaseActivity.STATS_CURRENT_ACTIVITY, "qpon.newspapers");

				getSupportFragmentManager()
						.beginTransaction()
						.add(new FragmentOpenNewspapers(), FragmentOpenNewspapers.TAG)
						.commit();

			} else if (savedInstanceState == null) {
				// Unrecognised host: only the stat is recorded, and no fragment handles the link.
				StatsManager.getInstance().click(BaseActivity.STATS_CURRENT_ACTIVITY, "unknown");
			}

		} else {
			finish();
			StatsManager.getInstance().click(BaseActivity.STATS_CURRENT_ACTIVITY, "empty");
		}
	}

	/**
	 * Starts MainActivity only when its isOnTheStack flag is false. NEW_TASK is needed because the
	 * start goes through the application context, not an activity.
	 */
	public static void checkForMainScreen() {
		if (MainActivity.isOnTheStack == false) {
			Intent intentMain = new Intent(BrilevioApplication.getInstance(),
					MainActivity.class);
			intentMain.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			BrilevioApplication.getInstance().startActivity(intentMain);
		}
	}
}
