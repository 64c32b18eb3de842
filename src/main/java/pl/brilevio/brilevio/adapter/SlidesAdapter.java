package pl.brilevio.brilevio.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Pair;

import java.util.ArrayList;

/**
 * Holds (creator, title) pairs for a ViewPager and builds each fragment from its creator whenever
 * getItem is asked for that position.
 */
public class SlidesAdapter extends FragmentStatePagerAdapter {
	public interface FragmentCreator {
		Fragment createInstance();
	}

	public ArrayList<Pair<FragmentCreator, String>> _fragments = new ArrayList<>(2);

	public SlidesAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return _fragments.get(position).first.createInstance();
	}

	@Override
	public int getCount() {
		return _fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return _fragments.get(position).second;
	}

	/**
	 * Appends a page at the end; after the adapter is attached, notifyDataSetChanged is needed
	 * before the pager shows it.
	 */
	public void addFragment(String title, FragmentCreator creator) {
		_fragments.add(new Pair<>(creator, title));
	}
}
