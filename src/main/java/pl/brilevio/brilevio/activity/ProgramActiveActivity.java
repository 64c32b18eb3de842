/*
 * Shows the qpons of one partner program passed as a serialized Program extra. The program's logo
 * fills the header, and a LazyLoadQponsFragment backed by PartnerProvider, set up with the
 * program's partner id, fills the list container. Without a program the activity just finishes.
 */
package pl.brilevio.brilevio.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.datasource.qpons.PartnerProvider;
import pl.brilevio.brilevio.fragment.qpons.LazyLoadQponsFragment;
import pl.brilevio.brilevio.model.Program;

public class ProgramActiveActivity extends BaseActivity {

	public static final String EXTRA_PROGRAM = "program";
	private Program _program;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_program = (Program) getIntent().getSerializableExtra(EXTRA_PROGRAM);

		// Finishes before any layout is set, with no message to the user.
		if (_program == null) {
			finish();
			return;
		}

		// Set content view
		setContentView(R.layout.activity_qpons_list);
		ToolbarHelper.initToolbar(this);
		ImageView imageView = (ImageView) findViewById(R.id.folder_image);
		imageView.setVisibility(View.VISIBLE);
		Picasso.with(getApplicationContext()).load(_program.getLogo()).into(imageView);

		// The fragment is added only on a fresh start; after recreation the fragment manager
		// restores it.
		if (savedInstanceState == null) {
			PartnerProvider.Config config = new PartnerProvider.Config();
			config.partnerId = _program.getPartnerId();
			// The config carries the partner id to the provider class the fragment uses to load
			// its qpons.
			LazyLoadQponsFragment fragment = LazyLoadQponsFragment.createInstance(PartnerProvider.class, true, true, config);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.list_container, fragment);
			ft.commit();
		}
	}

}
