/*
 * Wires MainActivity's drawer list to a DrawerAdapter and routes each item click to its screen or
 * action, logging the click to StatsManager. Between onStart and onStop it is registered on the
 * global event bus, so login and user-update events refresh the drawer rows. open and closeDrawers
 * drive the start-edge drawer, and closeDrawers reports whether it was open.
 */
package pl.brilevio.brilevio.bar;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.activity.BrandsActivity;
import pl.brilevio.brilevio.activity.CitiesListActivity;
import pl.brilevio.brilevio.activity.MainActivity;
import pl.brilevio.brilevio.activity.ProgramsListActivity;
import pl.brilevio.brilevio.activity.SearchActivity;
import pl.brilevio.brilevio.activity.SettingsActivity;
import pl.brilevio.brilevio.activity.SignInActivity;
import pl.brilevio.brilevio.activity.UserProfileActivity;
import pl.brilevio.brilevio.bus.GlobalEventBus;
import pl.brilevio.brilevio.bus.event.EventUserLogin;
import pl.brilevio.brilevio.bus.event.EventUserUpdated;
import pl.brilevio.brilevio.dialog.RateDialogFragment;
import pl.brilevio.brilevio.stats.StatsManager;
import pl.brilevio.brilevio.util.SignInHelper;
import pl.brilevio.brilevio.util.Util;

public class NavigationDrawerManager implements AdapterView.OnItemClickListener {

	private MainActivity _activity;
	private DrawerLayout _drawerLayout;
	private DrawerAdapter _adapter;

	/**
	 * Must run after the activity's layout containing drawer_layout and left_drawer is set, since
	 * both lookups are cast and used directly.
	 */
	public NavigationDrawerManager(MainActivity activity) {
		_activity = activity;
		_adapter = new DrawerAdapter(_activity);
		_drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		ListView drawerList = (ListView) activity.findViewById(R.id.left_drawer);
		drawerList.setAdapter(_adapter);
		drawerList.setOnItemClickListener(this);
	}

	/**
	 * Login and user-update events only refresh the drawer between onStart and onStop. Both calls
	 * must stay paired with the activity lifecycle. Events missed while stopped (the sign-in screen
	 * posts them) are caught up by a refresh on start.
	 */
	public void onStart() {
		GlobalEventBus.get().register(this);
		refreshDrawer();
	}

	public void onStop() {
		GlobalEventBus.get().unregister(this);
	}

	/**
	 * Both handlers just re-bind every row, so the sign-in row picks up the new name and avatar.
	 */
	public void onEvent(EventUserLogin event) {
		refreshDrawer();
	}

	public void onEvent(EventUserUpdated event) {
		refreshDrawer();
	}

	public void refreshDrawer() {
		if (_adapter != null) _adapter.notifyDataSetChanged();
	}

	public void open() {
		_drawerLayout.openDrawer(Gravity.START);
	}

	/**
	 * true means the start drawer was open and a close was requested; false means there was
	 * nothing to close.
	 */
	public boolean closeDrawers() {
		if (_drawerLayout.isDrawerOpen(Gravity.START)) {
			_drawerLayout.closeDrawers();
			return true;
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		final DrawerAdapter.Item item = _adapter.get(position);

		// Matches on the label resource id; an item whose label has no case here only closes the
		// drawer.
		switch (item.getId()) {

		case R.string.drawer_programs:
			// Programs need sign-in; signed-out users get a toast and a separate stat instead of
			// the screen.
			if (!SignInHelper.isSignedIn(_activity)) {
				Toast.makeText(_activity, _activity.getString(R.string.sign_in_required), Toast.LENGTH_SHORT).show();
				StatsManager.getInstance().click("side_bar", "coupons_programs_not_logged_in");
				// Drawer stays open so the user can sign in from it
				return;
			}
			_activity.startActivity(new Intent(_activity.getApplicationContext(), ProgramsListActivity.class));
			StatsManager.getInstance().click("side_bar", "coupons_programs");
			break;

		case R.string.favorites:
			_activity.showFavouritesActivity();
			StatsManager.getInstance().click("side_bar", "favorites_qpons");
			break;

		case R.string.settings:
			_activity.startActivity(new Intent(_activity, SettingsActivity.class));
			StatsManager.getInstance().click("side_bar", "settings");
			break;

		case R.string.drawer_change_location:
			Intent citiesIntent = new Intent(_activity.getApplicationContext(), CitiesListActivity.class);
			citiesIntent.putExtra("back_button", false);
			_activity.startActivity(citiesIntent);
			StatsManager.getInstance().click("side_bar", "change_location");
			break;

		case R.string.drawer_advanced_search:
			_activity.startActivity(new Intent(_activity, SearchActivity.class));
			StatsManager.getInstance().click("side_bar", "advanced_search");
			break;

		case R.string.drawer_favourite_brands:
			_activity.startActivity(new Intent(_activity, BrandsActivity.class));
			StatsManager.getInstance().click("side_bar", "favorites_brands");
			break;

		case R.string.drawer_sign_in:

			// Profile editing needs network. Offline, it logs a distinct stat and shows a toast
			// without opening the screen.
			if (SignInHelper.isSignedIn(_activity)) {
				if (Util.isOnline(_activity.getApplicationContext())) {
					_activity.startActivity(new Intent(_activity.getApplicationContext(), UserProfileActivity.class));
					StatsManager.getInstance().click("side_bar", "edit_profile");
				} else {
					StatsManager.getInstance().click("side_bar", "edit_profile_no_internet");
					Toast.makeText(_activity.getApplicationContext(), _activity.getString(R.string.sign_in_network_fail), Toast.LENGTH_LONG).show();
				}
			} else {
				Intent signInIntent = new Intent(_activity.getApplicationContext(), SignInActivity.class);
				// MainActivity receives the sign-in result under REQUEST_SIGN_IN.
				_activity.startActivityForResult(signInIntent, MainActivity.REQUEST_SIGN_IN);
				StatsManager.getInstance().click("side_bar", "sign_in");
			}
			break;

		case R.string.rate_us:
			// The stat is recorded before the rating flow starts.
			StatsManager.getInstance().click("side_bar", "rate_us");
			RateDialogFragment.rateApp(_activity);
			break;

		}
		// Every path except the signed-out programs return reaches this, so the drawer closes
		// after any other click.
		closeDrawers();
	}
}
