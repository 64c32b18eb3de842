/*
 * Connects a SearchView in the options menu to the global event bus. Each edit restarts an 800 ms
 * timer and stores the text in one shared EventSearchQueryChanged. When the timer fires or the
 * user submits, submit() posts that event unless it matches the last query posted. One of the
 * setupSearchView overloads has to run first, because it fetches the SearchView and registers this
 * fragment as its listener. Expanding the action view hides the other menu items; collapsing shows
 * them again and posts an empty query.
 */
package pl.brilevio.brilevio.fragment;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import pl.brilevio.brilevio.BrilevioApplication;
import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.activity.BaseActivity;
import pl.brilevio.brilevio.bus.GlobalEventBus;
import pl.brilevio.brilevio.bus.event.EventSearchQueryChanged;
import pl.brilevio.brilevio.stats.StatsManager;

public class SearchableFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, View.OnFocusChangeListener {

    public final static String TAG = SearchableFragment.class.getSimpleName();

    private SearchView _searchView;
    private String _lastSubmitted;
    /**
     * A single instance is reused for every post, and it also carries the pending text from
     * onQueryTextChange to the delayed run.
     */
    private EventSearchQueryChanged _event = new EventSearchQueryChanged();

    private Menu _menu;
    private MenuItem _searchItem;
    /**
     * Created with no looper argument, so it posts to the thread that built the fragment.
     */
    private Handler _handler = new Handler();
    /**
     * Submits whatever text the event holds when the delay runs out, so only the last edit in a
     * burst is searched.
     */
    private Runnable _searchTask = new Runnable() {
        @Override
        public void run() {
            onQueryTextSubmit(_event.getQuery());
        }
    };

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Cancels any pending delayed run, so an explicit submit is not followed by a second
        // delayed submit of the same text.
        _handler.removeCallbacks(_searchTask);
        submit(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Each keystroke cancels and reschedules the run. For example, typing "abc" within 800 ms
        // gives one search, 800 ms after the "c".
        _handler.removeCallbacks(_searchTask);
        _handler.postDelayed(_searchTask, 800);
        // Empty text is stored as null, so a cleared box and a closed view both count as "no
        // query" in submit's duplicate check.
        if (query != null && !query.isEmpty()) {
            _event.setQuery(query);
        }else {
            _event.setQuery(null);
        }
        // Returning false leaves the SearchView's own text-change handling in place.
        return false;
    }

    @Override
    public boolean onClose() {
        _event.setQuery(null);
        _lastSubmitted = null;
        GlobalEventBus.get().post(_event);
        return true;
    }

    public void setupSearchView(Menu menu, MenuItem searchItem, boolean isAlwaysExpanded) {
        setupSearchViewCommon(searchItem);
        // Stored for the expand and collapse listeners, which walk every item in this menu.
        _menu = menu;
        if (isAlwaysExpanded) {
            // An always-expanded view stays open, so the collapse-on-demand flags are applied only
            // in the other branch.
            _searchView.setIconifiedByDefault(false);
        } else {
            MenuItemCompat.setShowAsAction(
                    searchItem, MenuItem.SHOW_AS_ACTION_IF_ROOM |
                            MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                StatsManager.getInstance().click(BaseActivity.STATS_CURRENT_ACTIVITY, "search_expand");
                // Hides every other menu item while the search field is open; only the expanded
                // item itself stays visible.
                for (int i = 0; i < _menu.size(); i++) {
                    MenuItem element = _menu.getItem(i);
                    if (element != item) {
                        element.setVisible(false);
                    }
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                StatsManager.getInstance().click(BaseActivity.STATS_CURRENT_ACTIVITY, "search_collapse");
                for (int i = 0; i < _menu.size(); i++) {
                    MenuItem element = _menu.getItem(i);
                    element.setVisible(true);
                }
                // A fresh event with no query is posted on collapse, and _lastSubmitted is
                // cleared so the same query can be searched again.
                _lastSubmitted = null;
                GlobalEventBus.get().post(new EventSearchQueryChanged());
                return true;  // Return true to collapse action view
            }
        });
    }

    /**
     * Sets up a permanently open field and requests focus. It does not set _menu and registers no
     * expand listener, so the menu-hiding logic does not apply here.
     */
    public void setupSearchView(MenuItem searchItem) {
        setupSearchViewCommon(searchItem);
        _searchView.setIconifiedByDefault(false);
        _searchView.setFocusableInTouchMode(true);
        _searchView.setQueryHint(BrilevioApplication.getInstance().getString(R.string.action_search));
        _searchView.requestFocus();
    }

    private void setupSearchViewCommon(MenuItem searchItem) {
        _searchItem = searchItem;
        _searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        _searchView.setOnQueryTextListener(this);
        _searchView.setOnCloseListener(this);
        _searchView.setOnQueryTextFocusChangeListener(this);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // When focus leaves, the box text is reset to the stored query without submitting it. If
        // no query is stored, the action view collapses.
        if (!hasFocus) {
            _searchView.setQuery(_event.getQuery(), false);
            if (_event.getQuery() == null) {
                MenuItemCompat.collapseActionView(_searchItem);
            }
        }
    }

    /**
     * Drops a null following a null and a string equal to the previous one; for example, "pizza"
     * then "pizza" posts once, while "pizza" then null posts twice. The stats call happens before
     * the event is updated and posted.
     */
    private void submit(String text) {
        // filter duplicate requests
        if ((text == null && _lastSubmitted == null) ||
                (_lastSubmitted != null && text != null && text.equals(_lastSubmitted))) {
            return;
        }

        StatsManager.getInstance().search(text, BaseActivity.STATS_CURRENT_ACTIVITY);
        _event.setQuery(text);
        _lastSubmitted = text;

        GlobalEventBus.get().post(_event);
    }
}
