/*
 * Shows a map for one coupon passed as a serialized extra, centred on the coupon's place. It loads
 * the coupon's places asynchronously and puts a marker on each. Tapping a marker slides up an info
 * panel with the company name, place description, website and phone. The panel's buttons open the
 * site, dial the number or start navigation. Each marker's snippet holds the place's index in the
 * loaded list, which is how onMarkerClick and onClick find the selected place. The info view is
 * inflated once and is attached to its container only while shown, with the map's bottom padding
 * following its height.
 */
package pl.brilevio.brilevio.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.async.PlacesAsyncTask;
import pl.brilevio.brilevio.model.Place;
import pl.brilevio.brilevio.model.Qpon;
import pl.brilevio.brilevio.util.Util;

public class MapActivity extends BaseActivity
        implements GoogleMap.OnMarkerClickListener, View.OnClickListener, PlacesAsyncTask.PlacesListener {

    /**
     * Intent extra key under which the caller must put a serializable Qpon; onResume reads it
     * without a null check.
     */
    public static final String EXTRA_QPON = "qpon";

    private GoogleMap map;
    private Qpon qpon;
    private Place centerPlace;
    private View infoView;
    /**
     * Index into places of the last tapped marker, parsed from that marker's snippet.
     */
    private int selectedPlace;
    /**
     * Stays null until onPlacesLoaded receives a non-empty list; markers exist only from that
     * point, so marker taps and the call and navigate buttons come after it is set.
     */
    private List<Place> places;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        ToolbarHelper.initToolbar(this);

        // Inflated with no parent, so it has no layout params until onMarkerClick adds it to the
        // container, which must happen before animateUpInfoView sets its height.
        infoView = getLayoutInflater().inflate(R.layout.map_place_info, null, false);
        // The panel itself gets a listener so it is clickable; its id matches no case in onClick,
        // so taps on it do nothing.
        infoView.setOnClickListener(this);
        infoView.findViewById(R.id.place_navigate).setOnClickListener(this);
        infoView.findViewById(R.id.place_call).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // setting up map
        map = ((SupportMapFragment) (getSupportFragmentManager().findFragmentById(R.id.map)))
                .getMap();
        if (map == null) {
            Toast.makeText(this, getString(R.string.map_not_available), Toast.LENGTH_LONG).show();
            Crashlytics.logException(new Exception("NO_MAP_AVAILABLE"));
            finish();
            return;
        }

        qpon = (Qpon) getIntent().getSerializableExtra(EXTRA_QPON);
        centerPlace = qpon.getPlace();

        // loading places
        new PlacesAsyncTask(this, qpon.getId()).execute();
        LatLng centerCoords = centerPlace.getMapPosition();
        map.setMyLocationEnabled(true);
        // Starts centred on the coupon's own place at zoom level 12.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(centerCoords, 12));
        map.setOnMarkerClickListener(this);
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open info panel; only when the panel is detached does it leave the
        // activity.
        if (infoView.getParent() != null)
            animateDownInfoView(infoView);
        else
            super.onBackPressed();
    }

    private void addMarkers(List<Place> places) {
        // adding markers
        for (int k = 0; k < places.size(); k++) {
            LatLng latLng = places.get(k).getMapPosition();
            map.addMarker(new MarkerOptions()
                            .icon(BitmapDescriptorFactory
                                    .fromResource(R.drawable.ic_map_marker))
                            .snippet("" + k)
                            .position(latLng)
            );
        }

    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));

        // Indexes the latest list passed to onPlacesLoaded, which is the list the markers were
        // built from.
        selectedPlace = Integer.parseInt(marker.getSnippet());
        Place place = places.get(selectedPlace);

        ((TextView) infoView.findViewById(R.id.place_company_name))
                .setText(qpon.getCompany().getName());

        ((TextView) infoView.findViewById(R.id.place_description))
                .setText(place.getDescription(), TextView.BufferType.SPANNABLE);

        if (qpon.getCompany().getWWW() != null && !qpon.getCompany().getWWW().isEmpty()) {
            TextView placeWWW = (TextView) infoView.findViewById(R.id.place_www);
            placeWWW.setText(qpon.getCompany().getWWW());
            placeWWW.setOnClickListener(this);
        } else
            infoView.findViewById(R.id.place_www).setVisibility(View.GONE);

        if (place.getPhone() != null && !place.getPhone().isEmpty()) {
            ((Button) infoView.findViewById(R.id.place_phone_number)).setText(place.getPhone());
            infoView.findViewById(R.id.place_call).setVisibility(View.VISIBLE);
        } else
            infoView.findViewById(R.id.place_call).setVisibility(View.GONE);

        if (infoView.getParent() == null) {
            // The height measured here, at the container's width, is the target of the opening
            // animation. animateDownInfoView later reuses it as its starting height.
            infoView.measure(View.MeasureSpec.makeMeasureSpec(findViewById(R.id.map_place_info_container).getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            ((FrameLayout) findViewById(R.id.map_place_info_container)).addView(infoView);
            // Runs only when the panel is not attached: tapping another marker while it is open
            // refreshes its contents in place, with no new measure or animation.
            animateUpInfoView(infoView, 0,
                    infoView.getMeasuredHeight());
        }

        // Returning true marks the tap as handled, so the map skips its default marker behaviour
        // and only the camera move above happens.
        return true;
    }

    /**
     * Grows the panel linearly from startHeight to targetHeight and gives the map the same bottom
     * padding. For example, from 0 to 300 at interpolated time 0.5 both are 150. This keeps the
     * map's visible area above the panel.
     */
    private void animateUpInfoView(final View infoView, final int startHeight,
                                   final int targetHeight) {
        infoView.getLayoutParams().height = startHeight;
        infoView.setVisibility(View.VISIBLE);

        Animation animation = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                infoView.getLayoutParams().height = startHeight
                        + (int) ((targetHeight - startHeight) * interpolatedTime);
                map.setPadding(0, 0, 0, startHeight +
                        (int) ((targetHeight - startHeight) * interpolatedTime));
                infoView.invalidate();
                infoView.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                infoView.setVisibility(View.GONE);
                infoView.setVisibility(View.VISIBLE);
            }
        });

        // 200 ms, starting slowly and speeding up.
        animation.setDuration(200);
        animation.setInterpolator(new AccelerateInterpolator());
        infoView.startAnimation(animation);
    }

    /**
     * Starts from the panel's last measured height and shrinks it and the map padding to 0. For
     * example, from 300 at interpolated time 0.25 both are 225.
     */
    private void animateDownInfoView(final View infoView) {
        infoView.setVisibility(View.VISIBLE);
        final int startHeight = infoView.getMeasuredHeight();

        Animation animation = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                infoView.getLayoutParams().height = (int) (startHeight * (1 - interpolatedTime));
                map.setPadding(0, 0, 0, (int) (startHeight * (1 - interpolatedTime)));
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                ((FrameLayout) findViewById(R.id.map_place_info_container))
                        .removeView(infoView);
            }
        });

        animation.setDuration(200);
        animation.setInterpolator(new DecelerateInterpolator());
        infoView.startAnimation(animation);
    }

    /**
     * Adds the panel's vertical padding and top margin to the company name's padding, margins and
     * measured height. This gives the height down to the bottom of the name. The casts hold only
     * while the panel sits in a FrameLayout and the name in a LinearLayout.
     */
    private int getCompanyNameHeight() {
        View companyName = infoView.findViewById(R.id.place_company_name);
        return infoView.getPaddingTop()
                + infoView.getPaddingBottom()
                + ((FrameLayout.LayoutParams) infoView.getLayoutParams()).topMargin
                + companyName.getPaddingTop()
                + companyName.getPaddingBottom()
                + ((LinearLayout.LayoutParams) companyName.getLayoutParams()).topMargin
                + ((LinearLayout.LayoutParams) companyName.getLayoutParams()).bottomMargin
                + companyName.getMeasuredHeight();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.place_www:
                if (!Util.openUrl(this, Util.getURL(qpon.getCompany().getWWW())))
                    Toast.makeText(this, getString(R.string.cant_open_www), Toast.LENGTH_SHORT).show();
                break;
            case R.id.place_call:
                // ACTION_DIAL only opens the dialer with the number filled in, so the user still
                // confirms the call.
                Intent callIntent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:" + places.get(selectedPlace).getPhone()));
                startActivity(callIntent);
                break;
            case R.id.place_navigate:
                LatLng destination = places.get(selectedPlace).getMapPosition();
                // Builds a Google Maps directions URL with the place's latitude and longitude as
                // the destination; a false result from Util.openUrl means no app could open it.
                if (!Util.openUrl(this, "http://maps.google.com/maps?daddr="
                        + destination.latitude + "," + destination.longitude))
                    Toast.makeText(this, getString(R.string.cant_open_navigation), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onPlacesLoaded(List<Place> places) {
        // A null or empty result is ignored, which leaves the previous list, or null, and adds no
        // markers.
        if (places != null && !places.isEmpty()) {
            this.places = places;
            addMarkers(places);
        }
    }
}
