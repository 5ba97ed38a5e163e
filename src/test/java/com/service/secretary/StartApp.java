/*
 * Starts the app the way the launcher does and records what the first screen shows. The activity
 * class comes from the package's launch intent, and the test waits until the menu data and the
 * report total card have loaded. It then writes the application and activity class names, the
 * title, the tab titles and each shown text of the months page to a file and to standard output.
 * Finally it lays the window out at 1080 by 1920 pixels and saves a drawing of it as a PNG.
 */
package com.service.secretary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * Starts the app in its host as Android does: Robolectric creates MyApplication from the manifest
 * and the activity of the launcher intent. Writes what the first screen shows to
 * target/start-app.txt (and the output) and a picture of it to target/start-app.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// asSubclass throws ClassCastException if the launcher activity is not a MainActivity.
		MainActivity activity = (MainActivity)Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(MainActivity.class), launcher).setup().get();
		// Polls up to 300 times, 10 ms apart, draining the main looper; if loading never finishes,
		// whatever is shown at that point is written.
		for(int i = 0; i < 300 && (activity.menuData == null || activity.pagerAdapter.monthsPage == null
				|| activity.pagerAdapter.monthsPage.reportTotalCard == null || activity.pagerAdapter.monthsPage.reportTotalCard.report == null); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		View screen = activity.getWindow().getDecorView();
		StringBuilder text = new StringBuilder("Application: " + context.getClass().getName() + "\nActivity: " + activity.getClass().getName() + "\n");
		text.append("Title: ").append(activity.menuAdapter.title).append("\nTabs:");
		for(int i = 0; i < activity.pagerAdapter.getCount(); i++)
		{
			text.append(" [").append(activity.pagerAdapter.getPageTitle(i)).append("]");
		}
		text.append("\nTexts of the shown tab:\n");
		appendTexts(activity.pagerAdapter.monthsPage.getView(), text);
		new File("target").mkdirs();
		try(PrintWriter out = new PrintWriter(new File("target/start-app.txt"), "UTF-8"))
		{
			out.print(text);
		}
		System.out.print(text);

		// Measures and lays out the decor view by hand at a fixed phone size, since it can only be
		// drawn once laid out.
		screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try(FileOutputStream png = new FileOutputStream("target/start-app.png"))
		{
			// PNG is lossless, so the quality 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		// The assertion comes last so the files are written even when the tab count is wrong.
		assertEquals(2, activity.pagerAdapter.getCount());
	}

	/**
	 * Walks the view tree depth first, adding one line for each shown, non-empty TextView, with
	 * its line breaks turned into spaces so each text stays on one line.
	 */
	static void appendTexts(View view, StringBuilder text)
	{
		if(view instanceof TextView && view.isShown() && ((TextView)view).getText().length() > 0)
		{
			text.append("  ").append(((TextView)view).getText().toString().replace('\n', ' ')).append('\n');
		}
		if(view instanceof ViewGroup)
		{
			for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
			{
				appendTexts(((ViewGroup)view).getChildAt(i), text);
			}
		}
	}
}
