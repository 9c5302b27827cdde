/*
 * Backs a tabbed pager: page count and titles come from pairs registered through addFragment,
 * while getItem builds fresh fragments by position. Register pages before the pager first asks for
 * its count.
 */
package app.garrevio.mirrorlite.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.garrevio.mirrorlite.fragments.BookGridFragment;
import app.garrevio.mirrorlite.fragments.PatientGridFragment;
import app.garrevio.mirrorlite.fragments.RepGridFragment;
import app.garrevio.mirrorlite.fragments.ToolsGridFragment;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

	private final List<Fragment> fragments = new ArrayList<>();
	private final List<String> titles = new ArrayList<>();


	public TabPagerAdapter(FragmentManager fm) {
		super(fm);
	}


	// Number of pages
	@Override
	public int getCount() {
		return fragments.size();
	}

	// Title of the page at the given position
	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}


	// Creates the fragment for the tab at the given position
	@Override
	public Fragment getItem(int position) {
		// Positions 0 to 3 map to fixed fragment types, and the instances given to addFragment are
		// not returned here. Any other position returns null.
		switch (position) {
			case 0:
				return new RepGridFragment();
			case 1:
				return new BookGridFragment();
			case 2:
				return new ToolsGridFragment();
			case 3:
				return new PatientGridFragment();
		}
		return null;
	}


	public void addFragment(Fragment fragment, String title) {
		// Fragments and titles are added together, so both lists share one index for getCount and
		// getPageTitle.
		fragments.add(fragment);
		titles.add(title);
	}



}
