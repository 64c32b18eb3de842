/*
 * Hosts a ViewPager with two tabs whose pages are supplied to SlidesAdapter as FragmentCreator
 * callbacks: MainFragment and the downloadable newspaper list. A PagerSlidingTabStrip is styled
 * and bound to the pager. This fragment is the strip's page change listener, and onPageSelected
 * logs the chosen tab's title to StatsManager.
 */
package pl.brilevio.brilevio.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.activity.BaseActivity;
import pl.brilevio.brilevio.adapter.SlidesAdapter;
import pl.brilevio.brilevio.fragment.newspapers.DownloadNewspapersListFragment;
import pl.brilevio.brilevio.stats.StatsManager;

public class ViewPagerFragment extends Fragment implements ViewPager.OnPageChangeListener {

    public final static String TAG = ViewPagerFragment.class.getSimpleName();
    private SlidesAdapter _adapter;

    public ViewPagerFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_view_pager, container, false);

        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);

        // The child fragment manager makes the pages children of this fragment, so they follow its
        // lifecycle.
        _adapter = new SlidesAdapter(getChildFragmentManager());
        // The order of the addFragment calls sets the tab order: section 1 first, section 4
        // second.
        _adapter.addFragment(getString(R.string.title_section1), new SlidesAdapter.FragmentCreator() {
            @Override
            public Fragment createInstance() {
                return new MainFragment();
            }
        });
        _adapter.addFragment(getString(R.string.title_section4), new SlidesAdapter.FragmentCreator() {
            @Override
            public Fragment createInstance() {
                return DownloadNewspapersListFragment.createInstance(true);
            }
        });

        viewPager.setAdapter(_adapter);
        // The listener is given to the strip, not to the pager; the strip passes page events on to
        // it.
        tabs.setOnPageChangeListener(this);
        tabs.setIndicatorColorResource(R.color.red);
        tabs.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.tabs_indicator_stroke_height));
        tabs.setDividerColorResource(R.color.white);
        tabs.setOverScrollMode(ViewPager.OVER_SCROLL_NEVER);
        tabs.setAllCaps(false);

        // Called after viewPager.setAdapter because the strip builds its tabs from the pager's
        // adapter and page titles.
        tabs.setViewPager(viewPager);

        return rootView;
    }

    // INTERFACE OnPageChangeListener --------------------------------------------------------------
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The page title is cast to String for the stats call; the titles passed to addFragment
        // are strings from getString.
        StatsManager.getInstance().click(BaseActivity.STATS_CURRENT_ACTIVITY,
                "tab_bar", "page", (String) _adapter.getPageTitle(position));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
