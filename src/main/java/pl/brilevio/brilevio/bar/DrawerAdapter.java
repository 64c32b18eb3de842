/*
 * Supplies the navigation drawer rows from a fixed static array of items, each pairing a label
 * string, an icon and a row layout. Its overrides inflate a row from the item's layout and create
 * a holder whose type is chosen from that same layout. The holder finds its views in inflateHolder
 * and fills them in set. setHolder re-binds a recycled row only when the holder's tag equals the
 * item's layout, and otherwise builds a fresh view. The sign-in row shows the signed-in user's
 * name, avatar and a logout button. The location row shows the current address or the active city.
 */
package pl.brilevio.brilevio.bar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartario.core.base.BaseAdapter;
import com.squareup.picasso.Picasso;

import pl.brilevio.brilevio.BrilevioApplication;
import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.activity.MainActivity;
import pl.brilevio.brilevio.location.MyLocationManager;
import pl.brilevio.brilevio.model.Profile;
import pl.brilevio.brilevio.user.UserManager;
import pl.brilevio.brilevio.util.SignInHelper;
import pl.brilevio.brilevio.util.Util;

public class DrawerAdapter extends BaseAdapter {

	/**
	 * The label resource id doubles as the item's identity: getId returns it and the click handler
	 * switches on it, so labels must be unique across _items.
	 */
	public static class Item {
		public final int label, image, layout;

		public Item(int label, int image, int layout) {
			this.label = label;
			this.image = image;
			this.layout = layout;
		}

		public int getId() {
			return label;
		}
	}

	/**
	 * Array order is drawer order, and positions index straight into it. The two rows with image 0
	 * are the sign-in row, whose icon HolderSignIn sets when signed in, and the rate row, whose
	 * holder binds nothing.
	 */
	private static Item[] _items = {

			new Item(R.string.drawer_sign_in, 0, R.layout.drawer_list_item_user),

			new Item(R.string.drawer_change_location, R.drawable.ic_action_gps, R.layout.drawer_list_item_location),

			new Item(R.string.drawer_advanced_search, R.drawable.ic_action_action_search, R.layout.drawer_list_item),

			new Item(R.string.drawer_favourite_brands, R.drawable.ic_action_grade, R.layout.drawer_list_item),

			new Item(R.string.favorites, R.drawable.ic_action_heart_white, R.layout.drawer_list_item),

			new Item(R.string.drawer_programs, R.drawable.ic_action_affiliate_program, R.layout.drawer_list_item),

			new Item(R.string.settings, R.drawable.ic_action_navigation_more_white, R.layout.drawer_list_item),

			new Item(R.string.rate_us, 0, R.layout.drawer_list_item_rate)

	};

	private LayoutInflater _inflater;
	private MainActivity activity;

	public DrawerAdapter(MainActivity activity) {
		this.activity = activity;
		_inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return _items.length;
	}

	@Override
	public Object getItem(int position) {
		return _items[position];
	}

	/**
	 * Typed form of getItem, so the click handler can read Item fields without a cast.
	 */
	public Item get(int position) {
		return _items[position];
	}

	@Override
	public View getInflatedRow(int position, ViewGroup parent) {
		// attachToRoot is false because the list attaches the row itself; parent only supplies
		// layout params.
		return _inflater.inflate(_items[position].layout, parent, false);
	}

	@Override
	public Object getNewHolder(int position) {
		// The holder is picked by layout, not position, so reordering _items keeps each row paired
		// with the right holder. For example, position 1 uses drawer_list_item_location and gets
		// HolderChangeLocation, while position 2 uses drawer_list_item and gets HolderNormal.
		return _items[position].layout == R.layout.drawer_list_item_user ? new HolderSignIn()
				: _items[position].layout == R.layout.drawer_list_item_location ? new HolderChangeLocation() : _items[position].layout == R.layout.drawer_list_item_rate ? new HolderRateUs() : new HolderNormal();
	}

	/**
	 * inflateHolder looks up views once per inflated row, and set binds data on each display.
	 * getTag returns the layout the holder was built for, which setHolder compares against the
	 * item.
	 */
	private interface Holder {
		void inflateHolder(View view, int position);

		void set(int position);

		int getTag();
	}

	/**
	 * The rate row's layout is static, so there is nothing to look up or bind.
	 */
	private static class HolderRateUs implements Holder {

		@Override
		public void inflateHolder(View view, int position) {

		}

		@Override
		public void set(int position) {

		}

		@Override
		public int getTag() {
			return R.layout.drawer_list_item_rate;
		}

	}

	private static class HolderChangeLocation extends HolderNormal implements Holder {
		TextView textViewLabelLocation;

		public HolderChangeLocation() {
			super();
			// The tag must equal the item's layout, or setHolder would never reuse rows built with
			// this holder.
			layout = R.layout.drawer_list_item_location;
		}

		@Override
		public void inflateHolder(View view, int position) {
			super.inflateHolder(view, position);
			textViewLabelLocation = (TextView) view.findViewById(R.id.drawer_label_location);
		}

		@Override
		public void set(int position) {
			super.set(position);

			// With geolocation on and GPS enabled, a loading placeholder is shown until
			// Util.loadAddressName writes the address into the view. Otherwise the active city
			// name is shown at once.
			if (MyLocationManager.getInstance().isGeoLocation() && MyLocationManager.getInstance().isGpsEnabled()) {
				textViewLabelLocation.setText(BrilevioApplication.getInstance().getString(R.string.loading_address));
				Util.loadAddressName(textViewLabelLocation);
			} else {
				textViewLabelLocation.setText(MyLocationManager.getInstance().getActiveCityName());
			}
		}

	}

	/**
	 * Non-static so it can reach activity and call DrawerAdapter.this.notifyDataSetChanged.
	 */
	private class HolderSignIn extends HolderNormal implements Holder, View.OnClickListener {

		View logoutButton;

		public HolderSignIn() {
			super();
			layout = R.layout.drawer_list_item_user;
		}

		@Override
		public void inflateHolder(View view, int position) {
			super.inflateHolder(view, position);

			logoutButton = view.findViewById(R.id.logout_button);
		}

		@Override
		public void set(int position) {
			super.set(position);
			// When signed out, the row keeps the label and icon written by super.set, and the
			// logout button is hidden.
			if (SignInHelper.isSignedIn(activity)) {
				// setOnClickListener replaces any earlier listener, so rebinding the row does not
				// stack handlers.
				logoutButton.setOnClickListener(this);
				logoutButton.setVisibility(View.VISIBLE);
				setLogged();
			} else {
				logoutButton.setVisibility(View.GONE);

			}

		}

		@Override
		public void onClick(View v) {
			// Logout only runs online; offline shows a toast and the user stays signed in.
			if (Util.isOnline(activity.getApplicationContext())) {
				SignInHelper.logout(activity);
				// Rebinding sends the sign-in row back through set, which now takes the signed-out
				// branch.
				DrawerAdapter.this.notifyDataSetChanged();
			} else {
				Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.sign_in_network_fail), Toast.LENGTH_LONG).show();
			}

		}

		/**
		 * Overwrites what super.set wrote. Email sign-in shows the name with the default icon,
		 * while Facebook or Google sign-in shows the name and loads the avatar via Picasso, using
		 * the default icon as placeholder and on error. With no user object, no branch runs and
		 * the defaults stay.
		 */
		private void setLogged() {
			if (SignInHelper.isSignedInByEmail() && UserManager.getInstance().getUser() != null) {
				String name = UserManager.getInstance().getUser().getProfile().getName();
				textViewLabel.setText(name);
				imageViewIcon.setImageResource(R.drawable.ic_sign_in);
			} else if (SignInHelper.isSignedInByFacebook() && UserManager.getInstance().getUser() != null) {
				Profile account = UserManager.getInstance().getUser().getProfile();
				textViewLabel.setText(account.getName());
				Picasso.with(BrilevioApplication.getInstance()).load(account.getAvatar()).placeholder(R.drawable.ic_sign_in).error(R.drawable.ic_sign_in).into(imageViewIcon);
			} else if (SignInHelper.isSignedInByGoogle(activity) && UserManager.getInstance().getUser() != null) {
				Profile account = UserManager.getInstance().getUser().getProfile();
				textViewLabel.setText(account.getName());
				Picasso.with(BrilevioApplication.getInstance()).load(account.getAvatar()).placeholder(R.drawable.ic_sign_in).error(R.drawable.ic_sign_in).into(imageViewIcon);
			}
			// Runs even when no branch matched, so the default icon is rounded too.
			Util.setRoundIconInImageView(imageViewIcon);
		}
	}

	/**
	 * Base holder for plain rows; subclasses reuse its icon and label lookup and binding, and
	 * overwrite layout in their constructors so getTag reports their own layout.
	 */
	private static class HolderNormal implements Holder {

		ImageView imageViewIcon;
		TextView textViewLabel;
		int layout = R.layout.drawer_list_item;

		@Override
		public void inflateHolder(View view, int position) {

			imageViewIcon = (ImageView) view.findViewById(R.id.drawer_icon);
			textViewLabel = (TextView) view.findViewById(R.id.drawer_label);

		}

		@Override
		public void set(int position) {
			imageViewIcon.setImageResource(_items[position].image);
			textViewLabel.setText(_items[position].label);
		}

		@Override
		public int getTag() {
			return layout;
		}

	}

	@Override
	public void inflateHolder(Object yourHolder, View view, int position) {
		Holder holder = (Holder) yourHolder;
		holder.inflateHolder(view, position);
	}

	@Override
	public View setHolder(Object yourHolder, View view, ViewGroup parent, int position) {
		Holder holder = (Holder) yourHolder;
		// For example, if a recycled location row reaches the sign-in position, its tag
		// drawer_list_item_location differs from drawer_list_item_user. getView(position, null,
		// null) then builds a fresh row instead of binding views that do not exist in it.
		if (_items[position].layout != holder.getTag()) {
			view = getView(position, null, null);
		} else {
			holder.set(position);
		}
		return view;
	}
}
