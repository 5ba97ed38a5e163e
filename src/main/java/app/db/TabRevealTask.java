package app.db;

/** Turns the pager to a page, run with a delay to show the user that the screen has tabs. */
public class TabRevealTask implements Runnable
{
	public final TabPagerAdapter pagerAdapter;
	public final int position;

	public TabRevealTask(TabPagerAdapter pagerAdapter, int position)
	{
		this.pagerAdapter = pagerAdapter;
		this.position = position;
	}

	@Override
	public void run()
	{
		pagerAdapter.selectPage(position, true);
	}
}
