/*
 * Shows a loyalty program the user has not joined yet and lets them activate it by verifying a
 * phone number. onCreate takes the Program from the launching intent, and initView uses it to fill
 * a parallax header image, the logo, the name and an HTML description. Tapping the activation
 * button fades the button out and scrolls the name up. Once both animations have run, a
 * phone-and-code form is inserted, and its verify button starts VerifyProgramAsyncTask. The task's
 * answer arrives in onReceivedResponse; a valid answer returns the program with RESPONSE_ACTIVATED
 * and closes the screen.
 */
package pl.brilevio.brilevio.activity;

import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import net.appkraft.parallax.ParallaxScrollView;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.async.VerifyProgramAsyncTask;
import pl.brilevio.brilevio.model.Program;
import pl.brilevio.brilevio.model.VerifyResponse;
import pl.brilevio.brilevio.util.QponActivityHelper;
import pl.brilevio.brilevio.util.Util;

public class ProgramInactiveActivity extends BaseActivity implements View.OnClickListener, VerifyProgramAsyncTask.VerifyProgramListener {

    public static final String EXTRA_PROGRAM = "program";

    /**
     * The caller passes this request code to startActivityForResult and then checks it together
     * with RESPONSE_ACTIVATED, which is set only after a valid verification.
     */
    public static final int REQUEST_INACTIVE_PROGRAM = 1200;
    public static final int RESPONSE_ACTIVATED = 1201;
    /**
     * The collapsed header uses a 640x350 aspect: height = screen width / 640 * 350, so a 1080 px
     * wide screen gives 1080 / 640 * 350 = 590 px.
     */
    private static final int IMAGE_WIDTH = 640;
    private static final int IMAGE_HEIGHT = 350;
    private static final int DURATION_EXPANDING = 500;
    private static final int DURATION_OUT = 250;
    private int initialWidth;
    private int initialHeight;
    /**
     * These are kept in fields because makeAnimations reads them for the fade, for the scroll
     * start offset and for the 250 + 500 = 750 ms delay before the form appears.
     */
    private int durationExpanding = DURATION_EXPANDING;
    private int durationOut = DURATION_OUT;
    private DecelerateInterpolator interpolator = new DecelerateInterpolator();
    private ParallaxScrollView parallax;
    private Program program;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program_inactive);

        ToolbarHelper.initToolbar(this);

        if (getIntent().getSerializableExtra(EXTRA_PROGRAM) != null) {
            program = (Program) getIntent().getSerializableExtra(EXTRA_PROGRAM);
        }

        initView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.program_button:
                makeAnimations();
                break;

            case R.id.program_www:
                // Util.openUrl reports whether the link could be opened; when it returns false,
                // the user sees a toast instead.
                if (!Util.openUrl(this, program.getWww())) {
                    Toast.makeText(this, getString(R.string.cant_open_www), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.program_verify_button:
                // These inputs exist only after makeAnimations has inserted the phone form, and
                // that form's verify button is the only view that gets this listener for this id.
                String phone = ((EditText) findViewById(R.id.program_input_phone)).getText().toString();
                String code = ((EditText) findViewById(R.id.program_input_code)).getText().toString();
                // The result comes back in onReceivedResponse, because this activity is passed as
                // the task's listener.
                new VerifyProgramAsyncTask(this, program.getPartnerId(), phone, code).execute();
                break;
        }
    }

    private void initView() {

        // The program's background size determines the full image height that getImageHeight
        // computes.
        initialWidth = program.getBackgroundWidth();
        initialHeight = program.getBackgroundHeight();

        Point screenSize = Util.getScreenSize();
        int imageHeight = getImageHeight(screenSize.x);
        // previewHeight is the collapsed header height, while imageHeight is the most the parallax
        // view may stretch the image to.
        int previewHeight = (int) (screenSize.x / (float) IMAGE_WIDTH * IMAGE_HEIGHT);

        ImageView imageView = (ImageView) findViewById(R.id.program_image);
        imageView.getLayoutParams().width = screenSize.x;
        imageView.getLayoutParams().height = previewHeight;

        // The image is decoded at its full scaled height, but the view starts at previewHeight, so
        // the parallax view reveals the rest when the header is pulled.
        Picasso.with(this)
                .load(program.getBackground())
                .resize(screenSize.x, imageHeight)
                .into(imageView);

        Picasso.with(this)
                .load(program.getLogo())
                .into((ImageView) findViewById(R.id.program_logo));

        parallax = (ParallaxScrollView) findViewById(R.id.scrollViewPorgram);
        parallax.setImageViewHeight(previewHeight);
        parallax.setImageViewMaxHeight(imageHeight);
        parallax.setImageViewToParallax(imageView);

        // description
        ((TextView) findViewById(R.id.program_name)).setText(program.getName());
        ((TextView) findViewById(R.id.program_title)).setText(program.getSubtitle());
        // The color is turned into #RRGGBB; the mask drops the alpha byte, so 0xFF888888 becomes
        // "#888888".
        int textColor = getResources().getColor(R.color.gray);
        String hexColor = String.format("#%06X", (0xFFFFFF & textColor));
        String html = "<font size=\"2\" color=\"" + hexColor + "\">" + program.getDescription() + "</font>";
        ((WebView) findViewById(R.id.program_description)).loadData(html, "text/html; charset=UTF-8", null);

        // activation button and www link
        findViewById(R.id.program_button).setOnClickListener(this);
        findViewById(R.id.program_www).setOnClickListener(this);

        // expand size at the bottom
        parallax.post(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.empty_space).getLayoutParams().height = getDistanceToExpand();
            }
        });
    }

    private void makeAnimations() {
        // fade out the button
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            findViewById(R.id.program_button)
                    .animate()
                    .alpha(0.f)
                    .setInterpolator(interpolator)
                    .setDuration(durationOut);
        } else {
            findViewById(R.id.program_button).setVisibility(View.INVISIBLE);
        }

        // Removing the listener stops a second tap from starting the animations again or adding a
        // second form.
        findViewById(R.id.program_button)
                .setOnClickListener(null);

        // The distance is measured before anything moves, and the animation scales it from 0 up to
        // this value.
        final int distance = QponActivityHelper.getDistanceToScroll(findViewById(R.id.program_name));
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Each frame scrolls to the interpolated fraction of the distance; with a distance
                // of 400 px, a time of 0.5 scrolls to 200 px.
                parallax.smoothScrollTo(0, (int) (interpolatedTime * distance));
            }
        };
        animation.setDuration(durationExpanding);
        // The scroll waits until the button fade (durationOut) has finished.
        animation.setStartOffset(durationOut);
        animation.setInterpolator(interpolator);
        parallax.startAnimation(animation);

        // show phone verification after a delay
        parallax.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((LinearLayout) findViewById(R.id.content)).addView(initPhoneVerifyView(), 1);

                findViewById(R.id.program_button).setVisibility(View.GONE);

            }
        }, durationOut + durationExpanding);
    }

    private View initPhoneVerifyView() {
        // The view is inflated without a parent; the caller attaches it.
        View v = getLayoutInflater().inflate(R.layout.activity_program_inactive_phone, null, false);
        v.findViewById(R.id.program_verify_button).setOnClickListener(this);
        return v;
    }

    /**
     * The image is scaled to the background's aspect. For a 1080 px screen and an 800x600
     * background, the height is 1080 / 800 * 600 = 810. A result of 0 or less, for example when
     * the height is 0, falls back to the 640x350 aspect.
     */
    private int getImageHeight(int screenWidth) {
        int imageHeight = (int) (screenWidth / (float) initialWidth * initialHeight);
        if (imageHeight <= 0) {
            imageHeight = (int) (screenWidth / (float) IMAGE_WIDTH * IMAGE_HEIGHT);
        }
        return imageHeight;
    }

    private int getDistanceToExpand() {

        int beginMove = QponActivityHelper.getDistanceToScroll(findViewById(R.id.program_name));
        int top = QponActivityHelper.getY(findViewById(R.id.empty_space));
        // This is the space left between the spacer's top and the bottom of the screen.
        int bottom = Util.getScreenSize().y - top;
        // Making the spacer this tall lets the content scroll far enough to bring the name to the
        // top, even when the content is short.
        return beginMove + bottom;
    }

    @Override
    public void onReceivedResponse(VerifyResponse verifyResponse) {
        // A null response means the request failed, so the user gets a network toast and the
        // screen stays open.
        if (verifyResponse == null) {
            // error
            Toast.makeText(this, getString(R.string.sign_in_network_fail), Toast.LENGTH_SHORT).show();
        } else {
            if (verifyResponse.isValid()) {
                // registered
                Intent returnIntent = new Intent();
                // The program goes back in the result so the list screen can open the active
                // program screen with it.
                returnIntent.putExtra(EXTRA_PROGRAM, program);
                setResult(RESPONSE_ACTIVATED, returnIntent);
                finish();

            } else {
                // invalid code
                Toast.makeText(this, getString(R.string.program_verify_invalid), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
