/*
 * Hosts the app's main screen: on a fresh start it puts a ViewPagerFragment in the content
 * container and adds a viewless LocationFragment. It forwards lifecycle callbacks, activity
 * results and saved state to the navigation drawer manager, a Google Plus helper and a Facebook
 * helper, all created in onCreate. Every onCreate also counts a launch and may show a rating
 * dialog. Every resume sends the user to brand selection until brands are chosen. The public
 * static isOnTheStack flag is true from onCreate until onDestroy.
 */
package pl.brilevio.brilevio.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.bar.NavigationDrawerManager;
import pl.brilevio.brilevio.dialog.RateDialogFragment;
import pl.brilevio.brilevio.fragment.LocationFragment;
import pl.brilevio.brilevio.fragment.SearchableFragment;
import pl.brilevio.brilevio.fragment.ViewPagerFragment;
import pl.brilevio.brilevio.user.FacebookHelper;
import pl.brilevio.brilevio.user.GooglePlusHelper;
import pl.brilevio.brilevio.util.Constants;
import pl.brilevio.brilevio.util.SharedPreferencesManager;
import pl.brilevio.brilevio.util.Util;

public class MainActivity extends BaseActivity {

    /**
     * Static, so it is shared by every instance; onCreate sets it and onDestroy clears it.
     */
    public static boolean isOnTheStack = false;

    /**
     * Public request code for sign-in; onActivityResult below passes every result to both helpers,
     * whatever its code.
     */
    public static final int REQUEST_SIGN_IN = 1101;
    private NavigationDrawerManager _drawerManager;
    private GooglePlusHelper googlePlusHelper;
    private FacebookHelper facebookHelper;
    private Menu _menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_container);

        /** Toolbar init */
        isOnTheStack = true;
        ToolbarHelper.initToolbar(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // The drawer manager and both helpers must be created here, because onStart, onResume,
        // onActivityResult and the other callbacks below call them without null checks.
        _drawerManager = new NavigationDrawerManager(this);
        googlePlusHelper = new GooglePlusHelper(this);
        facebookHelper = new FacebookHelper();
        googlePlusHelper.onCreate();
        facebookHelper.onCreate(this, savedInstanceState);
        facebookHelper.setParentActivity(this);

        googlePlusHelper.setBackgroundFlow(true);

        // Runs on every onCreate, so an activity recreated by the system also counts as a launch.
        handleAppRating();

        // Fragments are only added on a fresh start. After recreation the fragment manager
        // restores both fragments itself, so adding them again would create duplicates.
        if (savedInstanceState == null) {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content_view, new ViewPagerFragment(), ViewPagerFragment.TAG);
            // Added with a tag but no container id, so the fragment lives in the fragment manager
            // without a view and is found by its tag.
            ft.add(new LocationFragment(), LocationFragment.TAG);
            ft.commit();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the stop calls in onStop.
        googlePlusHelper.onStart();
        _drawerManager.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        facebookHelper.onResume();

        // Until the user chooses favourite brands, the first screen past the splash asks for them.
        if (!SharedPreferencesManager.isBrandsChoosed(this) && !SplashActivity.checkForSplashScreen()) {
            // Because this check runs on every resume, coming back here without having chosen
            // brands opens BrandsActivity again.
            Intent brandsIntent = new Intent(this, BrandsActivity.class);
            brandsIntent.putExtra(BrandsActivity.EXTRA_FIRST_LAUNCH, true);
            startActivity(brandsIntent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        facebookHelper.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        googlePlusHelper.onStop();
        _drawerManager.onStop();
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first; back only leaves the activity when closeDrawers returns
        // false.
        if (!_drawerManager.closeDrawers()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isOnTheStack = false;
        facebookHelper.onDestroy();

        // Sends the queued Mixpanel events before the activity goes away.
        MixpanelAPI.getInstance(getApplicationContext(), getString(R.string.mixpanel_token)).flush();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        facebookHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        googlePlusHelper.onActivityResult(requestCode, resultCode, data);
        facebookHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = false;
        // When the activity is finishing or its fragment manager is destroyed, no menu is inflated
        // and false is returned, so no menu is shown.
        if (!isFinishing() && !getSupportFragmentManager().isDestroyed()) {
            _menu = menu;

            getMenuInflater().inflate(R.menu.main_menu, menu);
            SearchManager searchManager = (SearchManager) getSystemService(
                    Context.SEARCH_SERVICE);
            MenuItem item = menu.findItem(R.id.search);

            // The search fragment is looked up by tag, so later menu rebuilds reuse the one added
            // below instead of adding another.
            SearchableFragment search = Util.huskFragment(SearchableFragment.class,
                    getSupportFragmentManager().findFragmentByTag(SearchableFragment.TAG));
            if (search == null) {
                search = new SearchableFragment();
                // commitAllowingStateLoss lets the add go through even when the menu is built
                // after the state has been saved.
                getSupportFragmentManager().beginTransaction().add(search, SearchableFragment.TAG).commitAllowingStateLoss();
            }

            search.setupSearchView(menu, item, false);
            ret = true;
        }
        return ret;
    }

    public void showFavouritesActivity() {
        startActivity(new Intent(this, FavouritesActivity.class));
    }

    /**
     * Passes on the Google Plus helper's client.
     */
    public GoogleApiClient getGoogleApiClient() {
        return googlePlusHelper.getGoogleApiClient();
    }

    /**
     * This function checks whether we should show rating dialog and do some preference updates
     */
    private boolean handleAppRating() {
        int launches = SharedPreferencesManager.getLaunchesCount(this);
        boolean showRate = SharedPreferencesManager.getShowRate(this);
        int launchesBreak = SharedPreferencesManager.getLaunchesBreak(this);
        boolean isRateShown = false;
        if (launches >= Constants.LAUNCHES_TO_RATE && launchesBreak >= Constants.BREAK_BETWEEN_LAUNCHES && showRate) {
            showRateDialog();
            SharedPreferencesManager.resetLaunchesBreak(this);
            isRateShown = true;
        }

        SharedPreferencesManager.incrementLaunchesBreak(this);
        SharedPreferencesManager.incrementLaunchesCount(this);

        return isRateShown;
    }

    /**
     * Show app rating dialog
     */
    private void showRateDialog() {
        RateDialogFragment.show(this);
    }

    /**
     * Inform user that his FB account doesn't have email
     * assigned to it and forward him to edit profile activity
     */
    public void noFbEmailError() {
        // The toast is shown with the application context, then the profile editor opens in
        // no-FB-email mode.
        Intent noFbEmailEditProfileIntent = new Intent(this.getApplicationContext(), EditProfileActivity.class);
        noFbEmailEditProfileIntent.putExtra(EditProfileActivity.EDITOR_TYPE_EXTRAS, EditProfileActivity.EDITOR_TYPE_NO_FB_EMAIL);
        Toast.makeText(this.getApplicationContext(), this.getString(R.string.sign_in_fb_email_fail), Toast.LENGTH_LONG).show();
        startActivity(noFbEmailEditProfileIntent);
    }

}
