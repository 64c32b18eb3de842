/*
 * Shows the user's favourites: an instruction text when FavouritesManager has none, otherwise a
 * list fragment holding them. While resumed it is registered on GlobalEventBus, and each
 * EventQponEdited rebuilds the content, as does each onResume, which also records a
 * SHOW_FAVOURITES stat. Both show methods reuse the fragment already in content_view when
 * huskFragment returns it, so switching between list and instructions replaces the container's
 * fragment.
 */
package pl.brilevio.brilevio.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.bus.GlobalEventBus;
import pl.brilevio.brilevio.bus.event.EventQponEdited;
import pl.brilevio.brilevio.fragment.qpons.FuckingQponsListFragment;
import pl.brilevio.brilevio.stats.StatsManager;
import pl.brilevio.brilevio.stats.StatsType;
import pl.brilevio.brilevio.user.FavouritesManager;
import pl.brilevio.brilevio.util.Util;

public class FavouritesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content_view container is filled on resume, not here.
        setContentView(R.layout.activity_with_container);
        ToolbarHelper.initToolbar(this);


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so edit events only arrive while the screen is in
        // the foreground.
        GlobalEventBus.get().register(this);
        StatsManager.getInstance().add(StatsType.SHOW_FAVOURITES, null);
        refreshContent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        GlobalEventBus.get().unregister(this);
    }

    /**
     * Called through the event bus for each EventQponEdited while registered, so an edited or
     * unfavourited item changes the view at once.
     */
    public void onEvent(EventQponEdited event) {
        refreshContent();
    }

    private void refreshContent() {
        // An empty favourites list shows the instructions instead of an empty list.
        if (FavouritesManager.getInstance().getAll().size() < 1) {
            showInstructions();
        } else {
            showList();
        }
    }

    private void showList() {
        FuckingQponsListFragment fragment = Util.huskFragment(FuckingQponsListFragment.class,
                getSupportFragmentManager().findFragmentById(R.id.content_view));
        // A null result from huskFragment means the container does not hold a usable list
        // fragment, so a new one is created with the current favourites.
        if (fragment == null) {
            fragment = FuckingQponsListFragment.createInstance(FavouritesManager.getInstance().getAll(), true, true);
        }
        // An attached list just gets the fresh favourites; otherwise the new fragment replaces
        // whatever content_view holds, such as the instructions, without a back-stack entry.
        if (fragment.isAdded()) {
            fragment.setQpons(FavouritesManager.getInstance().getAll());
        }else{
            getSupportFragmentManager().beginTransaction()
                    .disallowAddToBackStack()
                    .replace(R.id.content_view, fragment)
                    .commit();
        }
    }

    private void showInstructions() {
        FavoritesInstructionsFragment fragment = Util.huskFragment(FavoritesInstructionsFragment.class,
                getSupportFragmentManager().findFragmentById(R.id.content_view));
        if (fragment == null)
            fragment = new FavoritesInstructionsFragment();
        // Instructions already on screen are left as they are.
        if (!fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction()
                    .disallowAddToBackStack()
                    .replace(R.id.content_view, fragment)
                    .commit();
        }

    }

    /**
     * Public and static so the framework can re-create it on its own after the activity is
     * rebuilt.
     */
    public static class FavoritesInstructionsFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            TextView textView = new TextView(inflater.getContext());
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(22f);
            textView.setTextColor(Color.WHITE);
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            SpannableStringBuilder str = new SpannableStringBuilder();
            str.append(getActivity().getString(R.string.instruction_for_favorites_1))
                    .append("  ");
            // Two spaces are appended and the span covers only the last one, which is drawn as the
            // heart icon, giving first text, space, icon, space, second text.
            str.setSpan(new ImageSpan(getActivity(), R.drawable.ic_action_heart_white), str.length() - 1,
                    str.length(), 0);
            str.append(" ")
                    .append(getActivity().getString(R.string.instruction_for_favorites_2));
            textView.setText(str);
            return textView;
        }
    }
}
