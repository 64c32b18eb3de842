/*
 * Shows one coupon (Qpon) with its image, company, limits and favourite, share and map buttons,
 * and redeems it on request. checkIntent reads the coupon from the intent and closes the activity
 * when it is missing; onNewIntent swaps in a new coupon and rebuilds the screen through reinit.
 * The main button calls UseQponHelper.useQpon, and the answer arrives in onReceivedResponse. A
 * valid answer inflates a redemption view and animates it open; any other answer turns the button
 * into an unavailable state. onResume and onPause bracket a StatsManager logging session keyed by
 * waitingId, and a valid redemption reports under the same key.
 */
package pl.brilevio.brilevio.activity;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;

import java.util.Random;

import net.appkraft.parallax.ParallaxScrollView;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.activity.link.LoadingActivity;
import pl.brilevio.brilevio.fragment.LocationFragment;
import pl.brilevio.brilevio.model.Qpon;
import pl.brilevio.brilevio.model.UseQponResponse;
import pl.brilevio.brilevio.stats.StatsManager;
import pl.brilevio.brilevio.stats.StatsSingle;
import pl.brilevio.brilevio.stats.StatsType;
import pl.brilevio.brilevio.user.FavouritesManager;
import pl.brilevio.brilevio.util.QponActivityHelper;
import pl.brilevio.brilevio.util.UseQponHelper;
import pl.brilevio.brilevio.util.UsedQponsSession;
import pl.brilevio.brilevio.util.Util;
import pl.brilevio.brilevio.view.FavoritesViewHelper;

public class QponActivity extends BaseActivity implements View.OnClickListener, UseQponHelper.IUseQponListener {

    public static final String EXTRA_QPON = "qpon";
    private static final int IMAGE_WIDTH = 640;
    private static final int IMAGE_HEIGHT = 350;
    /**
     * Timings are, in order, the expand and scroll, the fade-in of the redemption content and the
     * fade-out of the button panel. reinit resets them and may set them to 0 for a coupon that is
     * already active.
     */
    private static final int DURATION_EXPANDING = 900;
    private static final int DURATION_IN = 400;
    private static final int DURATION_OUT = 300;
    private int initialWidth;
    private int initialHeight;
    private int durationExpanding = DURATION_EXPANDING;
    private int durationIn = DURATION_IN;
    private int durationOut = DURATION_OUT;
    private UseQponHelper useQponHelper;
    /**
     * This random key links startLogging, stopLogging and the REDEEM_QPON event to the current
     * visit to the screen.
     */
    private int waitingId;
    private Qpon qpon;
    private DecelerateInterpolator interpolator = new DecelerateInterpolator();
    private ParallaxScrollView parallax;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When there is no coupon, checkIntent has already finished the activity, so returning
        // here skips building any views.
        if (checkIntent(getIntent())) {
            return;
        }

        setContentView(R.layout.activity_qpon);

        ToolbarHelper.initToolbar(this);

        useQponHelper = new UseQponHelper(getApplicationContext());

        reinit();

        // localize user when loading activity
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(new LocationFragment(), LocationFragment.TAG).commit();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // An intent without a coupon closes the activity even though a coupon is already on
        // screen.
        if (checkIntent(intent)) {
            return;
        }

        // Storing the new intent makes later getIntent calls return it instead of the original
        // one.
        setIntent(intent);
        reinit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // stats
        if (qpon != null) {
            // Each resume draws a new key, so every resume/pause pair is logged as its own
            // session.
            waitingId = new Random().nextInt();
            StatsManager.getInstance().startLogging(StatsSingle.getShowSingleQpon(qpon), waitingId, System.currentTimeMillis());
            StatsManager.getInstance().add(StatsType.SHOW_QPON, qpon);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // stats
        if (qpon != null) {
            // This mirrors the null check in onResume, so stopLogging only runs when a session was
            // started.
            StatsManager.getInstance().stopLogging(waitingId, System.currentTimeMillis());
        }
    }

    private void initView() {

        initialWidth = qpon.getImageWidth();
        initialHeight = qpon.getImageHeight();

        Point screenSize = Util.getScreenSize();
        int imageHeight = getImageHeight(screenSize.x);
        // As in getImageHeight, the collapsed height uses the 640x350 aspect, for example 590 px
        // on a 1080 px screen.
        int previewHeight = (int) (screenSize.x / (float) IMAGE_WIDTH * IMAGE_HEIGHT);

        ImageView imageView = (ImageView) findViewById(R.id.qpon_image);
        imageView.getLayoutParams().width = screenSize.x;
        imageView.getLayoutParams().height = previewHeight;

        // The callback shows the gradient overlay only once the image has loaded.
        Picasso.with(this)
                .load(qpon.getImage())
                .resize(screenSize.x, imageHeight)
                .into(imageView, new ImageLoadedCallback());

        // company logo
        Picasso.with(this)
                .load(qpon.getCompany().getLogo())
                .into((ImageView) findViewById(R.id.company_image));

        parallax = (ParallaxScrollView) findViewById(R.id.scrollView1);
        parallax.setImageViewHeight(previewHeight);
        parallax.setImageViewMaxHeight(imageHeight);
        parallax.setImageViewToParallax(imageView);
        ((TextView) findViewById(R.id.company_title)).setText(qpon.getCompany().getName());

        // title
        ((TextView) findViewById(R.id.qpon_title1)).setText(qpon.getTitle());
        // The second title line is removed from the layout when it is null or empty.
        if (qpon.getTitle2() != null && !qpon.getTitle2().isEmpty()) {
            ((TextView) findViewById(R.id.qpon_title2)).setText(qpon.getTitle2());
            findViewById(R.id.qpon_title2).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.qpon_title2).setVisibility(View.GONE);
        }
        // end date
        ((TextView) findViewById(R.id.qpon_enddate)).setText(Util.getDate(qpon.getEndDate()));
        // limit
        if (qpon.getLimit() != 0) {
            TextView limitGlobal = ((TextView) findViewById(R.id.qpon_limit_global));
            limitGlobal.setText(getString(R.string.qpon_limit_global_1) + qpon.getLimit() + getString(R.string.qpon_limit_global_2));
            limitGlobal.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.qpon_limit_global).setVisibility(View.GONE);
        }
        if (qpon.getLimitPerUser() != 0) {
            TextView limitUser = ((TextView) findViewById(R.id.qpon_limit_user));
            // The prefix and the helper's text are joined and then parsed as HTML, so markup from
            // either one is rendered.
            limitUser.setText(Html.fromHtml(getString(R.string.qpon_limit_user) + QponActivityHelper.getUserLimitText(qpon.getLimitPerUser())));
            limitUser.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.qpon_limit_user).setVisibility(View.GONE);
        }
        if (qpon.isTimelimited()) {
            TextView limitTime = ((TextView) findViewById(R.id.qpon_limit_time));
            limitTime.setText(Html.fromHtml(getString(R.string.qpon_limit_time) + QponActivityHelper.getTimeLimitText(qpon.getTime())));
            limitTime.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.qpon_limit_time).setVisibility(View.GONE);
        }

        // buttons
        findViewById(R.id.qpon_button).setOnClickListener(this);
        findViewById(R.id.button_share).setOnClickListener(this);
        findViewById(R.id.button_location_map).setOnClickListener(this);

        final TextView favorite = (TextView) findViewById(R.id.button_favourite);
        // The tap adds or removes the coupon based on its current liked state, then reloads the
        // icon from FavoritesViewHelper so the icon shows the new state.
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatsManager.getInstance().click("activity", "favorites", "activity", STATS_CURRENT_ACTIVITY);

                if (qpon.isLiked()) {
                    FavouritesManager.getInstance().remove(qpon);
                } else {
                    FavouritesManager.getInstance().add(qpon);
                }

                int res = FavoritesViewHelper.getFavouriteButtonIcon(qpon);
                favorite.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(res), null, null);
            }
        });

        // This sets the initial icon when the screen is built; the click handler above refreshes
        // it after each toggle.
        int res = FavoritesViewHelper.getFavouriteButtonIcon(qpon);
        favorite.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(res), null, null);

        // qpon details
        QponActivityHelper.showDetails(this, qpon, parallax, interpolator);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.qpon_button:
                StatsManager.getInstance().click("activity", "get_qpon", "activity", STATS_CURRENT_ACTIVITY);

                // The listener is removed before the request so repeated taps send nothing more.
                // It is not restored afterwards; a failed answer shows the unavailable state
                // instead.
                findViewById(R.id.qpon_button).setOnClickListener(null);

                useQponHelper.useQpon(this, qpon);

                // USE_QPON is logged on every tap, whatever the answer; REDEEM_QPON is logged
                // later, and only for a valid answer.
                StatsManager.getInstance().add(StatsType.USE_QPON, qpon);
                break;

            case R.id.button_share:
                StatsManager.getInstance().click("activity", "share", "activity", STATS_CURRENT_ACTIVITY);
                StatsManager.getInstance().add(StatsType.CLICK_SHARE, qpon);

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareText = qpon.getCompany().getName() + " " + qpon.getCombinedTitle() + getString(R.string.qpon_share_text);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.qpon_share_subject));
                sharingIntent.putExtra(android.content.Intent.EXTRA_TITLE, getString(R.string.qpon_share_dialog_title));
                startActivity(sharingIntent);
                break;

            case R.id.button_location_map:
                StatsManager.getInstance().click("activity", "map", "activity", STATS_CURRENT_ACTIVITY);
                StatsManager.getInstance().add(StatsType.CLICK_MAP, qpon);
                // Both stats calls run before this check, so a tap on a coupon with no place is
                // still counted before the toast.
                if (qpon.getPlace() != null) {
                    Intent intent = new Intent(this, MapActivity.class);
                    intent.putExtra(EXTRA_QPON, qpon);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, getString(R.string.qpon_no_places), Toast.LENGTH_LONG).show();
                }
                break;

        }

    }

    private void makeAnimations(View qponRedemptionContentView) {
        // 1. button fade out and disabling button text
        View disappearingPanel = findViewById(R.id.disappearing_panel);
        // The steps below start together; their timing comes from the durations passed in, and the
        // countdown is added after durationExpanding.
        QponActivityHelper.alphaOutAnimation(disappearingPanel, durationOut, interpolator);

        // 2. expanding view by height
        final ViewGroup expandablePanel = (ViewGroup) findViewById(R.id.expandable_panel);
        // The content view is measured at the panel's width (the panel, still gone, fills its
        // parent) before it is attached, so its height can go into the expand distance.
        qponRedemptionContentView.measure(View.MeasureSpec.makeMeasureSpec(((View) expandablePanel.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The scroll distance is read before the panel expands and changes the layout.
        int distanceScroll = QponActivityHelper.getDistanceToScroll(findViewById(R.id.company_title));
        // The panel grows to whichever is taller, the measured content or the scaled redemption
        // image (see getDistanceToExpand).
        int heightToExpand = getDistanceToExpand(qponRedemptionContentView.getMeasuredHeight());
        QponActivityHelper.expandAnimation(expandablePanel, heightToExpand, durationExpanding, interpolator, qponRedemptionContentView, durationIn);

        // 3. move view to top
        QponActivityHelper.scrollViewAnimation(parallax, distanceScroll, durationExpanding, interpolator);

        // The countdown is added once expanding has finished; for an already-active coupon
        // durationExpanding is 0, so it is added almost at once.
        parallax.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 4. add countdown
                if (qpon.isTimelimited()) {
                    QponActivityHelper.createTimer(QponActivity.this, parallax, qpon);
                }
            }
        }, durationExpanding);
    }

    @Override
    public void onReceivedResponse(UseQponResponse useQponResponse) {

        // log response
        if (useQponResponse != null && useQponResponse.isValid()) {
            StatsManager.getInstance().add(StatsType.REDEEM_QPON, waitingId);
            StatsManager.getInstance().sendMixPanelEvent(this, qpon);
        }

        // set response in qpon
        if (useQponResponse != null) {
            // A null answer leaves the coupon's earlier response in place.
            qpon.setUseQponResponse(useQponResponse);
        }

        // update response in saved session
        if (UsedQponsSession.getInstance().contains(qpon)) {
            UsedQponsSession.getInstance().get(qpon.getId()).setUseQponResponse(useQponResponse);
        }

        // A valid answer builds the content view for this coupon type and animates it in; any
        // other answer, null included, shows the unavailable state.
        if (useQponResponse != null && useQponResponse.isValid()) {
            View qponRedemptionContentView = QponActivityHelper.getViewForQponType(this, qpon, useQponResponse);
            makeAnimations(qponRedemptionContentView);

        } else {
            // hide expanding panel
            findViewById(R.id.expandable_panel).setVisibility(View.INVISIBLE);

            // show new text
            QponActivityHelper.alphaInAnimation(findViewById(R.id.disappearing_panel), 200, interpolator);

            TextView textView = (TextView) findViewById(R.id.qpon_invalid_text);
            // This text is hard-coded rather than taken from a string resource, as is the button
            // label below.
            textView.setText("Spróbuj następnym razem");
            textView.setVisibility(View.VISIBLE);

            // change button background
            Button button = (Button) findViewById(R.id.qpon_button);
            button.setBackgroundResource(R.color.gray);
            button.setText("Kupon niedostępny");
        }
    }

    private int getImageHeight(int screenWidth) {
        int imageHeight = (int) (screenWidth / (float) initialWidth * initialHeight);
        if (imageHeight <= 0) {
            imageHeight = (int) (screenWidth / (float) IMAGE_WIDTH * IMAGE_HEIGHT);
        }
        return imageHeight;
    }

    /**
     * The image size is chosen by getAuthorize(): 1 uses the coupon image, 2 the after-redemption
     * image, and 4 the after-redemption image only when it exists. Any other value leaves the size
     * at 0x0.
     */
    private int getDistanceToExpand(int contentHeight) {

        int qponHeight = contentHeight;

        // check if image is bigger
        int height = 0;
        int width = 0;

        if (qpon.getAuthorize() == 1) {
            height = qpon.getImageHeight();
            width = qpon.getImageWidth();

        } else if (qpon.getAuthorize() == 2) {
            height = qpon.getImageAfterRedemptionHeight();
            width = qpon.getImageAfterRedemptionWidth();

        } else if (qpon.getAuthorize() == 4 && qpon.getImageAfterRedemption() != null) {
            height = qpon.getImageAfterRedemptionHeight();
            width = qpon.getImageAfterRedemptionWidth();
        }

        Point screenSize = Util.getScreenSize();
        // With a 0x0 size, screen / 0f * 0 is NaN, which casts to 0, so the content height is
        // used. Example: on a 1080 px screen, an image of 640x480 gives 810, which beats content
        // 500 px tall.
        int imageAfterRedemptionHeight = (int) (screenSize.x / (float) width * height);
        if (imageAfterRedemptionHeight > qponHeight) {
            qponHeight = imageAfterRedemptionHeight;
        }

        return qponHeight;
    }

    private void reinit() {
        // An earlier qpon that was already active may have left the durations at zero.
        durationExpanding = DURATION_EXPANDING;
        durationIn = DURATION_IN;
        durationOut = DURATION_OUT;
        initView();
        // The call is posted so it runs after the view setup above. The durations are zeroed
        // before useQpon, so the animations triggered by its response complete at once.
        if (QponActivityHelper.isActive(getApplicationContext(), qpon)) {
            // skip animations
            parallax.post(new Runnable() {
                @Override
                public void run() {
                    durationExpanding = 0;
                    durationIn = 0;
                    durationOut = 0;

                    useQponHelper.useQpon(QponActivity.this, qpon);
                }
            });
        }
    }

    private boolean checkIntent(Intent intent) {
        // The field is overwritten even when the extra is missing, so a failed onNewIntent also
        // clears the coupon that was shown.
        qpon = (Qpon) intent.getSerializableExtra(EXTRA_QPON);

        if (qpon == null) {
            Crashlytics.logException(new Exception("No such qpon"));
            Log.e(QponActivity.class.getSimpleName(), "Qpon is null so we show no such qpon");
            Toast.makeText(this, "Taki kupon nie istnieje lub nie jest aktywny.", Toast.LENGTH_LONG).show();

            LoadingActivity.checkForMainScreen();

            finish();
            return true;
        }
        return false;
    }

    private class ImageLoadedCallback implements com.squareup.picasso.Callback {

        @Override
        public void onSuccess() {
            // The gradient appears only after a successful load; on error it stays as it was.
            findViewById(R.id.qpon_gradient).setVisibility(View.VISIBLE);
        }

        @Override
        public void onError() {
            /* no op */
        }
    }
}
