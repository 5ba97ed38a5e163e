package app.db;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a screen's ViewPager, with the titles its tab strip shows. A subclass creates each
 * page and binds the pages the pager creates or restores after a recreation.
 */
public abstract class TabPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener
{
	public interface PageChangeListener
	{
		/** tab is the page's position among the tabs, restored is true when no page change happened */
		void onPageChanged(int position, int tab, boolean changed, boolean restored);
	}

	public static class Tab
	{
		public int id;
		public String title;
		public int position;
	}

	public final Context context;
	public final ViewPager pager;
	public final List<Tab> tabs = new ArrayList<Tab>();
	public Bundle arguments;
	public PageChangeListener pageChangeListener;

	public TabPagerAdapter(FragmentActivity activity, ViewPager pager)
	{
		super(activity.getSupportFragmentManager());
		this.context = activity;
		this.pager = pager;
		pager.addOnPageChangeListener(this);
	}

	/** Creates the page at the position */
	public abstract Fragment createPage(int position);

	/** Called with each page the pager creates or restores */
	public void bindPage(Fragment fragment, int position)
	{
	}

	public void addPage(int titleId, int id)
	{
		Tab tab = new Tab();
		tab.id = id;
		tab.title = context.getString(titleId);
		tab.position = tabs.size();
		tabs.add(tab);
		notifyDataSetChanged();
	}

	/** Shows the pages in the pager, at the position */
	public void selectPage(int position, boolean smoothScroll)
	{
		if(pager.getAdapter() != this)
		{
			pager.setAdapter(this);
		}
		pager.setCurrentItem(position, smoothScroll);
	}

	public int getCurrentPage()
	{
		return pager.getCurrentItem();
	}

	/** Lets the listener fit the options menu to the page shown */
	public void updateOptionsMenu()
	{
		int page = getCurrentPage();
		if(pageChangeListener != null)
		{
			pageChangeListener.onPageChanged(page, page, false, true);
		}
	}

	public void release()
	{
		pager.removeOnPageChangeListener(this);
		pageChangeListener = null;
	}

	@Override
	public int getCount()
	{
		return tabs.size();
	}

	@Override
	public Fragment getItem(int position)
	{
		return createPage(position);
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		return tabs.get(position).title;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		Fragment fragment = (Fragment)super.instantiateItem(container, position);
		bindPage(fragment, position);
		return fragment;
	}

	@Override
	public void onPageSelected(int position)
	{
		if(pageChangeListener != null)
		{
			pageChangeListener.onPageChanged(position, position, true, false);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}
}
