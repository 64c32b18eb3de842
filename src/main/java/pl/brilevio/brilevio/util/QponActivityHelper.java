/*
 * Builds and animates the coupon detail screen: a content view for each redemption type, barcode
 * and QR images, a countdown for time-limited coupons, and Polish text snippets for limits.
 * getViewForQponType picks a content view by the coupon's authorize type and stacks optional
 * redemption text above it. expandAnimation reveals that view by adding it to the expandable
 * container, and collapseAnimation hides it by removing it. Time-based validity comes from the use
 * time stored in SharedPreferencesManager with a fixed 300 second window, which isActiveByTime,
 * getTimerText and the ticking runnable from createTimer share.
 */
package pl.brilevio.brilevio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.squareup.picasso.Picasso;

import java.util.EnumMap;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.activity.BaseActivity;
import pl.brilevio.brilevio.activity.QponActivity;
import pl.brilevio.brilevio.model.Qpon;
import pl.brilevio.brilevio.model.UseQponResponse;
import pl.brilevio.brilevio.stats.StatsManager;

public class QponActivityHelper {

    /**
     * Values of Qpon.getAuthorize that select the content view in getViewForQponType; TYPE_CODE
     * draws the coupon's barcode, and TYPE_GENERATED_CODE shows the code carried by the use
     * response.
     */
    public static final int TYPE_ONLINE = 0;
    public static final int TYPE_ONE_SIDED = 1;
    public static final int TYPE_TWO_SIDED = 2;
    public static final int TYPE_CODE = 3;
    public static final int TYPE_GENERATED_CODE = 4;

    /**
     * Barcode type names that getCodeBitmap compares, case-sensitively, with Qpon.getBarcodeType.
     */
    private static final String CODE_QR = "QRCode";
    private final static String CODE_EAN_8 = "ean-8";
    private final static String CODE_EAN_13 = "ean-13";

    /**
     * Grows expandableView from zero height to targetHeight while fading it in, then appends the
     * content view and fades it in with its own duration. The content view must have no parent
     * when the expansion ends, because addView rejects a child that already has one;
     * collapseAnimation's removeView is what detaches it, so the two calls must alternate.
     */
    public static void expandAnimation(final ViewGroup expandableView, final int targetHeight, int duration, Interpolator interpolator, final View qponRedemptionContentView, final int qponRedemptionViewDuration) {
        // Height starts at 0 so the container grows from nothing to targetHeight as
        // interpolatedTime runs 0 to 1.
        expandableView.getLayoutParams().height = 0;
        expandableView.setVisibility(View.VISIBLE);
        Animation normalAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Each frame sets the height from the interpolated progress, e.g. targetHeight 400
                // at interpolatedTime 0.25 gives 100; requestLayout makes the new height apply on
                // the next layout pass.
                expandableView.getLayoutParams().height = (int) (targetHeight * interpolatedTime);
                // setAlpha exists only above API 10, so older devices just grow the view without
                // fading it.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    expandableView.setAlpha(interpolatedTime);
                }
                expandableView.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                // Declares that this animation changes the view's bounds, since the height is
                // rewritten on every frame.
                return true;
            }
        };
        normalAnimation.setDuration(duration);
        normalAnimation.setInterpolator(interpolator);
        normalAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The content is attached only after the container reaches full height, so it does
                // not appear squeezed while the container grows.
                expandableView.addView(qponRedemptionContentView);
                alphaInAnimation(qponRedemptionContentView, qponRedemptionViewDuration, interpolator);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        expandableView.startAnimation(normalAnimation);
    }

    public static void collapseAnimation(final ViewGroup expandableView, final int targetHeight, int duration, Interpolator interpolator, final View qponRedemptionContentView, final int qponRedemptionViewDuration) {
        // The reverse of expandAnimation: shrinks from targetHeight to 0 as it fades out.
        expandableView.getLayoutParams().height = targetHeight;
        expandableView.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The height runs from targetHeight down to 0, e.g. 400 at interpolatedTime 0.75
                // gives 100.
                expandableView.getLayoutParams().height = (int) (targetHeight * (1 - interpolatedTime));
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    expandableView.setAlpha(1 - interpolatedTime);
                }
                expandableView.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setDuration(duration);
        animation.setInterpolator(interpolator);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Detaching here lets a later expandAnimation add the same content view again;
                // GONE keeps the empty container out of the layout.
                expandableView.removeView(qponRedemptionContentView);
                expandableView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        expandableView.startAnimation(animation);
    }

    /**
     * Scrolls the ScrollView by distance pixels from its current offset over duration, using the
     * Animation only as a frame clock, since applyTransformation never touches the Transformation.
     * Example: startY 100 and distance 400 scroll to 300 at interpolatedTime 0.5. A negative
     * distance scrolls up.
     */
    public static void scrollViewAnimation(final ScrollView scrolledView, final int distance, int duration, Interpolator interpolator) {
        // Captured once so every frame is measured from the same starting offset, not from where
        // the previous frame left the view.
        final int startY = scrolledView.getScrollY();
        Animation scrollAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                scrolledView.smoothScrollTo(0, startY + (int) (distance * interpolatedTime));
            }
        };
        scrollAnimation.setDuration(duration);
        scrollAnimation.setInterpolator(interpolator);
        scrolledView.startAnimation(scrollAnimation);
    }

    public static int getDistanceToScroll(View title) {
        // Screen y of the title's top edge minus its height, in the form scrollViewAnimation takes
        // as its distance argument.
        return QponActivityHelper.getY(title) - title.getHeight();
    }

    public static void alphaOutAnimation(final View view, int duration, Interpolator interpolator) {
        AlphaAnimation outAnimation = new AlphaAnimation(1.0f, 0f);
        outAnimation.setDuration(duration);
        outAnimation.setInterpolator(interpolator);
        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // An AlphaAnimation without fillAfter stops affecting the view when it ends, so
                // the view would come back at full opacity; setting GONE keeps it hidden.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.startAnimation(outAnimation);
    }

    public static void alphaInAnimation(final View view, int duration, Interpolator interpolator) {
        AlphaAnimation inAnimation = new AlphaAnimation(0f, 1f);
        inAnimation.setDuration(duration);
        inAnimation.setInterpolator(interpolator);
        inAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Visibility is set at the start so a view left GONE by alphaOutAnimation shows up
                // as the fade begins.
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.startAnimation(inAnimation);
    }

    /**
     * Shows the timer block and refreshes its text every second with the time left for a
     * time-limited coupon, counted from the use time stored for the coupon's id.
     */
    public static void createTimer(final QponActivity activity, View parentView, final Qpon qpon) {
        parentView.findViewById(R.id.timer).setVisibility(View.VISIBLE);

        final TextView timeLeft = (TextView) parentView.findViewById(R.id.time_left_text);

        // Read once; the runnable reuses this value, so a use time stored later does not reach
        // this timer.
        final long useTime = SharedPreferencesManager.getUseQponTime(activity.getApplicationContext(), qpon.getId());

        // If the coupon has already expired, the text keeps its layout value until the first tick,
        // one second later, sets "0:00".
        if (isActiveByTime(activity.getApplicationContext(), qpon)) {
            timeLeft.setText(getTimerText(useTime));
        }

        // Ticks every second and re-posts itself only while the coupon is still active; on expiry
        // it shows "0:00" and tells the activity with an invalid response once. It stops when the
        // activity finishes.
        timeLeft.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Once the activity is finishing, the runnable stops re-posting itself, which ends
                // the loop.
                if (activity.isFinishing()) {
                    return;
                }
                if (QponActivityHelper.isActiveByTime(activity.getApplicationContext(), qpon)) {
                    timeLeft.setText(QponActivityHelper.getTimerText(useTime));
                    timeLeft.postDelayed(this, 1000);
                } else {
                    timeLeft.setText("0:00");
                    activity.onReceivedResponse(UseQponResponse.getInvalidResponse());
                }
            }
        }, 1000);
    }

    public static boolean isActive(Context context, Qpon qpon) {
        // Time-limited coupons are active only inside their time window; other coupons count as
        // active while the UsedQponsSession singleton contains them.
        return qpon.isTimelimited() ? isActiveByTime(context, qpon) : UsedQponsSession.getInstance().contains(qpon);
    }

    public static boolean isActiveByTime(Context context, Qpon qpon) {
        long useTime = SharedPreferencesManager.getUseQponTime(context, qpon.getId());
        // ważność kuponu w sekundach od użycia
        long validitySeconds = 300;
        // Elapsed seconds use integer division, so 299.9 s elapsed counts as 299, which leaves 1
        // and the coupon stays active; at exactly 300 s the result is 0 and the coupon is
        // inactive. The window is the fixed 300 here, and no limit is read from the coupon.
        return validitySeconds - (System.currentTimeMillis() - useTime) / 1000 > 0;
    }

    public static View getViewForQponType(Context context, Qpon qpon, UseQponResponse response) {
        View qponContentView = null;
        // The response is used only in the TYPE_GENERATED_CODE branch.
        switch (qpon.getAuthorize()) {
            case TYPE_ONLINE:
                qponContentView = getOnlineView(context, qpon);
                break;
            case TYPE_ONE_SIDED:
                qponContentView = getOneSidedView(context, qpon);
                break;
            case TYPE_TWO_SIDED:
                qponContentView = getTwoSidedView(context, qpon);
                break;
            case TYPE_CODE:
                // 350 is the bitmap width in pixels; EAN codes get 0.55 of it as their height.
                qponContentView = getCodeView(context, qpon.getBarcodeType(), qpon.getCode(), 350);
                break;
            case TYPE_GENERATED_CODE:
                qponContentView = getGeneratedCodeView(context, qpon, response);
                break;
            default:
                break;
        }
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Redemption text is added first so that it sits above the coupon content in the vertical
        // layout.
        if (qpon.getRedemptionText() != null && !qpon.getRedemptionText().isEmpty()) {
            linearLayout.addView(getRedemptionView(context, qpon.getRedemptionText()));
        }
        linearLayout.addView(qponContentView);
        return linearLayout;
    }

    private static View getOnlineView(final Context context, final Qpon qpon) {
        LinearLayout onlineView = new LinearLayout(context);
        onlineView.setOrientation(LinearLayout.VERTICAL);
        onlineView.setGravity(Gravity.CENTER);

        TextView discount = new TextView(context);
        discount.setText(qpon.getCode());
        discount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        discount.setTextColor(Color.BLACK);
        discount.setTypeface(null, Typeface.BOLD);
        discount.setGravity(Gravity.CENTER_HORIZONTAL);

        onlineView.addView(discount);

        // Inflated with onlineView as parent but not attached, so the button gets LinearLayout
        // params from its layout file before addView is called.
        Button button = (Button) LayoutInflater.from(context).inflate(R.layout.button_qpon_online, onlineView, false);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatsManager.getInstance().click(BaseActivity.STATS_CURRENT_ACTIVITY, "see_www");
                // The click is recorded in stats first; if Util.openUrl returns false, a toast
                // tells the user that no browser is available.
                if (!Util.openUrl(context, qpon.getTrackingUrl())) {
                    Toast.makeText(context, context.getString(R.string.no_browser), Toast.LENGTH_SHORT).show();
                }
            }
        });
        onlineView.addView(button);
        return onlineView;
    }

    private static View getOneSidedView(Context context, Qpon qpon) {

        ImageView image = new ImageView(context);
        image.setAdjustViewBounds(true);
        // Picasso loads the image asynchronously, so the returned view stays empty until the image
        // arrives.
        Picasso.with(context).load(qpon.getImage()).into(image);
        return image;
    }

    private static View getTwoSidedView(Context context, Qpon qpon) {

        ImageView image = new ImageView(context);
        image.setAdjustViewBounds(true);
        // Works like the one-sided view but shows the after-redemption image; getGeneratedCodeView
        // reuses this method.
        Picasso.with(context).load(qpon.getImageAfterRedemption()).into(image);
        return image;
    }

    private static ImageView getCodeView(Context context, String codeType, String code, int size) {

        ImageView image = new ImageView(context);
        image.setAdjustViewBounds(true);
        try {
            // Any failure is logged and reported with a toast, and the app logo is shown in place
            // of the code. This includes the IllegalArgumentException that wraps a ZXing
            // WriterException.
            image.setImageBitmap(getCodeBitmap(codeType, code, size));
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            Toast.makeText(context, context.getString(R.string.error_ean_code), Toast.LENGTH_LONG).show();
            image.setImageResource(R.drawable.brilevio_logo);
        }
        return image;
    }

    private static View getGeneratedCodeView(Context context, Qpon qpon, UseQponResponse response) {
        LinearLayout generatedCodeView = new LinearLayout(context);
        generatedCodeView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        generatedCodeView.setOrientation(LinearLayout.VERTICAL);
        generatedCodeView.setGravity(Gravity.CENTER);

        TextView codeView = new TextView(context);
        codeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        codeView.setTextColor(Color.BLACK);
        codeView.setTypeface(null, Typeface.BOLD);
        codeView.setGravity(Gravity.CENTER_HORIZONTAL);
        // Shows the code from the use response, not the code stored on the coupon.
        codeView.setText(response.getRedemptionCode());

        generatedCodeView.addView(codeView);

        if (qpon.getImageAfterRedemption() != null) {
            generatedCodeView.addView(getTwoSidedView(context, qpon));
        }
        return generatedCodeView;
    }

    private static Bitmap getCodeBitmap(String codeType, String code, int size) throws IllegalArgumentException {
        Bitmap codeBitmap = null;
        try {
            EnumMap<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            // ZXing encode hint that sets the character set used to encode the content.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

            BitMatrix bitMatrix = null;
            if (codeType.equals(CODE_EAN_8)) {
                // EAN barcodes are size wide and 55 percent as tall, e.g. 350 gives 350 by 192,
                // because the cast truncates 192.5.
                bitMatrix = new EAN8Writer().encode(code, BarcodeFormat.EAN_8, size, (int) (size * 0.55), hints);
            } else if (codeType.equals(CODE_EAN_13)) {
                bitMatrix = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, size, (int) (size * 0.55), hints);
            } else if (codeType.equals(CODE_QR)) {
                // QR codes are square, size by size.
                bitMatrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size, size, hints);
            }

            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];
            // Fills a row-major pixel array at index y*width+x, black for set modules and white
            // for the rest, then copies it into the bitmap in a single setPixels call.
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }

            codeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            codeBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (WriterException ex) {
            ex.printStackTrace();
            // The checked WriterException becomes unchecked so that the catch in getCodeView
            // handles it along with other failures.
            throw new IllegalArgumentException(ex);
        }

        return codeBitmap;
    }

    private static View getRedemptionView(Context context, String redemptionText) {
        TextView redemptionTextView = new TextView(context);
        redemptionTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) redemptionTextView.getLayoutParams()).setMargins(10, 0, 10, 10);
        redemptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        redemptionTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        redemptionTextView.setTextColor(context.getResources().getColor(R.color.gray));
        redemptionTextView.setText(redemptionText);

        return redemptionTextView;
    }

    public static void showDetails(Context context, Qpon qpon, ScrollView parentView, Interpolator interpolator) {
        TextView description = (TextView) parentView.findViewById(R.id.qpon_description);
        TextView restrictions = (TextView) parentView.findViewById(R.id.qpon_restrictions);

        // LinkMovementMethod makes the links in the HTML text clickable.
        description.setMovementMethod(LinkMovementMethod.getInstance());
        restrictions.setMovementMethod(LinkMovementMethod.getInstance());

        // The description is always parsed as HTML; the restrictions are parsed only when they are
        // non-empty.
        Spanned text = Html.fromHtml(qpon.getDescription());
        description.setText(text);

        if (qpon.getRestrictions() != null && !qpon.getRestrictions().isEmpty()) {
            text = Html.fromHtml(qpon.getRestrictions());
            restrictions.setText(text);
            // Shown again after an earlier qpon without restrictions hid them.
            restrictions.setVisibility(View.VISIBLE);
            parentView.findViewById(R.id.qpon_restrictions_label).setVisibility(View.VISIBLE);
            parentView.findViewById(R.id.qpon_restrictions_divider).setVisibility(View.VISIBLE);
        } else {
            // The label, divider and text are hidden together so that no empty section is left on
            // screen.
            restrictions.setVisibility(View.GONE);

            parentView.findViewById(R.id.qpon_restrictions_label).setVisibility(View.GONE);
            parentView.findViewById(R.id.qpon_restrictions_divider).setVisibility(View.GONE);
        }
        parentView.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    }

    public static String getUserLimitText(int userLimit) {
        // Bold HTML phrases, e.g. 1 gives "<b>TYLKO RAZ</b>" and 3 gives "<b>tylko 3 razy</b>".
        return userLimit == 1 ?
                "<b>TYLKO RAZ</b>" :
                "<b>tylko " + userLimit + " razy</b>";
    }

    /**
     * Minutes and seconds left in the 300 second window, e.g. 75 s after use leaves 225, formatted
     * as "3:45".
     */
    public static String getTimerText(long useTime) {
        long secondsLeft = 300;
        secondsLeft = secondsLeft - (System.currentTimeMillis() - useTime) / 1000;
        return String.format("%d:%02d",
                (secondsLeft % 3600) / 60,
                (secondsLeft % 60));
    }

    public static String getTimeLimitText(int timelimit) {
        // Picks the unit by size: 45 gives "<b>45 sekund</b>", 90 gives "<b>01:30 minut</b>" and
        // 3725 gives "<b>1:02:05 godzin</b>".
        return timelimit < 60 ?
                "<b>" + String.format("%02d", (timelimit % 60)) + " sekund</b>" :
                timelimit < 3600 ? ("<b>" + String.format("%02d:%02d", (timelimit % 3600) / 60,
                        (timelimit % 60)) + " minut</b>") : ("<b>" + String.format("%d:%02d:%02d", timelimit / 3600,
                (timelimit % 3600) / 60,
                (timelimit % 60)) + " godzin</b>");
    }

    public static int getY(View view) {
        int[] location = new int[2];
        // Screen coordinates, not relative to the parent; index 1 holds y.
        view.getLocationOnScreen(location);
        return location[1];
    }

}
