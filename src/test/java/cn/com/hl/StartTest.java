/*
 * Checks three start-up paths: a full first run through Start.run, a connection lost while the
 * welcome screen checks for updates, and a device with no active network. Tests that talk to the
 * server reset it first. They drive activities through Host and read dialogs and started intents
 * through Robolectric's shadows.
 */
package cn.com.hl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import cn.com.hl.activity.MainActivity;
import cn.com.hl.activity.WelcomeActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstRunGoesThroughGuideAndWelcomeToHomeWithServerData() throws Exception {
		Host.server().reset();
		MainActivity home = Start.run(new ArrayList<File>());
		assertTrue(((GridView) home.findViewById(R.id.fragment_index_gridview)).getCount() > 0);
		assertEquals("新鲜水果", ((TextView) home.findViewById(R.id.fragment_index_title1)).getText().toString());
	}

	@Test
	public void networkLostDuringTheUpdateCheckOffersARetryThatGoesOnToMain() throws Exception {
		Host.server().reset();
		final WelcomeActivity welcome = Host.launch(WelcomeActivity.class, new Intent());
		// The wait runs inside Host.offline so the update check fails and its dialog appears; the
		// retry click below happens only after the block has returned.
		Host.offline(() -> {
			Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
			return null;
		});
		// The positive button is the retry, and the assertion below requires it to go on and start
		// MainActivity.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_positive).performClick();
		Host.waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutNetworkTheWelcomeScreenOffersTheNetworkSettingsAndGoesNoFurther() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app find no connection before the welcome screen is even
		// launched.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		WelcomeActivity welcome = Host.launch(WelcomeActivity.class, new Intent());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("没有可用的网络", shadowOf(dialog).getTitle().toString());
		// No started intent shows that the welcome screen stopped at the dialog and did not move
		// on.
		assertNull(shadowOf(welcome).getNextStartedActivity());
	}
}
