/*
 * Walks a first launch under Robolectric with native graphics, taking a screenshot at each stage.
 * run starts the launcher activity, jumps to the last guide page and taps it, follows to the
 * welcome screen, and waits for that screen to start its next activity. It then follows that
 * activity to MainActivity and waits until the index grid has items. Screens go into the caller's
 * list in order, and StartTest reuses run to reach the home screen.
 */
package cn.com.hl;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import cn.com.hl.activity.MainActivity;

/**
 * The start command (`mvn test -Dtest=Start`): the shop server stand-in, then the app from its launcher
 * activity as a user starts it on a first run, with a PNG of each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/** Launches the app, taps through the guide and follows its start to MainActivity; screenshots on the way. */
	public static MainActivity run(List<File> screens) throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity activity = Host.launch(Host.launcher(), main);
		screens.add(Host.screenshot(activity, "1-guide"));
		ViewPager guide = (ViewPager) activity.findViewById(R.id.viewpage);
		// No pager, or an activity that is already finishing, means no guide is shown, so the run
		// goes straight on to Host.follow.
		if (guide != null && !activity.isFinishing()) {
			guide.setCurrentItem(guide.getAdapter().getCount() - 1, false);
			Host.idle();
			for (int i = 0; i < guide.getChildCount(); i++) {
				View page = guide.getChildAt(i);
				// Only the page scrolled into view, here the last one, has its left edge at the
				// pager's scroll offset, and clicking that page is what leaves the guide.
				if (page.getLeft() == guide.getScrollX()) {
					page.performClick();
				}
			}
		}
		activity = Host.follow(activity);
		screens.add(Host.screenshot(activity, "2-welcome"));
		final Activity welcome = activity;
		Host.waitFor(() -> org.robolectric.Shadows.shadowOf(welcome).peekNextStartedActivity() != null);
		activity = Host.follow(activity);
		final MainActivity home = (MainActivity) activity;
		Host.waitFor(() -> home.findViewById(R.id.fragment_index_gridview) != null
				&& ((android.widget.GridView) home.findViewById(R.id.fragment_index_gridview)).getCount() > 0);
		screens.add(Host.screenshot(activity, "3-main"));
		return home;
	}

	@Test
	public void start() throws Exception {
		List<File> screens = new ArrayList<File>();
		run(screens);
		for (File f : screens) {
			System.out.println("screen: " + f.getAbsolutePath());
		}
	}
}
