/*
 * Runs the app under Robolectric the way Android and a user would. `server()` starts one
 * `ShopServer` per JVM and publishes its URL in the `hl.server` system property. `launch` calls it
 * first, so every activity it builds already sees that address. `follow` takes the intent the app
 * last started and launches it, which is how tests chain from one screen to the next. `waitFor`
 * and `idle` move the paused main looper forward, so work the app posts from background threads
 * gets to run. The remaining helpers fake touches, pull-to-refresh, lost network and activity
 * results, and read texts and dialogs.
 */
package cn.com.hl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

import cn.com.hl.activity.MainActivity;
import cn.com.hl.fragment.FragmentIndicator;

import shopserver.ShopServer;

/**
 * Plays Android's part for the app under Robolectric: starts the shop server stand-in once, points the app at it,
 * launches activities as Android would and lets the main thread run until the app has what it waits for.
 */
public class Host {
	/**
	 * Shared by every test in the JVM. It is created on the first call to `server()` and never
	 * stopped or replaced here, so tests reset its data rather than restart it.
	 */
	private static ShopServer server;

	/**
	 * Synchronized so that two callers cannot start two servers. The property's port comes from
	 * `port()`, not from the 0 passed to `start`.
	 */
	public static synchronized ShopServer server() {
		if (server == null) {
			server = ShopServer.start(0);
			// This must be set before any activity reads the server address, which is why `launch`
			// calls `server()` before building the activity.
			System.setProperty("hl.server", "http://localhost:" + server.port());
		}
		return server;
	}

	/** The manifest's launcher activity, resolved through the package manager. */
	public static Class<? extends Activity> launcher() throws Exception {
		// `setPackage` limits the lookup to this app's own activities, so the launcher of another
		// installed package cannot be returned.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		// If no launcher activity resolves, `resolveActivity` returns null and this line throws.
		return Class.forName(info.activityInfo.name).asSubclass(Activity.class);
	}

	public static <T extends Activity> T launch(Class<T> type, Intent intent) {
		// Makes sure the server and `hl.server` exist before the activity's `onCreate` runs.
		server();
		// `setup()` drives the activity through create, start, resume and becoming visible. The
		// `idle()` after it then runs whatever the activity posted while starting.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		idle();
		return controller.get();
	}

	/** Starts the activity that `from` asked Android to start, as Android would. */
	public static Activity follow(Activity from) throws Exception {
		// `getNextStartedActivity` consumes the intent, so each started screen is followed once.
		// The application's shadow is checked second because an intent can be started from the
		// application context rather than from the activity.
		Intent next = shadowOf(from).getNextStartedActivity();
		// When neither the activity nor the application started anything, the caller gets null
		// rather than an exception.
		if (next == null) {
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		if (next == null) {
			return null;
		}
		Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		return launch(type, next);
	}

	/** A guest taps the "My" tab, which asks for a login: the seed user logs in there and the app goes back home. */
	public static MainActivity logIn(MainActivity home) throws Exception {
		// Tab 3 is the tab whose click sends a guest to the login screen. `follow` picks up that
		// started login activity.
		FragmentIndicator.getTabViews()[3].performClick();
		return signIn(follow(home));
	}

	/** The seed user logs in on the login screen; follows the app to the home screen. */
	public static MainActivity signIn(final Activity login) throws Exception {
		((TextView) login.findViewById(R.id.username_1)).setText("13800000000");
		((TextView) login.findViewById(R.id.password_1)).setText("123456");
		login.findViewById(R.id.login).performClick();
		// Login answers asynchronously. `peekNextStartedActivity` looks at the started intent
		// without consuming it, so `follow` can still take it afterwards.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		return (MainActivity) follow(login);
	}

	/** Runs the main thread (and its clock) until the condition holds; fails after a while. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 20 seconds of wall-clock time. The condition is checked before the first
		// sleep, so a condition that already holds returns at once.
		long end = System.currentTimeMillis() + 20000;
		while (!Boolean.TRUE.equals(condition.call())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// The real sleep gives the app's background threads time to talk to the server.
			// `idle()` then runs on the main thread whatever they posted.
			Thread.sleep(20);
			idle();
		}
	}

	public static void idle() {
		// Advances the paused main looper's clock by 100 ms and runs every task due in that
		// window, including delayed posts such as a 50 ms animation step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Hands a finished activity's result to the activity that started it for one, as Android does. */
	public static void returnResult(Activity from, Activity to) {
		// Only a finishing activity has a result to hand back, so the step fails on one that is
		// still open.
		assertTrue(from.isFinishing());
		// The finished activity's own intent is what its starter passed to
		// `startActivityForResult`. Passing it lets the starter's shadow match the result to that
		// request before `onActivityResult` runs.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		idle();
	}

	/** The text of the TextView with the id, in an activity or under a view. */
	public static String text(Object parent, int id) {
		// `parent` must be an `Activity` or a `View`; anything else throws `ClassCastException`.
		View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	/** The text of the MessageDialog on screen, or null. */
	public static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Gives null when no dialog has been shown, when the latest one is dismissed, or when it
		// has no message view.
		TextView message = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(R.id.dialog_message_text);
		return message == null ? null : message.getText().toString();
	}

	/** The view of the list's row (0 = the first of the app's rows, after the list's own headers); scrolls to it if it is not shown. */
	public static View row(ListView list, int index) {
		// Turns the app's row index into an adapter position. For example, with one
		// pull-to-refresh header, index 0 is position 1.
		int position = index + list.getHeaderViewsCount();
		idle();
		// Only laid-out rows have child views, and `getChildAt` counts from the first visible
		// position. For example, if position 5 is first on screen, position 7 is child 2; position
		// 20 is scrolled to first.
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
			list.setSelection(position);
			idle();
		}
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** A finger dragging across the view from (x, y) by (dx, dy) and letting go; the main thread has not run yet. */
	public static void drag(View view, float x, float y, float dx, float dy) {
		// All events share down time `t`. The moves are spaced 10 ms apart and the finger lifts at
		// `t + 110`.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten equal steps. For example, a `dy` of -790 moves the finger 79 px per event and
			// ends exactly at `y + dy`.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	/** A finger pulling the list up past its last row to load more: fails if that starts no refresh; waits until it is done. */
	public static void pullUp(PullToRefreshAdapterViewBase<?> pull) throws Exception {
		AbsListView list = pull.getRefreshableView();
		// Subtracting the footers selects the app's last row rather than the pull-to-refresh
		// footer, so the list sits at its end before the drag.
		list.setSelection(list.getCount() - 1 - (list instanceof ListView ? ((ListView) list).getFooterViewsCount() : 0));
		idle();
		assertFalse("already refreshing", pull.isRefreshing());
		// The finger starts 5 px above the bottom and ends at y = 0. For a height of 800, it goes
		// from 795 up by 795.
		drag(pull, pull.getWidth() / 2f, pull.getHeight() - 5, 0, 5 - pull.getHeight());
		// `drag` does not run the main thread, so this reads the refresh state that the touch
		// events alone set.
		assertTrue("the drag started no refresh", pull.isRefreshing());
		waitFor(() -> !pull.isRefreshing());
	}

	/** Saves the activity's window as a PNG and returns the file. */
	public static File screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// At least 1×1, because `createBitmap` rejects a zero width or height, which a window that
		// was never laid out would have.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory the tests run in.
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		// Quality 100 is ignored for PNG, which is lossless.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** Runs the step with the phone's network cut (no active network), then gives the network back. */
	public static <T> T offline(Callable<T> step) throws Exception {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Remembers the current network so the `finally` block can put back exactly what was
		// there.
		NetworkInfo network = manager.getActiveNetworkInfo();
		// With no active network info, the app sees the phone as offline.
		shadowOf(manager).setActiveNetworkInfo(null);
		try {
			T result = step.call();
			// Idling before the `finally` block lets work the step posted run while the phone is
			// still offline. The network is restored even if the step throws.
			idle();
			return result;
		} finally {
			shadowOf(manager).setActiveNetworkInfo(network);
		}
	}

	/** Waits for the image loader to set the view's picture and fails if it was decoded without colours (alpha only). */
	public static void assertLoadedInColour(ImageView view) throws Exception {
		waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
		// An `ALPHA_8` bitmap keeps only an alpha channel, so such a picture would draw without
		// its colours.
		assertNotEquals(Bitmap.Config.ALPHA_8, ((BitmapDrawable) view.getDrawable()).getBitmap().getConfig());
	}
}
