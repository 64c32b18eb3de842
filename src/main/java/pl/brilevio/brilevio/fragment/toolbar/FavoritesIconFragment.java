/*
 * Adds a favourites action to the host's toolbar menu. Tapping it records a stats click and opens
 * FavouritesActivity. While the fragment is resumed it is registered on GlobalEventBus and
 * receives EventQponEdited through onEvent. Each event briefly shows a heart overlay on the action
 * view and plays a scale animation chosen by whether the edited coupon is liked. The Menu saved in
 * onCreateOptionsMenu is the shared state that lets onEvent find that view.
 */
package pl.brilevio.brilevio.fragment.toolbar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.activity.BaseActivity;
import pl.brilevio.brilevio.activity.FavouritesActivity;
import pl.brilevio.brilevio.bus.GlobalEventBus;
import pl.brilevio.brilevio.bus.event.EventQponEdited;
import pl.brilevio.brilevio.stats.StatsManager;

public class FavoritesIconFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = FavoritesIconFragment.class.getSimpleName();

    private Menu _menu;

    public FavoritesIconFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu is never invoked, so the favourites
        // action would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration follows the resumed state, and each register here is paired with the
        // unregister in onPause.
        GlobalEventBus.get().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        GlobalEventBus.get().unregister(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_favorites, menu);

        // Kept so onEvent can find the action view later. Until the menu is created this stays
        // null and onEvent does nothing.
        _menu = menu;

        final MenuItem menuItem = menu.findItem(R.id.action_favorites);
        // Replacing the item with a custom layout means taps reach this fragment's onClick through
        // the view listener set below, not through onOptionsItemSelected.
        MenuItemCompat.setActionView(menuItem, R.layout.menu_favorites_icon);
        MenuItemCompat.getActionView(menuItem).setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        StatsManager.getInstance().click("toolbar", "favorites_activity", "activity", BaseActivity.STATS_CURRENT_ACTIVITY);

        startActivity(new Intent(getActivity(), FavouritesActivity.class));
    }

    public void onEvent(EventQponEdited event) {
        if (_menu != null) {
            final MenuItem menuItem = _menu.findItem(R.id.action_favorites);
            final View view = MenuItemCompat.getActionView(menuItem);
            final View viewHeart = view.findViewById(R.id.heartView);
            viewHeart.setVisibility(View.VISIBLE);

            // A liked coupon plays scale_into and an unliked one plays scale_outo.
            int resId = event.getQpon().isLiked() ? R.anim.scale_into : R.anim.scale_outo;
            Animation anim = AnimationUtils.loadAnimation(getActivity(), resId);

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Hiding the heart again when the animation ends means the overlay is visible
                    // only while an animation runs.
                    viewHeart.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            viewHeart.startAnimation(anim);

        }
    }
}
