/*
 * Shows a grid of brands the user can mark as favourites. BrandsAsyncTask loads the list and calls
 * back onBrandsLoaded, which stores it and fills the adapter. Each tap flips the brand's liked
 * flag both on the server through BrandsLikeAsyncTask and locally, then refreshes the grid.
 * Choosing Done records in shared preferences that brands were chosen and closes the screen.
 */
package pl.brilevio.brilevio.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.List;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.adapter.BrandsAdapter;
import pl.brilevio.brilevio.async.BrandsAsyncTask;
import pl.brilevio.brilevio.async.BrandsLikeAsyncTask;
import pl.brilevio.brilevio.fragment.DialogBuilder;
import pl.brilevio.brilevio.model.Brand;
import pl.brilevio.brilevio.util.SharedPreferencesManager;

public class BrandsActivity extends BaseActivity implements BrandsAsyncTask.BrandsListener, AdapterView.OnItemClickListener {

    public static final String EXTRA_FIRST_LAUNCH = "first_launch";

    /**
     * True when started with EXTRA_FIRST_LAUNCH set; it hides the up button and shows a
     * non-cancelable info dialog.
     */
    private boolean firstLaunch;
    private BrandsAdapter brandsAdapter;
    /**
     * Null until onBrandsLoaded runs; onItemClick indexes into it by grid position, which matches
     * because the adapter gets the same list.
     */
    private List<Brand> brands;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brands);
        ToolbarHelper.initToolbar(this);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(R.string.favorites_brands);
        getSupportActionBar().setLogo(R.drawable.ic_action_grade);

        if (getIntent().getExtras() != null) {
            firstLaunch = getIntent().getExtras().getBoolean(
                    EXTRA_FIRST_LAUNCH, false);
        }

        if (firstLaunch) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
        }

        GridView brandsGrid = (GridView) findViewById(R.id.brands_grid);
        brandsAdapter = new BrandsAdapter(this);
        brandsGrid.setAdapter(brandsAdapter);
        brandsGrid.setOnItemClickListener(this);
        brandsGrid.setEmptyView(findViewById(R.id.brands_grid_empty_view));
        new BrandsAsyncTask(this).execute();

        if (firstLaunch) {
            showBrandsInfoDialog();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.brands_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Done returns true; other items, including home, go to BaseActivity.
        boolean goodResult = true;
        int id = item.getItemId();

        if (id == R.id.action_done) {
            SharedPreferencesManager.setBrandsChoosed(
                    getApplicationContext(), true);
            finish();
        } else {
            goodResult = super.onOptionsItemSelected(item);
        }

        return goodResult;
    }

    @Override
    public void onBrandsLoaded(List<Brand> brands) {
        this.brands = brands;
        brandsAdapter.setBrands(brands);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Brand brand = brands.get(position);
        // The request is sent before the local flag changes and its outcome isn't awaited, so the
        // grid shows the new state at once. Example: a brand with liked=true sends false and is
        // redrawn as not liked.
        boolean liked = brand.getLiked();
        new BrandsLikeAsyncTask(
                brand.getId(), !liked).execute();
        brands.get(position).setLiked(!liked);
        brandsAdapter.notifyDataSetChanged();
    }

    /**
     * Skips the splash check from BaseActivity.onCreate for this screen.
     */
    @Override
    protected boolean isSplashScreenShouldDisplay() {
        return false;
    }

    private void showBrandsInfoDialog() {
        DialogBuilder.create(this).setButtonPositive(R.string.ok)
                .setMessage(R.string.brands_dialog_text)
                .setTitle(R.string.brands_dialog_title).setCancelable(false)
                .show();
    }
}
