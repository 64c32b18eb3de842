/*
 * Shows the coupons of one folder passed as a serializable extra, optionally narrowed by a
 * category id. checkIntent reads both extras into fields; when no folder is present it logs the
 * error, shows a toast, calls LoadingActivity.checkForMainScreen and finishes. Otherwise
 * createFolderView puts a LazyLoadQponsFragment backed by FolderProvider into list_container and
 * sets the toolbar to the folder's logo or title. onNewIntent repeats this for a new folder in the
 * same activity.
 */
package pl.brilevio.brilevio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.activity.link.LoadingActivity;
import pl.brilevio.brilevio.datasource.qpons.FolderProvider;
import pl.brilevio.brilevio.fragment.LocationFragment;
import pl.brilevio.brilevio.fragment.qpons.LazyLoadQponsFragment;
import pl.brilevio.brilevio.fragment.toolbar.FavoritesIconFragment;
import pl.brilevio.brilevio.model.Folder;
import pl.brilevio.brilevio.stats.StatsManager;
import pl.brilevio.brilevio.stats.StatsType;

public class FolderActivity extends BaseActivity {

    public static final String EXTRA_FOLDER = "folder";
    public static final String EXTRA_CATEGORY_ID = "category_id";

    private Folder folder;
    /**
     * -1 means no category; it is also the value when the extra is missing.
     */
    private int categoryId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // checkIntent already fills folder and categoryId; true means the activity is finishing
        // and no layout is set.
        if (!checkIntent(getIntent())){
            setContentView(R.layout.activity_qpons_list);
            ToolbarHelper.initToolbar(this);
            folder = (Folder) getIntent().getSerializableExtra(EXTRA_FOLDER);
            categoryId = getIntent().getIntExtra(EXTRA_CATEGORY_ID, -1);
            createFolderView();
            // After a rebuild the fragment manager restores these tagged fragments, so they are
            // only added on first creation.
            if (null == savedInstanceState) {
                getSupportFragmentManager().beginTransaction()
                        .add(new FavoritesIconFragment(), FavoritesIconFragment.TAG)
                        .add(new LocationFragment(), LocationFragment.TAG)
                        .commit();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!checkIntent(intent))
            createFolderView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A SHOW_FOLDER stat is recorded with the folder on every resume.
        if (folder != null)
            StatsManager.getInstance().add(StatsType.SHOW_FOLDER, folder);
    }

    private void createFolderView() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (folder == null) {
            finish();
        } else {
            addQponsListFragment(folder, categoryId);
            // Folders other than special events show their logo instead of a title. When there is
            // no logo, the title stays as set by the toolbar; an earlier folder's logo is hidden.
            findViewById(R.id.folder_image).setVisibility(View.GONE);
            // Reset before each folder is shown so a title hidden for an earlier folder's logo
            // comes back.
            actionBar.setDisplayShowTitleEnabled(true);
            if (Folder.FolderType.getType(folder.getType()) != Folder.FolderType.SPECIAL_EVENT) {
                if (folder != null && folder.getLogo() != null) {
                    actionBar.setDisplayShowTitleEnabled(false);
                    ImageView imageView = (ImageView) findViewById(R.id.folder_image);
                    imageView.setVisibility(View.VISIBLE);
                    Picasso.with(getApplicationContext())
                            .load(folder.getLogo())
                            .into(imageView);

                }
            } else {
                actionBar.setTitle(folder.getTitle());
                actionBar.setDisplayShowTitleEnabled(true);
            }

        }
    }

    private void addQponsListFragment(Folder folder, int categoryId) {
        // Item company logos are shown unless the folder itself is of type COMPANY.
        boolean showCompanyLogo = folder == null || Folder.FolderType.getType(folder.getType()) != Folder.FolderType.COMPANY;
        // The config carries the folder id and the category id, -1 included, to FolderProvider.
        FolderProvider.Config config = new FolderProvider.Config();
        config.folderId = folder.getId();
        config.categoryId = categoryId;
        LazyLoadQponsFragment fragment = LazyLoadQponsFragment.createInstance(FolderProvider.class, true, showCompanyLogo, config);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Replace, not add, so a new intent swaps the list instead of stacking a second one.
        ft.replace(R.id.list_container, fragment);
        ft.commit();
    }

    /**
     * Returns true when the activity is closing because the intent has no folder.
     */
    private boolean checkIntent(Intent intent){
        boolean result = false;
        // The fields are overwritten even on failure, so folder is null afterwards.
        folder = (Folder) intent.getSerializableExtra(EXTRA_FOLDER);
        categoryId = intent.getIntExtra(EXTRA_CATEGORY_ID, -1);
        if (null == folder){
            result = true;
            Crashlytics.logException(new Exception("No such folder"));
            Log.e(FolderActivity.class.getSimpleName(), "Folder is null so we show no such folder");
            Toast.makeText(this, getString(R.string.no_such_folder), Toast.LENGTH_LONG).show();
            LoadingActivity.checkForMainScreen();
            finish();
        }
        return result;
    }
}
