package cn.com.hl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.com.hl.activity.MainActivity;
import cn.com.hl.fragment.FragmentIndicator;

import shopserver.ShopServer;

/**
 * Plays Android's part for the app under Robolectric: starts the shop server stand-in once, points the app at it,
 * launches activities as Android would and lets the main thread run until the app has what it waits for.
 */
public class Host {
	private static ShopServer server;

	public static synchronized ShopServer server() {
		if (server == null) {
			server = ShopServer.start(0);
			System.setProperty("hl.server", "http://localhost:" + server.port());
		}
		return server;
	}

	/** The manifest's launcher activity, resolved through the package manager. */
	public static Class<? extends Activity> launcher() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		return Class.forName(info.activityInfo.name).asSubclass(Activity.class);
	}

	public static <T extends Activity> T launch(Class<T> type, Intent intent) {
		server();
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		idle();
		return controller.get();
	}

	/** Starts the activity that `from` asked Android to start, as Android would. */
	public static Activity follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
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
		FragmentIndicator.getTabViews()[3].performClick();
		return signIn(follow(home));
	}

	/** The seed user logs in on the login screen; follows the app to the home screen. */
	public static MainActivity signIn(final Activity login) throws Exception {
		((TextView) login.findViewById(R.id.username_1)).setText("13800000000");
		((TextView) login.findViewById(R.id.password_1)).setText("123456");
		login.findViewById(R.id.login).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		return (MainActivity) follow(login);
	}

	/** Runs the main thread (and its clock) until the condition holds; fails after a while. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!Boolean.TRUE.equals(condition.call())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
			idle();
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Saves the activity's window as a PNG and returns the file. */
	public static File screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
