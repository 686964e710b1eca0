/*
 * Robolectric tests that drive the rows of SettingActivity: font size, cache clearing, Sina and QQ
 * binding, logout, about, feedback, and the update check run by CheckAndUpdateAppService. The test
 * object registers on the default EventBus in setUp, so its onEvent handlers collect FontSize and
 * UserExit posts into events, which the tests read by position. Every activity opened through
 * start is kept in started so tearDown can take it down. next and runStartedService pick up the
 * intent a screen just issued and launch it as the system would, so they must follow the click
 * that issued it.
 */
package com.cynerel.daily.know;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import com.cynerel.daily.know.event.FontSize;
import com.cynerel.daily.know.event.UserExit;
import com.cynerel.daily.know.globle.AppConstants;
import com.cynerel.daily.know.service.CheckAndUpdateAppService;
import com.cynerel.daily.know.stub.StubApiServer;
import com.cynerel.daily.know.utils.SDCardUtil;
import com.cynerel.daily.know.utils.StorageUtils;
import com.cynerel.lib.XingYunLocalSP;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;

import de.greenrobot.event.EventBus;

/** J21 settings, J22 update check, J23 feedback and J24 about, from SettingActivity's rows. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Serves both as the logged-in account key in StubApiServer and as the valid e-mail in the
	 * feedback test.
	 */
	private static final String READER = "reader@example.org";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Controllers of every activity a test opened, taken through pause, stop and destroy in
	 * tearDown.
	 */
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();
	/**
	 * Filled in delivery order, so index 0 is the first event a test caused.
	 */
	private final List<Object> events = new ArrayList<Object>();

	/**
	 * EventBus finds these handlers by the name onEvent and the parameter type once the object is
	 * registered, which is why they must stay public.
	 */
	public void onEvent(FontSize event) {
		events.add(event);
	}

	public void onEvent(UserExit event) {
		events.add(event);
	}

	@Before
	public void setUp() {
		TestSupport.freshStart();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registration must come before any click that posts FontSize or UserExit, or those events
		// never reach events.
		EventBus.getDefault().register(this);
	}

	@After
	public void tearDown() {
		// The default bus outlives each test instance, so without this an earlier test object
		// would keep receiving events.
		EventBus.getDefault().unregister(this);
		// Clearing the test accounts puts authorization back to cancelled; bindAndUnbindSinaAndQQ
		// relies on that for its first Sina tap.
		UMServiceFactory.setTestAccount(SHARE_MEDIA.SINA, null);
		UMServiceFactory.setTestAccount(SHARE_MEDIA.QQ, null);
		for (ActivityController<?> c : started) {
			c.pause().stop().destroy();
		}
		// Removes an APK that the update test may have downloaded, so it does not carry into later
		// tests.
		new File(SDCardUtil.getApkPath()).delete();
	}

	/**
	 * setup() takes the activity through create, start and resume. A null intent is accepted, as
	 * most tests pass.
	 */
	private <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		started.add(c);
		return c.get();
	}

	/** Starts the screen a settings row asked for. */
	private <T extends Activity> T next(Activity from, Class<T> type) {
		// Takes and consumes the intent from the queue. If the click started no activity this is
		// null and the next line fails with a NullPointerException instead of an assertion.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return start(type, intent);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The confirm dialogs use a layout with a tv_confirm view. Only the most recently shown dialog
	 * is clicked, so call this right after the tap that opened it.
	 */
	private static void confirmLatestDialog() {
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
	}

	@Test
	public void fontSizeNormalAndBig() {
		SettingActivity settings = start(SettingActivity.class, null);
		// The big size is written as 40 to three places and posted as the first FontSize event.
		// The normal size below sets 36 and posts the second.
		settings.findViewById(R.id.btn_font_big_size).performClick();
		assertFalse(StorageUtils.getBooleanShareValue(app, "font_nomal"));
		assertEquals(40, StorageUtils.getIntShareValue(app, "MfontSize"));
		assertEquals(40, XingYunLocalSP.getFontSize(app, "NfontSize"));
		assertEquals(40, ((FontSize) events.get(0)).getFontSize());
		settings.findViewById(R.id.btn_font_normal_size).performClick();
		assertTrue(StorageUtils.getBooleanShareValue(app, "font_nomal"));
		assertFalse(StorageUtils.getBooleanShareValue(app, "font_big"));
		assertEquals(36, StorageUtils.getIntShareValue(app, "MfontSize"));
		assertEquals(36, ((FontSize) events.get(1)).getFontSize());
	}

	@Test
	public void clearCacheShowsSizeThenClears() throws Exception {
		// the SD card folder as the size counts it (its path is kept from the JVM's first test) starts empty
		delete(new File(AppConstants.SDCARD_ROOT_PATH + AppConstants.ROOT_FOLDER_PATH));
		// Sizes are 2048 bytes, 1 MiB and 100 bytes. If all three count, 1050724 bytes is about
		// 1.002 MiB, which still reads 1.00M.
		write(new File(app.getCacheDir(), "a.bin"), 2048);
		write(new File(app.getFilesDir(), "b.bin"), 1024 * 1024);
		File image = new File(Environment.getExternalStorageDirectory(), AppConstants.IMAGE_CACHE_PATH + "/c.png");
		write(image, 100);
		SettingActivity settings = start(SettingActivity.class, null);
		// The size is filled in after the screen opens, so the text is polled rather than read
		// once.
		TestSupport.waitFor(() -> "1.00M".equals(text(settings, R.id.tv_cache_size)));
		settings.findViewById(R.id.rl_clean_cache).performClick();
		confirmLatestDialog();
		assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
		// After clearing, the label must fall to 0M and both the image cache file and the
		// files-dir file must be gone.
		TestSupport.waitFor(() -> "0M".equals(text(settings, R.id.tv_cache_size)));
		assertFalse(image.exists());
		assertFalse(new File(app.getFilesDir(), "b.bin").exists());
	}

	private static void write(File file, int size) throws Exception {
		// Creates missing parent folders first, such as the image cache folder under external
		// storage.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Writes size zero bytes. Only the length matters to the size check.
			out.write(new byte[size]);
		}
	}

	private static void delete(File file) {
		// listFiles gives null for a plain file or a missing path, and the loop guard then skips
		// the recursion. Children go first because File.delete fails on a non-empty directory.
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	@Test
	public void bindAndUnbindSinaAndQQ() {
		// Logged out, the binding rows are hidden (see the logout test), so the reader logs in
		// first.
		TestSupport.logIn(READER);
		SettingActivity settings = start(SettingActivity.class, null);
		View sina = settings.findViewById(R.id.rl_sina_binding), qq = settings.findViewById(R.id.rl_qq_binding);
		// No test account is set yet, so authorization is cancelled and the row stays Not bound.
		sina.performClick();
		assertEquals("Authorization cancelled", ShadowToast.getTextOfLatestToast());
		assertEquals("Not bound", text(settings, R.id.tv_sina_binding_text));
		Map<String, Object> account = new HashMap<String, Object>();
		account.put("uid", "sina-77");
		account.put("screen_name", "Reader on Sina");
		account.put("profile_image_url", "http://images.media.example/medias/sina.png");
		// This map is returned as the authorized account; its uid sina-77 is what the server
		// record must end up holding.
		UMServiceFactory.setTestAccount(SHARE_MEDIA.SINA, account);
		sina.performClick();
		TestSupport.waitFor(() -> "Bound".equals(text(settings, R.id.tv_sina_binding_text)));
		assertTrue(StorageUtils.getBindingShareValue(app, "sina_binding"));
		assertEquals("sina-77", StubApiServer.user(READER).sns.get("sina"));
		// Tapping a bound row asks to unbind. Confirming clears both the label and the stored
		// flag.
		sina.performClick();
		confirmLatestDialog();
		assertEquals("Not bound", text(settings, R.id.tv_sina_binding_text));
		assertFalse(StorageUtils.getBindingShareValue(app, "sina_binding"));

		qq.performClick();
		// QQ binding first checks that the QQ client package is installed. Installing a
		// PackageInfo under that package name lets the second tap go through.
		assertEquals("QQ is not installed", ShadowToast.getTextOfLatestToast());
		PackageInfo qqClient = new PackageInfo();
		qqClient.packageName = "com.tencent.mobileqq";
		shadowOf(app.getPackageManager()).installPackage(qqClient);
		UMServiceFactory.setTestAccount(SHARE_MEDIA.QQ, account);
		qq.performClick();
		TestSupport.waitFor(() -> "Bound".equals(text(settings, R.id.tv_qq_binding_text)));
		assertTrue(StorageUtils.getBindingShareValue(app, "qq_binding"));
	}

	@Test
	public void logoutEndsTheSessionHereAndOnTheServer() {
		// A logged-out screen hides both the exit button and the Sina row.
		SettingActivity loggedOut = start(SettingActivity.class, null);
		assertEquals(View.GONE, loggedOut.findViewById(R.id.btn_exit).getVisibility());
		assertEquals(View.GONE, loggedOut.findViewById(R.id.rl_sina_binding).getVisibility());

		TestSupport.logIn(READER);
		SettingActivity settings = start(SettingActivity.class, null);
		settings.findViewById(R.id.btn_exit).performClick();
		confirmLatestDialog();
		// The login status is stored as the string "false", not a boolean, and the token as an
		// empty string.
		assertEquals("false", StorageUtils.getStringShareValue(app, "login_status"));
		assertEquals("", StorageUtils.getStringShareValue(app, "login_token"));
		assertEquals(View.GONE, settings.findViewById(R.id.btn_exit).getVisibility());
		assertTrue(events.get(0) instanceof UserExit);
		// The server-side session ends asynchronously, so the token on the stub user is polled
		// until null.
		TestSupport.waitFor(() -> StubApiServer.user(READER).token == null);
	}

	@Test
	public void aboutShowsNameAndVersion() {
		SettingActivity settings = start(SettingActivity.class, null);
		settings.findViewById(R.id.rl_about).performClick();
		AboutActivity about = next(settings, AboutActivity.class);
		List<String> texts = TestSupport.texts(about.getWindow().getDecorView());
		// The texts list is the failure message, to show what the screen actually held.
		assertTrue(texts.toString(), texts.contains("Daily Know") && texts.contains("V1.0"));
	}

	@Test
	public void feedbackSentWithItsFieldChecks() {
		SettingActivity settings = start(SettingActivity.class, null);
		settings.findViewById(R.id.rl_feedback).performClick();
		FeedbackActivity feedback = next(settings, FeedbackActivity.class);
		TextView body = (TextView) feedback.findViewById(R.id.et_feedback);
		TextView email = (TextView) feedback.findViewById(R.id.et_contact_email);
		View send = feedback.findViewById(R.id.tv_save);
		// The checks run in order: body, then e-mail present, then e-mail format. Each failure
		// shows a toast and sends nothing, as the empty feedback list confirms.
		send.performClick();
		assertEquals("Please write your feedback", ShadowToast.getTextOfLatestToast());
		body.setText("The calendar is great");
		send.performClick();
		assertEquals("Please enter your e-mail", ShadowToast.getTextOfLatestToast());
		email.setText("reader@");
		send.performClick();
		assertEquals("Please enter a valid e-mail", ShadowToast.getTextOfLatestToast());
		assertTrue(StubApiServer.feedback().isEmpty());
		email.setText(READER);
		send.performClick();
		TestSupport.waitFor(feedback::isFinishing);
		assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
		StubApiServer.Feedback sent = StubApiServer.feedback().get(0);
		// Joining e-mail and body gives one comparison that reports both fields on failure.
		assertEquals(READER + " The calendar is great", sent.email + " " + sent.body);
		assertTrue(sent.addons, sent.addons.contains("version_code=1"));
	}

	/** Runs the update service a screen asked for, as the system would. */
	private CheckAndUpdateAppService runStartedService(Activity from) {
		// Robolectric does not run started services itself. The queued intent is checked and the
		// service is built by hand, with startCommand using flags 0 and start id 1.
		Intent service = shadowOf(from).getNextStartedService();
		assertEquals(CheckAndUpdateAppService.class.getName(), service.getComponent().getClassName());
		return Robolectric.buildService(CheckAndUpdateAppService.class, service).create().startCommand(0, 1).get();
	}

	@Test
	public void updateDialogDownloadsTheApkWithProgress() throws Exception {
		SettingActivity settings = start(SettingActivity.class, null);
		// the update host down (an empty body): told, the checking dialog gone, the service stopped
		StubApiServer.down = true;
		settings.findViewById(R.id.rl_checkupdate).performClick();
		CheckAndUpdateAppService failed = runStartedService(settings);
		TestSupport.waitFor(() -> shadowOf(failed).isStoppedBySelf());
		assertEquals("获取服务器版本号出错，请检查网络情况。", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Restored before the second check so that it reaches the download prompt.
		StubApiServer.down = false;

		settings.findViewById(R.id.rl_checkupdate).performClick();
		runStartedService(settings);
		// ProgressDialog is itself an AlertDialog, so the wait skips the checking spinner and
		// stops at the download prompt.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("下载新版本", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// one message at a time, so that the progress notification can be read before the last one
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE));
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		String progress = null;
		// Ten-second limit. The loop ends as soon as the install activity is started.
		long end = System.currentTimeMillis() + 10000;
		while (shadowOf(settings).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
			// With the main queue empty, sleep briefly so the background download can post its
			// next update.
			if (main.isIdle()) {
				Thread.sleep(10);
				continue;
			}
			main.runOneTask();
			Notification n = notifications.getAllNotifications().isEmpty() ? null : notifications.getAllNotifications().get(0);
			// RemoteViews are applied into a real view so the notification's texts can be read.
			View view = n == null || n.contentView == null ? null : n.contentView.apply(app, null);
			// Only a visible value view counts, and each later reading overwrites the earlier one,
			// so progress ends as the last percentage shown, expected 100%.
			if (view != null && view.findViewById(R.id.notification_value) != null
					&& view.findViewById(R.id.notification_value).getVisibility() == View.VISIBLE) {
				progress = text(view, R.id.notification_title) + " " + text(view, R.id.notification_value);
			}
		}
		assertEquals("正在下载Daily Know最新版本 100%", progress);
		Intent install = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installed file must match the stub server's APK byte for byte.
		assertArrayEquals(StubApiServer.apk(), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		// The finished notification replaces the progress one at index 0. It cancels on tap and
		// opens the same file as the install intent.
		Notification done = notifications.getAllNotifications().get(0);
		assertEquals("下载完成", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue((done.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(install.getData(), shadowOf(done.contentIntent).getSavedIntent().getData());
	}

	/**
	 * View overload of text, needed because the notification layout is not inside an Activity.
	 */
	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void noNetworkIsToldOnlyOnTheSettingsCheck() {
		// A null active network makes the device appear offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainActivity main = start(MainActivity.class, null);
		TestSupport.waitFor(() -> true);
		// Baseline count: the startup check from MainActivity must add no toast while offline.
		int toasts = ShadowToast.shownToastCount();
		runStartedService(main);
		TestSupport.waitFor(() -> true);
		assertEquals(toasts, ShadowToast.shownToastCount());

		SettingActivity settings = start(SettingActivity.class, null);
		settings.findViewById(R.id.rl_checkupdate).performClick();
		runStartedService(settings);
		// The check from the settings row, unlike the startup one, must add a toast.
		TestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("No network, please check your connection", ShadowToast.getTextOfLatestToast());
	}

	/** J21: the chosen font size button shows the press colour, when the screen opens and after a tap. */
	@Test
	public void chosenFontSizeButtonHasThePressColour() {
		// Stored before the screen opens, so the normal button must already carry the press colour
		// on open.
		StorageUtils.setShareValue(app, "font_nomal", true);
		SettingActivity settings = start(SettingActivity.class, null);
		int press = settings.getResources().getColor(R.color.button_press_color);
		View normal = settings.findViewById(R.id.btn_font_normal_size);
		// The cast holds because the button's background here is a plain colour drawable.
		assertEquals(press, ((android.graphics.drawable.ColorDrawable) normal.getBackground()).getColor());
		View big = settings.findViewById(R.id.btn_font_big_size);
		big.performClick();
		assertEquals(press, ((android.graphics.drawable.ColorDrawable) big.getBackground()).getColor());
	}
}
