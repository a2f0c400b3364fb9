package pager;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager of fragment tabs. Each tab has a page id of the subclass's choosing, so tabs can be left
 * out; createFragment and restoreFragment receive that page id, not the tab position.
 */
public abstract class TabPagerAdapter extends FragmentPagerAdapter {

	public interface OnTabChangeListener {
		/**
		 * Called with the tab position and page id of the tab shown; isSliding when the user swiped.
		 */
		void onTabChanged(int visibleIndex, int page, boolean visible, boolean isSliding);
	}

	protected Activity activity;
	protected Bundle args;
	private final ViewPager pager;
	private final List<Integer> titles = new ArrayList<>();
	private final List<Integer> pages = new ArrayList<>();
	private OnTabChangeListener tabChangeListener;
	private boolean sliding;

	public TabPagerAdapter(AppCompatActivity activity, ViewPager pager) {
		super(activity.getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		this.activity = activity;
		this.pager = pager;
		pager.setAdapter(this);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				sliding = state != ViewPager.SCROLL_STATE_IDLE;
			}

			@Override
			public void onPageSelected(int position) {
				if (tabChangeListener != null)
					tabChangeListener.onTabChanged(position, pages.get(position), true, sliding);
			}
		});
	}

	public abstract Fragment createFragment(int page);

	/**
	 * Hands over a fragment the system kept or recreated for the page.
	 */
	public abstract void restoreFragment(Fragment fragment, int page);

	public void setArgs(Bundle args) {
		this.args = args;
	}

	public void setOnTabChangeListener(OnTabChangeListener listener) {
		tabChangeListener = listener;
	}

	public void addTab(int titleRes, int page) {
		titles.add(titleRes);
		pages.add(page);
		notifyDataSetChanged();
	}

	/**
	 * Moves to the page's tab at once; showTab slides there.
	 */
	public void selectTab(int page) {
		pager.setCurrentItem(pages.indexOf(page), false);
	}

	public void showTab(int page) {
		pager.setCurrentItem(pages.indexOf(page), true);
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public Fragment getItem(int position) {
		return createFragment(pages.get(position));
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		restoreFragment(fragment, pages.get(position));
		return fragment;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return activity.getString(titles.get(position));
	}
}
