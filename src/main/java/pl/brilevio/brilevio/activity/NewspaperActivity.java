/*
 * Shows a newspaper passed in the launching intent as a swipeable pager of page images, with
 * previous/next buttons, a page counter, and menu actions to save the current page, share a text
 * message and toggle the company's subscription. checkIntent must run first because it fills the
 * newspaper field that initView, the pager adapter and the image callbacks all read. The adapter
 * builds each page as a FrameLayout holding a hidden PhotoView over a loading view and loads the
 * image with Picasso. It reports the primary page back through setPhotoView, so saving and
 * onResume act on the page being shown, while ImageCallback swaps in the photo on success and
 * retries failed loads.
 */
package pl.brilevio.brilevio.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.activity.link.LoadingActivity;
import pl.brilevio.brilevio.async.NewspapersSubscribeAsyncTask;
import pl.brilevio.brilevio.fragment.NoInternetFragment;
import pl.brilevio.brilevio.model.Newspaper;
import pl.brilevio.brilevio.stats.StatsManager;
import pl.brilevio.brilevio.stats.StatsType;
import pl.brilevio.brilevio.util.ImagesSd;
import pl.brilevio.brilevio.util.Util;

import uk.co.senab.photoview.HackyViewPager;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class NewspaperActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = NewspaperActivity.class.getSimpleName();
    public static final String EXTRA_NEWSPAPER = "newspaper";
    private static final String PHOTO_VIEW_TAG = "photoView";

    /**
     * Set by checkIntent from the intent extra; it is null only when no newspaper was passed, and
     * then the activity is already finishing, so later code uses it without checks.
     */
    private Newspaper newspaper;
    private HackyViewPager viewPager;
    private TextView currentPage;
    /**
     * Photo view and pager index of the page the adapter last made primary; saveNewspaperFile and
     * onResume read them, and they start as null and 0.
     */
    private PhotoView currentPhotoView;
    private int photoViewPosition;
    /**
     * Local copy of the company's subscribed flag, read when the menu is built and flipped by the
     * subscribe menu action.
     */
    private boolean status;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // checkIntent returns true when no newspaper was passed and finish() has been called, so
        // setup must stop here before any view is looked up.
        if (checkIntent(getIntent()))
            return;
        setContentView(R.layout.activity_newspaper);
        ToolbarHelper.initToolbar(this);
        viewPager = (HackyViewPager) findViewById(R.id.view_pager);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Pager positions start at 0 while the counter starts at 1, so position 2 shows
                // "3".
                currentPage.setText("" + (position + 1));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        currentPage = (TextView) findViewById(R.id.newspaper_pages_current);
        findViewById(R.id.newspaper_previous_page).setOnClickListener(this);
        findViewById(R.id.newspaper_next_page).setOnClickListener(this);

        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores it, and adding it again would give a second copy.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(new NoInternetFragment(), NoInternetFragment.TAG).commit();

        // initView writes to currentPage, so the counter lookup above must stay before this call.
        initView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The activity is reused for a new intent: the newspaper is replaced and initView rebuilds
        // the title, the counter and the adapter, while the listeners set in onCreate stay in
        // place.
        if (checkIntent(intent))
            return;
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (newspaper != null) {
            StatsManager.getInstance().add(StatsType.SHOW_SINGLE_NEWSPAPER, newspaper);
            // Asks ImagesSd to remove the image named after the current page's address;
            // photoViewPosition must be a valid index into the page list.
            ImagesSd.removeImage(getApplicationContext(), ImagesSd.getImageName(newspaper.getPages().get(photoViewPosition)), -1);
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.newspaper_previous_page) {
            // Going back is skipped on the first page, so the index never drops below 0.
            if (viewPager.getCurrentItem() > 0)
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
        } else if (v.getId() == R.id.newspaper_next_page) {
            if (viewPager.getCurrentItem() < newspaper.getPages().size())
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.newspaper_activity_menu, menu);
        MenuItem item = menu.findItem(R.id.action_newspaper_push_agreement);
        // The icon mirrors the status field, which initView copies from the company.
        setSubscribeActionIcon(status, item);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_newspaper_save:
                StatsManager.getInstance().click(STATS_CURRENT_ACTIVITY, "save_newspaper");
                saveNewspaperFile();
                break;
            case R.id.action_newspaper_share:
                StatsManager.getInstance().click(STATS_CURRENT_ACTIVITY, "share_newspaper");
                shareNewspaper();
                break;
            case R.id.action_newspaper_push_agreement:
                // setSubscribeStatus returns the new value, so the icon switches at once without
                // waiting for the background subscribe task.
                setSubscribeActionIcon(setSubscribeStatus(!status), item);
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    /**
     * Called by the pager adapter whenever a page becomes primary, keeping save and onResume
     * pointed at the visible page.
     */
    public void setPhotoView(PhotoView photoView, int position) {
        currentPhotoView = photoView;
        photoViewPosition = position;
    }

    private void initView() {
        TextView pagesLimit = (TextView) findViewById(R.id.newspaper_pages_limit);
        currentPage.setText("1");
        // The counter resets to "1" because the pager is set back to the first page at the end of
        // this method.
        pagesLimit.setText("" + newspaper.getPages().size());

        getSupportActionBar().setLogo(null);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(Util.getNewspaperTitle(getString(R.string.newspaper_action_bar_title),
                newspaper.getStartDate(), newspaper.getEndDate()));

        StatsManager.getInstance().add(StatsType.SHOW_NEWSPAPER, newspaper);

        status = newspaper.getCompany().isSubscribed();
        supportInvalidateOptionsMenu();
        // A fresh adapter each time, so the pages of a newspaper delivered through onNewIntent
        // replace the old ones.
        viewPager.setAdapter(new NewspapersPagerAdapter());
        viewPager.setOffscreenPageLimit(0);
        viewPager.setCurrentItem(0);
    }

    private void saveNewspaperFile() {
        // Does nothing until the adapter has reported a primary page.
        if (currentPhotoView != null) {
            try {
                // Any exception from the conversion or the save is caught and shown as the failure
                // toast instead of crashing the screen.
                Bitmap bm = Util.drawableToBitmap(currentPhotoView.getDrawable());
                ImagesSd.saveImage(getApplicationContext(), bm, ImagesSd.getImageName(newspaper.getPages().get(photoViewPosition)), ImagesSd.DESTINATION_NEWSPAPER);
                Toast.makeText(getApplicationContext(), getString(R.string.newspaper_action_save_ok), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getString(R.string.newspaper_action_save_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void shareNewspaper() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.newspaper_action_share_subject));
        // Only text built from the company name and the date range is shared, not the page image.
        shareIntent.putExtra(Intent.EXTRA_TEXT, Util.getNewspaperMessaege(getString(R.string.newspaper_action_share_message), newspaper.getCompany().getName(), newspaper.getStartDate(),
                newspaper.getEndDate()));

        shareIntent.setType("text/plain");
        // The chooser lets the user pick the receiving app each time.
        startActivity(Intent.createChooser(shareIntent, getString(R.string.newspaper_action_share_chooser_title)));
    }

    private boolean setSubscribeStatus(boolean newStatus) {
        // The server request runs in the background, while the model and the field change at once
        // without waiting for the task's result.
        new NewspapersSubscribeAsyncTask(newStatus).execute(newspaper.getCompany().getId());
        newspaper.getCompany().setSubscribed(newStatus);
        status = newStatus;
        return status;
    }

    private void setSubscribeActionIcon(boolean currentStatus, MenuItem menuItem) {
        if (currentStatus)
            menuItem.setIcon(R.drawable.ic_action_toggle_check_box_cheked_dark);
        else
            menuItem.setIcon(R.drawable.ic_action_toggle_check_box_uncheked_dark);
    }

    private boolean checkIntent(Intent intent) {
        // Stores the newspaper in the field as a side effect and returns true when it is missing,
        // so callers stop setup.
        newspaper = (Newspaper) intent.getSerializableExtra(EXTRA_NEWSPAPER);
        boolean result = false;
        if (newspaper == null) {
            result = true;
            Crashlytics.logException(new Exception("No such newspaper"));
            Log.e(TAG, "Newspaper is null so we show no such newspaper");
            Toast.makeText(this, getString(R.string.no_such_newspaper_or_not_active), Toast.LENGTH_LONG).show();
            // Try to show main screen to bring user to the application
            LoadingActivity.checkForMainScreen();
            finish();
        }
        return result;
    }

    private class NewspapersPagerAdapter extends PagerAdapter {

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as removed when the data changes, so
            // pages are rebuilt instead of reused.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // Guarded for the case where the newspaper is null, which gives an empty pager.
            return newspaper == null ? 0 : newspaper.getPages().size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            FrameLayout frameLayout = new FrameLayout(container.getContext());
            // Inflated without a parent; it gets its full-size layout params when added to the
            // frame below.
            View loadingView = LayoutInflater.from(container.getContext()).inflate(R.layout.loading_view_no_text, null, false);
            loadingView.setTag("loadingView");
            PhotoView photoView = new PhotoView(NewspaperActivity.this);
            photoView.setTag(PHOTO_VIEW_TAG);
            // NO_CACHE and NO_STORE keep Picasso from reading or keeping the page bitmap in its
            // memory cache, so each page is fetched again whenever it is re-created.
            Picasso.with(NewspaperActivity.this.getApplicationContext())
                    .load(newspaper.getPages().get(position))
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(photoView, new ImageCallback(photoView, loadingView, position));
            frameLayout.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            frameLayout.addView(loadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            container.addView(frameLayout);
            // The photo stays hidden behind the loading view until ImageCallback.onSuccess swaps
            // the two.
            photoView.setVisibility(View.GONE);
            // The frame is tagged with its page index.
            frameLayout.setTag(Integer.valueOf(position));
            return frameLayout;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            try {
                FrameLayout frameLayout = (FrameLayout) object;
                PhotoView photoView = ((PhotoView) frameLayout.findViewWithTag(PHOTO_VIEW_TAG));
                // Takes the index from the pager's current item rather than the position argument;
                // any failure, such as a missing photo view, is only printed.
                setPhotoView(photoView, viewPager.getCurrentItem());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is keyed by the FrameLayout that instantiateItem returns, so view and key
            // are the same object.
            return view == object;
        }
    }

    private class ImageCallback implements Callback {

        /**
         * Allows four retries after the first failure, so a page instance gets at most five load
         * attempts.
         */
        private static final int MAX_REPEATS = 4;
        private PhotoView photoView;
        private View loadingView;
        private int position;
        private int repeatCount;


        public ImageCallback(PhotoView photoView, View loadingView, int position) {
            this.photoView = photoView;
            this.loadingView = loadingView;
            this.position = position;
            this.repeatCount = 0;
        }
        @Override
        public void onSuccess() {
            photoView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            // Zoom and pan handling is attached only once an image is actually shown.
            new PhotoViewAttacher(photoView);
            Picasso.with(NewspaperActivity.this.getApplicationContext())
                    .cancelRequest(photoView);
        }

        @Override
        public void onError() {
            // Trace: failures 1 to 4 raise repeatCount from 0 to 4 and reload; the fifth failure
            // finds 4, cancels, and leaves the loading view showing.
            if (repeatCount < MAX_REPEATS) {
                repeatCount++;
                // The same callback is passed again, so repeatCount carries across attempts.
                Picasso.with(NewspaperActivity.this.getApplicationContext())
                        .load(newspaper.getPages().get(position))
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .into(photoView, this);
            } else {
                Picasso.with(NewspaperActivity.this.getApplicationContext())
                        .cancelRequest(photoView);
            }
        }
    }
}
