/*
 * Robolectric tests that drive the account screens through their views against the shop server
 * that Host controls. They cover the update at launch, login and register with their input checks,
 * forgotten and changed passwords, personal info, and the personal centre. Each test resets the
 * server, starts the app with Start.run, moves between screens with Host.follow, and polls
 * background work with Host.waitFor. The session is kept in the preferences file that prefs opens,
 * so tests read login_state and sessionid there to see what a login or logout stored.
 */
package cn.com.hl;

import static cn.com.hl.Host.dialogText;
import static cn.com.hl.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.hl.activity.LoginActivity;
import cn.com.hl.activity.MainActivity;
import cn.com.hl.activity.RegisterActivity;
import cn.com.hl.activity.UpdateEditionActivity;
import cn.com.hl.activity.VipCategoryActivity;
import cn.com.hl.fragment.FragmentIndicator;
import cn.com.hl.fragment.PersonalCenterFragment;
import cn.com.hl.model.CartBean;
import cn.com.hl.service.CartDao;
import cn.com.hl.service.DownloadService;

/** Jobs 2, 12, 13: app update, login, register, passwords, personal info and the personal centre. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Test
	public void newerVersionAtStartIsDownloadedWithProgressAndHandedToTheInstaller() throws Exception {
		Host.server().reset();
		Start.run(new ArrayList<File>());
		// The newer version is set only after Start.run, so just the relaunch below finds it.
		Host.server().setLatestVersion("2.0");
		Activity update = relaunch();
		// Current version 1.0 against the server's 2.0 produces this prompt.
		assertEquals("发现新版本 2.0，当前版本 1.0，是否更新？", text(update, R.id.update_edition_message));

		// Android's part: the service the activity starts and binds
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class);
		// The binder comes from the controller's own service instance and is registered as the
		// result of binding to DownloadService, so the activity talks to this service.
		DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service.get().onBind(null);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), binder);
		service.create(); // as startService would, before the binding is delivered
		update.findViewById(R.id.update_edition_yes).performClick();
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1); // then the binding: the download starts
		// Polls every 20 ms for up to 20 seconds until the binder reports it has stopped. On
		// timeout the loop just ends and the asserts below decide the result.
		for (long end = System.currentTimeMillis() + 20000; !binder.isStopped() && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 0 is the progress notice. It must carry the ongoing flag while the
		// download runs.
		Notification progress = shadowOf(notifications).getNotification(0);
		assertEquals("惠生活开始下载", progress.tickerText.toString());
		assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		// The installer activity is waited for, rather than assumed to be there once the binder
		// stops.
		Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The intent's data path must point to a downloaded file that is not empty.
		assertTrue(new File(installer.getData().getPath()).length() > 0);
		assertEquals("下载完毕", shadowOf(notifications).getNotification(1).tickerText.toString());
		// After completion, progress notice 0 is gone and the "done" notice sits under id 1.
		assertEquals(null, shadowOf(notifications).getNotification(0));
	}

	@Test
	public void declinedUpdateGoesOnToMain() throws Exception {
		Host.server().reset();
		Start.run(new ArrayList<File>());
		Host.server().setLatestVersion("2.0");
		Activity update = relaunch();
		update.findViewById(R.id.update_edition_no).performClick();
		// Declining the update hands on to the main screen.
		assertTrue(Host.follow(update) instanceof MainActivity);
	}

	@Test
	public void loginShowsTheServersRefusalThenStoresTheSessionAndSyncsTheGuestCart() throws Exception {
		Host.server().reset();
		MainActivity home = Start.run(new ArrayList<File>());
		// A product saved in the local guest cart before login, to check that login moves it to
		// the server.
		CartBean guest = new CartBean();
		guest.setProduct_id("1");
		guest.setAmount("2");
		CartDao.getInstance(home).insertCart(guest);
		LoginActivity login = toLogin(home);
		submitLogin(login, "13800000000", "wrong");
		// The refused login leaves LoginActivity open. Its message dialog is read and closed by
		// awaitMessage.
		assertEquals("账号或密码错误", awaitMessage());

		submitLogin(login, "13800000000", "123456");
		MainActivity main = (MainActivity) Host.follow(login);
		assertTrue(prefs().getBoolean("login_state", false));
		// The logout test expects a stored "null" after logout, so any other value here means a
		// session was saved.
		assertNotEquals("null", prefs().getString("sessionid", "null"));
		// Zero local rows means the guest cart was moved out of the phone's database.
		assertEquals(0, CartDao.getInstance(main).countCarts());
		// the cart tab shows the server's cart: the seed line and the guest's product
		final ListView cart = (ListView) main.findViewById(R.id.cart_list);
		// Waits until the server cart reaches the list, then both titles must be present.
		Host.waitFor(() -> titles(cart.getAdapter()).contains("红富士苹果"));
		assertTrue(titles(cart.getAdapter()).contains("砀山酥梨"));
	}

	@Test
	public void registerHasTheServerSendTheSmsCodeAndLogsTheNewUserIn() throws Exception {
		Host.server().reset();
		LoginActivity login = toLogin(Start.run(new ArrayList<File>()));
		// The login title bar's right button opens registration.
		login.findViewById(R.id.login_title).findViewById(R.id.title_right_button).performClick();
		final RegisterActivity register = (RegisterActivity) Host.follow(login);
		type(register, R.id.register_account, "13700000000");
		register.findViewById(R.id.register_send_code).performClick();
		// Only the server's record of a sent code is checked; no code is typed before registering.
		Host.waitFor(() -> Host.server().lastSmsCode("13700000000") != null);

		type(register, R.id.register_nickname, "Newbie");
		type(register, R.id.register_pass, "abcdef");
		type(register, R.id.register_repass, "abcdef");
		register.findViewById(R.id.register_btn).performClick();
		Host.waitFor(() -> register.isFinishing());
		assertEquals("注册成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(Host.follow(register) instanceof MainActivity);
		assertTrue(prefs().getBoolean("login_state", false));
		// The nickname was typed as "Newbie", but the stored username must be lowercase.
		assertEquals("newbie", prefs().getString("username", ""));
	}

	@Test
	public void successRepliesWithEmptyResultsLogNobodyIn() throws Exception {
		Host.server().reset();
		final LoginActivity login = toLogin(Start.run(new ArrayList<File>()));
		// The next login reply is an empty map. The screen must then stay open and nothing may be
		// stored.
		Host.server().answerNextCall("login", new HashMap<String, Object>());
		type(login, R.id.username_1, "13800000000");
		type(login, R.id.password_1, "123456");
		login.findViewById(R.id.login).performClick();
		// The progress dialog closing marks the reply as handled.
		Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(login.isFinishing());
		assertFalse(prefs().getBoolean("login_state", false));

		login.findViewById(R.id.login_title).findViewById(R.id.title_right_button).performClick();
		RegisterActivity register = (RegisterActivity) Host.follow(login);
		type(register, R.id.register_account, "13700000000");
		type(register, R.id.register_nickname, "newbie");
		type(register, R.id.register_pass, "abcdef");
		type(register, R.id.register_repass, "abcdef");
		// The same empty reply is tested for register.
		Host.server().answerNextCall("register", new HashMap<String, Object>());
		register.findViewById(R.id.register_btn).performClick();
		Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(register.isFinishing());
		assertFalse(prefs().getBoolean("login_state", false));

		// A normal login now, to reach the password form. The session saved here must survive the
		// empty password reply.
		submitLogin(login, "13800000000", "123456");
		MainActivity home = (MainActivity) Host.follow(login);
		String session = prefs().getString("sessionid", "");
		myTab(home).findViewById(R.id.personalcenter_layout_modify_password).performClick();
		Activity modify = Host.follow(home);
		type(modify, R.id.modify_password_oldpass, "123456");
		type(modify, R.id.modify_password_pass, "654321");
		type(modify, R.id.modify_password_repass, "654321");
		Host.server().answerNextCall("reset", new HashMap<String, Object>());
		modify.findViewById(R.id.modify_password_btn).performClick();
		Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(modify.isFinishing());
		// The session id must stay as it was, because nothing was renewed.
		assertEquals(session, prefs().getString("sessionid", ""));
	}

	@Test
	public void forgottenPasswordIsResetWithTheSmsCodeAndTheNewOneLogsIn() throws Exception {
		Host.server().reset();
		LoginActivity login = toLogin(Start.run(new ArrayList<File>()));
		login.findViewById(R.id.forget_password).performClick();
		final Activity forget = Host.follow(login);
		type(forget, R.id.forget_password_mobile, "13800000000");
		forget.findViewById(R.id.forget_password_send_code).performClick();
		Host.waitFor(() -> Host.server().lastSmsCode("13800000000") != null);
		// Types the code that the server recorded for this number.
		type(forget, R.id.forget_password_code, Host.server().lastSmsCode("13800000000"));
		type(forget, R.id.forget_password_pass, "654321");
		type(forget, R.id.forget_password_repass, "654321");
		forget.findViewById(R.id.forget_password_btn).performClick();
		Host.waitFor(() -> dialogText() != null);
		assertEquals("密码已重置，请用新密码登录", dialogText());
		// Closing the message dialog finishes the forgot-password screen, leaving the same
		// LoginActivity underneath.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message_button).performClick();
		assertTrue(forget.isFinishing());

		// The old login screen is reused and must accept the new password.
		submitLogin(login, "13800000000", "654321");
		assertTrue(Host.follow(login) instanceof MainActivity);
	}

	@Test
	public void changedPasswordRenewsTheSessionAndLogsIn() throws Exception {
		Host.server().reset();
		MainActivity home = Host.logIn(Start.run(new ArrayList<File>()));
		View my = myTab(home);
		String oldSession = prefs().getString("sessionid", "");
		my.findViewById(R.id.personalcenter_layout_modify_password).performClick();
		final Activity modify = Host.follow(home);
		type(modify, R.id.modify_password_oldpass, "123456");
		type(modify, R.id.modify_password_pass, "654321");
		type(modify, R.id.modify_password_repass, "654321");
		modify.findViewById(R.id.modify_password_btn).performClick();
		Host.waitFor(() -> modify.isFinishing());
		assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
		// A changed password must bring a new session id.
		assertNotEquals(oldSession, prefs().getString("sessionid", ""));

		// After logout, login must work with the new password.
		my.findViewById(R.id.personalcenter_layout_loginout).performClick();
		LoginActivity login = (LoginActivity) Host.follow(home);
		submitLogin(login, "13800000000", "654321");
		assertTrue(Host.follow(login) instanceof MainActivity);
	}

	@Test
	public void personalInfoIsShownAndEdited() throws Exception {
		Host.server().reset();
		MainActivity home = Host.logIn(Start.run(new ArrayList<File>()));
		myTab(home).findViewById(R.id.personalcenter_user_layout).performClick();
		final Activity info = Host.follow(home);
		// Waits for the profile to load, then checks each field the server returns.
		Host.waitFor(() -> "test".equals(text(info, R.id.tvUserName)));
		assertEquals("男", text(info, R.id.tvGender));
		assertEquals("010-88880000", text(info, R.id.tvWorkPhone));
		assertEquals("10001", text(info, R.id.tvQQ));
		// Host checks that the avatar was loaded.
		Host.assertLoadedInColour((ImageView) info.findViewById(R.id.imageUserPic));

		View action = info.findViewById(R.id.personalInfo_title).findViewById(R.id.title_right_button);
		action.performClick(); // 编辑
		info.findViewById(R.id.rbFemale).performClick();
		type(info, R.id.etWorkPhone, "01088880000");
		type(info, R.id.etQQ, "12345");
		action.performClick(); // 保存
		// Saving is confirmed when the shown QQ changes; the gender and phone fields are then
		// checked.
		Host.waitFor(() -> "12345".equals(text(info, R.id.tvQQ)));
		assertEquals("女", text(info, R.id.tvGender));
		assertEquals("01088880000", text(info, R.id.tvWorkPhone));
	}

	@Test
	public void personalCentreShowsTheUserAndBadgesClearsCacheShowsAboutChecksUpdateAndLogsOut() throws Exception {
		Host.server().reset();
		Host.logIn(Start.run(new ArrayList<File>()));
		final MainActivity home = (MainActivity) relaunch(); // the start reports the session: unread messages
		View my = myTab(home);
		PersonalCenterFragment centre = (PersonalCenterFragment) home.getSupportFragmentManager()
				.findFragmentById(R.id.fragment_personalcenter);
		assertEquals("test", text(my, R.id.personalcenter_userid));
		// Both badges are BadgeViews, whose isShown reads only their own visibility.
		assertTrue(centre.badge.isShown());
		assertTrue(MainActivity.newBadge.isShown());

		// A file in the context's cache folder that clearing must delete.
		File cached = new File(home.getCacheDir(), "cached");
		assertTrue(cached.createNewFile());
		my.findViewById(R.id.clear_cache_layout).performClick();
		Host.waitFor(() -> "清除成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(cached.exists());

		my.findViewById(R.id.about_us_layout).performClick();
		assertEquals("版本 1.0", text(Host.follow(home), R.id.about_us_version));

		my.findViewById(R.id.update_layout).performClick();
		// At equal versions the check answers with a message. After the server is raised, the same
		// tap opens UpdateEditionActivity.
		assertEquals("当前已是最新版本！", awaitMessage());
		Host.server().setLatestVersion("2.0");
		my.findViewById(R.id.update_layout).performClick();
		Host.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		assertTrue(Host.follow(home) instanceof UpdateEditionActivity);

		my.findViewById(R.id.personalcenter_layout_loginout).performClick();
		assertTrue(Host.follow(home) instanceof LoginActivity);
		// The default values are the opposite of the expected ones, so the asserts prove the
		// logout wrote false and "null".
		assertFalse(prefs().getBoolean("login_state", true));
		assertEquals("null", prefs().getString("sessionid", ""));
	}

	@Test
	public void loginAndRegisterRefuseEmptyFieldsBadPhoneAndDifferentPasswords() throws Exception {
		Host.server().reset();
		LoginActivity login = toLogin(Start.run(new ArrayList<File>()));
		// An empty password gets its own message.
		submitLogin(login, "13800000000", "");
		assertEquals("登录密码不能为空！", awaitMessage());

		login.findViewById(R.id.login_title).findViewById(R.id.title_right_button).performClick();
		RegisterActivity register = (RegisterActivity) Host.follow(login);
		// A five-digit account makes the code request fail.
		type(register, R.id.register_account, "12345");
		register.findViewById(R.id.register_send_code).performClick();
		assertEquals("发送验证码失败！", awaitMessage());
		type(register, R.id.register_nickname, "newbie");
		type(register, R.id.register_pass, "abcdef");
		// Without the repeat password the form counts as incomplete, which is shown as a toast
		// rather than a dialog.
		register.findViewById(R.id.register_btn).performClick();
		assertEquals("请将注册信息填写完整！", ShadowToast.getTextOfLatestToast());
		type(register, R.id.register_repass, "abcdef");
		register.findViewById(R.id.register_btn).performClick();
		// With every field filled, the phone check comes first. Only a valid phone reaches the
		// password comparison below.
		assertEquals("请输入正确的手机号", awaitMessage());
		type(register, R.id.register_account, "13700000000");
		type(register, R.id.register_repass, "abcdeg");
		register.findViewById(R.id.register_btn).performClick();
		assertEquals("两次输入的密码不一致", awaitMessage());
		assertFalse(register.isFinishing());
	}

	@Test
	public void signedInFormsRefuseAWrongOldPasswordDifferentPasswordsAndNonDigits() throws Exception {
		Host.server().reset();
		MainActivity home = Host.logIn(Start.run(new ArrayList<File>()));
		View my = myTab(home);
		my.findViewById(R.id.personalcenter_layout_modify_password).performClick();
		Activity modify = Host.follow(home);
		// A wrong old password is refused. The next try fixes it but makes the repeat password
		// differ.
		type(modify, R.id.modify_password_oldpass, "wrong");
		type(modify, R.id.modify_password_pass, "654321");
		type(modify, R.id.modify_password_repass, "654321");
		modify.findViewById(R.id.modify_password_btn).performClick();
		assertEquals("原密码错误", awaitMessage());
		type(modify, R.id.modify_password_oldpass, "123456");
		type(modify, R.id.modify_password_repass, "654320");
		modify.findViewById(R.id.modify_password_btn).performClick();
		assertEquals("两次输入的密码不一致", awaitMessage());

		my.findViewById(R.id.personalcenter_user_layout).performClick();
		final Activity info = Host.follow(home);
		Host.waitFor(() -> "10001".equals(text(info, R.id.tvQQ)));
		View action = info.findViewById(R.id.personalInfo_title).findViewById(R.id.title_right_button);
		action.performClick(); // 编辑
		// Letters in QQ fail locally: the field shows an error and stays in edit mode.
		type(info, R.id.etQQ, "qq10001");
		action.performClick(); // 保存
		assertEquals("请输入纯数字", ((EditText) info.findViewById(R.id.etQQ)).getError().toString());
		assertEquals(View.VISIBLE, info.findViewById(R.id.etQQ).getVisibility()); // still editing, nothing sent
	}

	@Test
	public void expiredSessionSendsTheUserToLogin() throws Exception {
		Host.server().reset();
		MainActivity home = Host.logIn(Start.run(new ArrayList<File>()));
		View my = myTab(home);
		Host.server().reset(); // the server forgets every session
		my.findViewById(R.id.personalcenter_my_score_layout).performClick();
		final Activity scores = Host.follow(home);
		// After the server rejects the session, the score screen finishes itself and opens login.
		Host.waitFor(() -> scores.isFinishing());
		assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
		assertTrue(Host.follow(scores) instanceof LoginActivity);
	}

	@Test
	public void vipLoginClosesTheLoginProgressDialog() throws Exception {
		Host.server().reset();
		LoginActivity login = toLogin(Start.run(new ArrayList<File>()));
		((CheckBox) login.findViewById(R.id.vip_check)).setChecked(true);
		submitLogin(login, "13900000000", "123456");
		assertTrue(Host.follow(login) instanceof VipCategoryActivity);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) { // the login screen's "登录中" and "加载中" are closed
			// A dialog's context may wrap the activity, so its base context is compared. No dialog
			// owned by the login screen may still be showing.
			assertFalse(((ContextWrapper) dialog.getContext()).getBaseContext() == login && dialog.isShowing());
		}
	}

	@Test
	public void personalInfoThatCouldNotLoadStillOpensTheEditForm() throws Exception {
		Host.server().reset();
		MainActivity home = Host.logIn(Start.run(new ArrayList<File>()));
		View my = myTab(home);
		Host.server().reset(); // the session expires: the profile, gender included, is refused
		my.findViewById(R.id.personalcenter_user_layout).performClick();
		Activity info = Host.follow(home);
		assertEquals("登录已失效，请重新登录", awaitMessage());
		info.findViewById(R.id.personalInfo_title).findViewById(R.id.title_right_button).performClick(); // 编辑
		// The gender choices show even though the profile never loaded.
		assertEquals(View.VISIBLE, info.findViewById(R.id.rgGender).getVisibility());
	}

	// ------------------------------------------------------------------ helpers

	/** The user starts the app again: the launcher skips the guide and WelcomeActivity hands on. */
	private static Activity relaunch() throws Exception {
		// Starts the launcher activity with a launcher intent and follows it to the welcome
		// screen. It returns whatever that screen starts next: UpdateEditionActivity when the
		// server has a newer version, MainActivity otherwise.
		Activity first = Host.launch(Host.launcher(), new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		final Activity welcome = Host.follow(first);
		Host.waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		return Host.follow(welcome);
	}

	/** A guest taps the "My" tab: the app sends them to LoginActivity. */
	private static LoginActivity toLogin(MainActivity home) throws Exception {
		// Index 3 of FragmentIndicator's tab views is the "My" tab, the same index myTab uses.
		FragmentIndicator.getTabViews()[3].performClick();
		return (LoginActivity) Host.follow(home);
	}

	private static void submitLogin(final LoginActivity login, String account, String pass) throws Exception {
		type(login, R.id.username_1, account);
		type(login, R.id.password_1, pass);
		login.findViewById(R.id.login).performClick();
		// Returns once the screen finishes on success, or once a message dialog appears on
		// refusal. That dialog is left open for the caller.
		Host.waitFor(() -> login.isFinishing() || dialogText() != null);
	}

	/** Opens the "My" tab of a logged-in user and returns its view. */
	private static View myTab(MainActivity home) {
		FragmentIndicator.getTabViews()[3].performClick();
		// Runs the tab switch so the personal centre fragment has a view to return.
		Host.idle();
		return home.getSupportFragmentManager().findFragmentById(R.id.fragment_personalcenter).getView();
	}

	private static SharedPreferences prefs() {
		Application app = RuntimeEnvironment.getApplication();
		// The file name comes from the app's preference_person string resource.
		return app.getSharedPreferences(app.getString(R.string.preference_person), Context.MODE_PRIVATE);
	}

	/**
	 * Sets the text directly with no key events, so text watchers are the only listeners that see
	 * the change.
	 */
	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Waits for a MessageDialog, closes it and returns its text. */
	private static String awaitMessage() throws Exception {
		Host.waitFor(() -> dialogText() != null);
		String text = dialogText();
		// Closes the dialog so later clicks reach the screen rather than the dialog.
		ShadowDialog.getLatestDialog().dismiss();
		return text;
	}

	private static ArrayList<String> titles(ListAdapter adapter) {
		ArrayList<String> titles = new ArrayList<String>();
		// A null adapter, before the list loads, gives an empty result so that waitFor keeps
		// polling.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			titles.add(((CartBean) adapter.getItem(i)).getTitle());
		}
		return titles;
	}
}
