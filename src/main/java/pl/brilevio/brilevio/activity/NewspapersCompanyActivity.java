/*
 * Shows the newspaper list of one company, whose id comes in the intent extras, with an optional
 * header image. A missing id closes the screen with a toast; otherwise it records a stats event
 * and puts a DownloadNewspapersListFragment for that company in the list container.
 */
package pl.brilevio.brilevio.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.fragment.newspapers.DownloadNewspapersListFragment;
import pl.brilevio.brilevio.stats.StatsManager;
import pl.brilevio.brilevio.stats.StatsType;

public class NewspapersCompanyActivity extends BaseActivity {
    public static final String EXTRA_NEWSPAPERS = "newspapers";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_IMAGE = "company_image";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // -1 stands for both missing extras and a missing id, so a passed id of -1 is also treated
        // as absent.
        int companyId = extras == null ? -1 : extras.getInt(EXTRA_ID, -1);

        if (companyId == -1) {
            Toast.makeText(this, getString(R.string.no_such_company), Toast.LENGTH_LONG).show();
            Crashlytics.log("Error no companyId passed " + extras);
            finish();
            return;
        }

        // Set content view
        setContentView(R.layout.activity_qpons_list);
        ToolbarHelper.initToolbar(this);
        ImageView imageView = (ImageView) findViewById(R.id.folder_image);
        String imageUrl = extras.getString(EXTRA_IMAGE);
        // With no image address the header image is hidden rather than left empty.
        if (imageUrl == null) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            Picasso.with(getApplicationContext()).load(imageUrl).into(imageView);
        }
        StatsManager.getInstance().add(StatsType.SHOW_NEWSPAPERS_FOLDER, companyId);

        // The fragment is created only on a fresh start; after recreation the fragment manager
        // restores it.
        if (savedInstanceState == null) {
            DownloadNewspapersListFragment fragment = DownloadNewspapersListFragment.createInstance(false, companyId);
            getSupportFragmentManager().beginTransaction().replace(R.id.list_container, fragment).commit();
        }
    }
}
