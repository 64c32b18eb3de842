/*
 * Shows the current user's profile from UserManager: name, email, gender and avatar. An action-bar
 * item opens EditProfileActivity. The fields are filled in onResume rather than onCreate, so edits
 * made there appear when the user comes back.
 */
package pl.brilevio.brilevio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.model.Profile;
import pl.brilevio.brilevio.user.UserManager;
import pl.brilevio.brilevio.util.Util;

public class UserProfileActivity extends BaseActivity {

	Profile profile;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_profile);
		ToolbarHelper.initToolbar(this);

	}

	@Override
	protected void onResume(){

		// Read again on every resume; assumes getUser() returns a user that has a profile.
		profile = UserManager.getInstance().getUser().getProfile();

		((TextView)findViewById(R.id.user_name)).setText(profile.getName());
		((TextView)findViewById(R.id.user_email)).setText(profile.getEmail());
		// Null or empty gender hides both the value and its label; any other shows them again. An
		// exact match with the male string shows male. A value that contains the female string
		// shows female. Any other text shows the default gender text.
		if(profile.getGender() != null && !profile.getGender().isEmpty()) {
			findViewById(R.id.user_gender).setVisibility(View.VISIBLE);
			findViewById(R.id.user_gender_label).setVisibility(View.VISIBLE);
			if (profile.getGender().contentEquals(getString(R.string.male))) {
				((TextView) findViewById(R.id.user_gender)).setText(getString(R.string.male));
			} else if (profile.getGender().contains(getString(R.string.female))) {
				((TextView) findViewById(R.id.user_gender)).setText(getString(R.string.female));
			} else {
				((TextView) findViewById(R.id.user_gender)).setText(getString(R.string.edit_profile_default_gender_vale));
			}
		} else {
			findViewById(R.id.user_gender).setVisibility(View.GONE);
			findViewById(R.id.user_gender_label).setVisibility(View.GONE);

		}


		ImageView userIconIV = (ImageView)findViewById(R.id.user_icon);

		// Loads asynchronously; the sign-in icon shows while loading and when loading fails.
		Picasso.with(getApplicationContext())
				.load(profile.getAvatar())
				.placeholder(R.drawable.ic_sign_in)
				.error(R.drawable.ic_sign_in)
				.into(userIconIV);

		Util.setRoundIconInImageView(userIconIV);

		super.onResume();

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.user_activity_action_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The edit item opens the editing screen and consumes the event; every other item is
		// passed to the base class.
		if (id == R.id.user_profile_action_edit) {
			startActivity(new Intent(this, EditProfileActivity.class));
			return true;

		}

		return super.onOptionsItemSelected(item);
	}
}
