/*
 * Drives the account screens under Robolectric: the "me" tab header, login by e-mail and through
 * the SINA, QQ and WEIXIN share platforms, registration, password reset and the settings screens
 * that change password, name and head icon. Activities are built with start, which records each
 * controller in started so tearDown can take it down. Navigation is simulated by hand: next
 * consumes the intent a screen started and launches it, and back feeds a finished child's result
 * code to its parent. click clears the last toast and idles the main looper, so toast() reports
 * only what that click caused. Outcomes are read from views, StorageUtils preferences and
 * StubApiServer's users, and sentDuring records the request lines the app's HTTP client sends.
 */
package com.cynerel.daily.know;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.cynerel.daily.know.event.NotifyObject;
import com.cynerel.daily.know.stub.StubApiServer;
import com.cynerel.daily.know.utils.HttpRequestHelper;
import com.cynerel.daily.know.utils.StorageUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;

import de.greenrobot.event.EventBus;

/** J12, J14-J20: the "me" tab header and the account screens, against the stub API server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Controllers of every activity built through start, including those from next, login and
	 * fromSettings; tearDown walks them in insertion order.
	 */
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() {
		TestSupport.freshStart();
	}

	@After
	public void tearDown() {
		// Each controller goes through pause, stop and destroy in that order, so no activity from
		// this test stays resumed into the next one.
		for (ActivityController<?> c : started) {
			c.pause().stop().destroy();
		}
		// Both share platforms are given a null test account again, so a test that leaves an
		// account set does not carry it over.
		UMServiceFactory.setTestAccount(SHARE_MEDIA.SINA, null);
		UMServiceFactory.setTestAccount(SHARE_MEDIA.WEIXIN, null);
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start, resume and visible, so its views exist
		// and can be clicked once this returns.
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		started.add(c);
		return c.get();
	}

	/** Starts the activity the screen asked for, checking it is the expected one. */
	private <T extends Activity> T next(Activity from, Class<T> type) {
		// The intent is only peeked here to check its target class; getNextStartedActivity below
		// consumes it, and the child is launched with that same intent and its extras.
		Intent intent = shadowOf(from).peekNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return start(type, shadowOf(from).getNextStartedActivity());
	}

	/** Hands the finished child's result to the screen that started it. */
	private static void back(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		// The child's own launch intent is passed as the request, so the parent's shadow can match
		// the request it made and deliver the child's result code with no data.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), null);
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		// Clearing first means toast() returns null unless this click, or work it posted, shows a
		// new toast.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		// Idling the main looper runs whatever the click posted to the UI thread before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String toast() {
		CharSequence text = ShadowToast.getTextOfLatestToast();
		// Null when no toast has appeared since the last reset, which waitForAnswer treats as "no
		// answer yet".
		return text == null ? null : text.toString();
	}

	/** The password as kept after a login: not to be read back from storage. */
	private static String keptPassword(String password) {
		// The key is read exactly as the app writes it. The stored value must be neither the
		// Base64 of the password nor contain it in plain; callers compare the returned value
		// across logins to show it stays the same.
		String kept = StorageUtils.getStringShareValue(RuntimeEnvironment.getApplication(), "login_possword");
		assertNotEquals(Base64.encodeToString(password.getBytes(), Base64.DEFAULT), kept);
		assertFalse(kept.contains(password));
		return kept;
	}

	/** Waits until the screen has answered: finished, told something or started another screen. */
	private static void waitForAnswer(Activity a) {
		// Any one of the three ends the wait: a success finishes the screen, a refusal shows a
		// toast, and some outcomes start another screen instead.
		TestSupport.waitFor(() -> a.isFinishing() || toast() != null || shadowOf(a).peekNextStartedActivity() != null);
	}

	private MainActivity meTab() {
		MainActivity main = start(MainActivity.class, null);
		// The rl_me tab button switches MainActivity to the "me" tab, whose header holds
		// tv_username and iv_head.
		click(main, R.id.rl_me);
		return main;
	}

	private static String name(MainActivity main) {
		return ((TextView) main.findViewById(R.id.tv_username)).getText().toString();
	}

	private static int icon(MainActivity main) {
		// The shadow records the resource the drawable was made from, so the head icon can be
		// compared with R.drawable ids.
		return shadowOf(((ImageView) main.findViewById(R.id.iv_head)).getDrawable()).getCreatedFromResId();
	}

	private LoginActivity login(String email, String password) {
		// Each call builds a new LoginActivity, so earlier refusals do not affect it; on success
		// the returned activity is finishing.
		LoginActivity l = start(LoginActivity.class, null);
		type(l, R.id.et_email, email);
		type(l, R.id.et_password, password);
		click(l, R.id.btn_login);
		waitForAnswer(l);
		return l;
	}

	@Test
	public void loginByAccountFromMeTab() {
		MainActivity main = meTab();
		// A guest sees the "Please log in" name and the unlogged-in head picture.
		assertEquals("Please log in", name(main));
		assertEquals(R.drawable.headphoto_unlogin_big, icon(main));
		click(main, R.id.iv_head);
		LoginSeclectActivity select = next(main, LoginSeclectActivity.class);
		click(select, R.id.btn_login);
		LoginActivity l = next(select, LoginActivity.class);
		type(l, R.id.et_email, "reader@example.org");
		type(l, R.id.et_password, "reader123");
		click(l, R.id.btn_login);
		waitForAnswer(l);
		assertEquals("Logged in", toast());
		// The token stored after login must equal the one the stub server holds for this user.
		assertEquals(StubApiServer.user("reader@example.org").token, StorageUtils.getStringShareValue(l, "login_token"));
		// Results are handed back child first: the login result reaches the choice screen, and
		// then the choice screen's result reaches the main screen, which refreshes its header.
		back(select, l);
		back(main, select);
		assertEquals("Reader", name(main));
		assertEquals(R.drawable.ic_head_yellow, icon(main));
	}

	@Test
	public void loginRefusesBadInput() {
		// The four refusals cover a malformed address, an empty field, a wrong password and an
		// unknown address; the first two have no waitForAnswer in the call path beyond login's own
		// wait.
		login("reader@", "reader123");
		assertEquals("Please enter a valid e-mail address", toast());
		login("reader@example.org", "");
		assertEquals("Please fill in every field", toast());
		LoginActivity wrong = login("reader@example.org", "reader12");
		assertEquals("Wrong e-mail or password", toast());
		assertFalse(wrong.isFinishing());
		login("nobody@example.org", "reader123");
		assertEquals("No account with this e-mail", toast());
		// After only refused logins, login_status is still stored as the empty string.
		assertEquals("", StorageUtils.getStringShareValue(wrong, "login_status"));
	}

	@Test
	public void meTabNoticePoint() {
		// The push flag is set before MainActivity starts, so the message point is visible from
		// the first layout.
		StorageUtils.setPushValue(RuntimeEnvironment.getApplication(), "push_message", true);
		MainActivity main = meTab();
		View point = main.findViewById(R.id.message_point);
		assertEquals(View.VISIBLE, point.getVisibility());
		click(main, R.id.btn_message);
		// Opening messages hides the point, clears the stored flag and starts NoticeActivity.
		assertEquals(View.GONE, point.getVisibility());
		assertFalse(StorageUtils.getPushValue(main, "push_message"));
		assertEquals(NoticeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The point must be visible right after post with no looper idle, so the subscriber has to
		// run during post on this thread.
		EventBus.getDefault().post(new NotifyObject());
		assertEquals(View.VISIBLE, point.getVisibility());
	}

	private static Map<String, Object> account(String... kv) {
		Map<String, Object> info = new HashMap<String, Object>();
		// Arguments are read as key, value pairs: account("uid", "4711") gives a map holding
		// uid=4711. An odd count fails on kv[i + 1].
		for (int i = 0; i < kv.length; i += 2) {
			info.put(kv[i], kv[i + 1]);
		}
		return info;
	}

	@Test
	public void thirdPartyLoginThroughSignInStandIn() {
		MainActivity main = meTab();
		click(main, R.id.iv_head);
		LoginSeclectActivity select = next(main, LoginSeclectActivity.class);
		// The account stays set for the rest of the test, so the second login below authorizes
		// with the same uid.
		UMServiceFactory.setTestAccount(SHARE_MEDIA.SINA, account("uid", "4711", "screen_name", "Weibo Fan",
				"profile_image_url", "http://images.media.example/medias/fan.png"));
		click(select, R.id.iv_sina);
		TestSupport.waitFor(() -> shadowOf(select).peekNextStartedActivity() != null);
		// a new platform user has no head icon yet: it picks one first
		SelectHeadIconActivity pick = next(select, SelectHeadIconActivity.class);
		// Picking the fourth icon stores avatar 4 on the server, which the header shows as
		// ic_head_green.
		click(pick, R.id.iv_head_icon4);
		click(pick, R.id.btn_start_zhidao);
		TestSupport.waitFor(pick::isFinishing);
		assertEquals("Logged in", toast());
		assertEquals(4, StubApiServer.userBySns("sina", "4711").avatar);
		back(select, pick);
		back(main, select);
		assertEquals("Weibo Fan", name(main));
		assertEquals(R.drawable.ic_head_green, icon(main));

		// the next time the known user is logged in at once
		StorageUtils.setShareValue(main, "login_status", "");
		// With login_status cleared, a new choice screen must log the already known user in
		// without asking for a head icon.
		LoginSeclectActivity again = start(LoginSeclectActivity.class, null);
		click(again, R.id.iv_sina);
		TestSupport.waitFor(again::isFinishing);
		assertEquals("Logged in", toast());
		// No screen was started this time, and the stored head_icon name matches avatar 4.
		assertNull(shadowOf(again).peekNextStartedActivity());
		assertEquals("avatar_green", StorageUtils.getStringShareValue(again, "head_icon"));
	}

	@Test
	public void thirdPartyLoginWithoutProfile() {
		LoginSeclectActivity select = start(LoginSeclectActivity.class, null);
		// the platform authorizes, then has no profile to hand out
		UMServiceFactory.setTestAccount(SHARE_MEDIA.SINA, new HashMap<String, Object>(account("uid", "4711")) {
			@Override
			public Set<Map.Entry<String, Object>> entrySet() {
				UMServiceFactory.setTestAccount(SHARE_MEDIA.SINA, null);
				return super.entrySet();
			}
		});
		click(select, R.id.iv_sina);
		// The refusal arrives within the click: a failure toast, the latest dialog no longer
		// showing, and the choice screen still open.
		assertEquals("Authorization failed", toast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(select.isFinishing());
	}

	@Test
	public void thirdPartyLoginNeedsAccountAndClient() {
		LoginSeclectActivity select = start(LoginSeclectActivity.class, null);
		// With no test account set, SINA reports a cancelled authorization; QQ and WeChat are
		// refused while their packages are not installed.
		click(select, R.id.iv_sina);
		assertEquals("Authorization cancelled", toast());
		click(select, R.id.iv_qq);
		assertEquals("QQ is not installed", toast());
		click(select, R.id.iv_wechat);
		assertEquals("WeChat is not installed", toast());
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		// Registering a package under the name checked for WeChat lets the next WeChat click go on
		// to authorization.
		shadowOf(select.getPackageManager()).installPackage(wechat);
		UMServiceFactory.setTestAccount(SHARE_MEDIA.WEIXIN, account("openid", "wx1", "nickname", "Chat Fan",
				"headimgurl", "http://images.media.example/medias/wx.png"));
		click(select, R.id.iv_wechat);
		TestSupport.waitFor(() -> shadowOf(select).peekNextStartedActivity() != null);
		// The platform nickname becomes the new server user's name and is stored locally as
		// nick_name with login_status "true".
		assertEquals("Chat Fan", StubApiServer.userBySns("wechat", "wx1").userName);
		assertEquals("true", StorageUtils.getStringShareValue(select, "login_status"));
		assertEquals("Chat Fan", StorageUtils.getStringShareValue(select, "nick_name"));
	}

	@Test
	public void registerFromMeTab() {
		MainActivity main = meTab();
		click(main, R.id.iv_head);
		LoginSeclectActivity select = next(main, LoginSeclectActivity.class);
		click(select, R.id.btn_regist);
		RegisterActivity r = next(select, RegisterActivity.class);
		// The usage rules open from the register screen and load the bundled agreement page into
		// the WebView.
		click(r, R.id.tv_use_rule1);
		UseRuleActivity rules = next(r, UseRuleActivity.class);
		assertEquals("file:///android_asset/agreement.html",
				shadowOf((WebView) rules.findViewById(R.id.wb_userule)).getLastLoadedUrl());

		type(r, R.id.et_email, "new@example.org");
		type(r, R.id.et_login_pwd, "secret1");
		type(r, R.id.et_confirm, "secret1");
		click(r, R.id.btn_next);
		// Registration has three steps shown in turn: credentials, then the nickname in
		// ll_rigist_center2, then the head icon choice in ll_rigist_center3.
		TestSupport.waitFor(() -> r.findViewById(R.id.ll_rigist_center2).getVisibility() == View.VISIBLE);
		type(r, R.id.et_nick_name, "Newbie");
		click(r, R.id.btn_next);
		TestSupport.waitFor(() -> r.findViewById(R.id.ll_rigist_center3).getVisibility() == View.VISIBLE);
		// The third icon gives avatar 3 on the server and ic_head_blue in the header.
		click(r, R.id.iv_head_icon3);
		click(r, R.id.btn_start_zhidao);
		TestSupport.waitFor(r::isFinishing);
		// Registering stores the password in its kept form just as a login does.
		String kept = keptPassword("secret1");
		StubApiServer.User u = StubApiServer.user("new@example.org");
		assertEquals("Newbie", u.userName);
		assertEquals(3, u.avatar);
		back(select, r);
		back(main, select);
		assertEquals("Newbie", name(main));
		assertEquals(R.drawable.ic_head_blue, icon(main));
		// the new account logs in with its password
		assertTrue(login("new@example.org", "secret1").isFinishing());
		// A later login with the same password stores the same kept value.
		assertEquals(kept, keptPassword("secret1"));
	}

	@Test
	public void registerRefusesBadInput() {
		RegisterActivity r = start(RegisterActivity.class, null);
		// Each row holds e-mail, password, confirmation and the expected toast. All rows run on
		// one screen, and the e-mail is the assertion message so a failing row is easy to spot.
		String[][] cases = { { "", "secret1", "secret1", "Please fill in every field" },
				{ "new@example", "secret1", "secret1", "Please enter a valid e-mail address" },
				{ "new@example.org", "", "", "Please fill in every field" },
				{ "new@example.org", "short", "short", "The password needs at least six characters" },
				{ "new@example.org", "secret1", "secret2", "The passwords do not match" },
				{ "reader@example.org", "secret1", "secret1", "This e-mail is already registered" } };
		for (String[] c : cases) {
			type(r, R.id.et_email, c[0]);
			type(r, R.id.et_login_pwd, c[1]);
			type(r, R.id.et_confirm, c[2]);
			click(r, R.id.btn_next);
			waitForAnswer(r);
			assertEquals(c[0], c[3], toast());
		}
		// After all refusals the first form is still showing and the stub server has no user for
		// the new address.
		assertEquals(View.VISIBLE, r.findViewById(R.id.ll_rigist_center).getVisibility());
		assertNull(StubApiServer.user("new@example.org"));
	}

	@Test
	public void forgottenPasswordIsMailed() {
		LoginActivity l = start(LoginActivity.class, null);
		click(l, R.id.tv_forget_pwd);
		ForgetPwdActivity f = next(l, ForgetPwdActivity.class);
		type(f, R.id.et_email, "reader");
		// A malformed address is refused within the click, with no wait needed.
		click(f, R.id.tv_save);
		assertEquals("Please enter a valid e-mail address", toast());
		type(f, R.id.et_email, "nobody@example.org");
		click(f, R.id.tv_save);
		waitForAnswer(f);
		// An address the server does not know yields the failure toast and leaves the screen open.
		assertEquals("The password could not be reset", toast());
		type(f, R.id.et_email, "reader@example.org");
		click(f, R.id.tv_save);
		TestSupport.waitFor(f::isFinishing);
		assertEquals("A mail to reset your password has been sent", toast());
		// The stub records the password it mailed; logging in with it must succeed.
		String mailed = StubApiServer.mailedPassword("reader@example.org");
		assertNotNull(mailed);
		assertTrue(login("reader@example.org", mailed).isFinishing());
	}

	/** Logged in by account, the settings screen of the "me" tab opens the given screen. */
	private <T extends Activity> T fromSettings(int row, Class<T> type) {
		// The login's activity remains in started, so tearDown also closes it.
		login("reader@example.org", "reader123");
		MainActivity main = meTab();
		click(main, R.id.btn_setting);
		SettingActivity settings = next(main, SettingActivity.class);
		click(settings, row);
		return next(settings, type);
	}

	@Test
	public void changePassword() {
		ChangePasswordActivity c = fromSettings(R.id.rl_change_password, ChangePasswordActivity.class);
		// Checks the kept form of the old password before any change.
		keptPassword("reader123");
		String[][] cases = { { "", "better456", "better456", "Please enter the current password" },
				{ "reader123", "bad", "bad", "The new password needs at least six characters" },
				{ "reader123", "better456", "better457", "The passwords do not match" },
				{ "reader124", "better456", "better456", "The current password is wrong" } };
		for (String[] k : cases) {
			type(c, R.id.et_current_pwd, k[0]);
			type(c, R.id.et_new_pwd, k[1]);
			type(c, R.id.et_confirm, k[2]);
			click(c, R.id.tv_save);
			// Every row is answered within the click, before any wait.
			assertEquals(k[3], toast());
		}
		type(c, R.id.et_current_pwd, "reader123");
		type(c, R.id.et_new_pwd, "better456");
		type(c, R.id.et_confirm, "better456");
		click(c, R.id.tv_save);
		TestSupport.waitFor(c::isFinishing);
		assertEquals("Password changed", toast());
		String kept = keptPassword("better456");
		// still logged in with the token made from the new password
		assertEquals(StubApiServer.user("reader@example.org").token, StorageUtils.getStringShareValue(c, "login_token"));
		// After the change, the old password is refused and the new one accepted.
		assertFalse(login("reader@example.org", "reader123").isFinishing());
		assertTrue(login("reader@example.org", "better456").isFinishing());
		assertEquals(kept, keptPassword("better456"));
	}

	@Test
	public void changeUserName() {
		ChangeUserNameActivity c = fromSettings(R.id.rl_change_username, ChangeUserNameActivity.class);
		// The third row is eleven characters, one over the ten allowed.
		String[][] cases = { { "", "The name cannot be empty" }, { "Re ed", "The name cannot contain spaces" },
				{ "Reederreede", "The name can have at most ten characters" },
				{ "<Reed>", "The name contains characters that are not allowed" } };
		for (String[] k : cases) {
			type(c, R.id.et_changename, k[0]);
			click(c, R.id.tv_save);
			assertEquals(k[1], toast());
		}
		type(c, R.id.et_changename, "Reed");
		click(c, R.id.tv_save);
		TestSupport.waitFor(c::isFinishing);
		assertEquals("Name changed", toast());
		assertEquals("Reed", StubApiServer.user("reader@example.org").userName);
		// Renaming leaves the server avatar at its earlier value of 2.
		assertEquals(2, StubApiServer.user("reader@example.org").avatar);
		assertEquals("Reed", name(meTab()));
	}

	@Test
	public void chooseHeadIcon() {
		// an account without a head icon picks one when it logs in
		StubApiServer.user("reader@example.org").avatar = 0;
		// Avatar 0 marks an account without a head icon, so login goes on to
		// SelectHeadIconActivity instead of finishing.
		LoginActivity l = login("reader@example.org", "reader123");
		SelectHeadIconActivity first = next(l, SelectHeadIconActivity.class);
		// The start button stays disabled until an icon is picked.
		assertFalse(first.findViewById(R.id.btn_start_zhidao).isEnabled());
		click(first, R.id.iv_head_icon3);
		click(first, R.id.btn_start_zhidao);
		TestSupport.waitFor(first::isFinishing);
		assertEquals("Logged in", toast());
		// Only once the icon screen's result is handed back does the login screen finish.
		back(l, first);
		assertTrue(l.isFinishing());
		assertEquals(3, StubApiServer.user("reader@example.org").avatar);

		// the head icon of the "me" tab changes it
		MainActivity main = meTab();
		// Avatar 3 shows as ic_head_blue; switching to the first icon gives avatar 1 and
		// ic_head_red.
		assertEquals(R.drawable.ic_head_blue, icon(main));
		click(main, R.id.iv_head);
		SelectHeadIconActivity s = next(main, SelectHeadIconActivity.class);
		click(s, R.id.iv_head_icon1);
		click(s, R.id.btn_start_zhidao);
		TestSupport.waitFor(s::isFinishing);
		assertEquals("Head icon changed", toast());
		assertEquals(1, StubApiServer.user("reader@example.org").avatar);
		back(main, s);
		assertEquals(R.drawable.ic_head_red, icon(main));
	}

	/** Runs the steps and gives the decoded request lines the app's HTTP client sent meanwhile. */
	private static List<String> sentDuring(Runnable steps) {
		// Copy-on-write because the interceptor adds from the HTTP client's worker threads while
		// the test thread may read the list.
		List<String> sent = new CopyOnWriteArrayList<String>();
		// HttpRequestHelper's private client field holds an AsyncHttpClient; its underlying
		// DefaultHttpClient accepts request interceptors.
		DefaultHttpClient http = (DefaultHttpClient)
				((AsyncHttpClient) ReflectionHelpers.getField(
						HttpRequestHelper.getInstance(), "client")).getHttpClient();
		// Only the request line's URI is kept, that is the path and query, decoded as UTF-8, so a
		// request body never shows up here.
		HttpRequestInterceptor recorder = (request, context) -> sent.add(URLDecoder.decode(
				request.getRequestLine().getUri(), StandardCharsets.UTF_8));
		http.addRequestInterceptor(recorder);
		try {
			steps.run();
		} finally {
			// Removal is by class, and the lambda's class is used nowhere else, so exactly this
			// recorder comes off even when the steps throw.
			http.removeRequestInterceptorByClass(recorder.getClass());
		}
		return sent;
	}

	@Test
	public void newPasswordIsSentInTheBodyNotTheUrl() {
		ChangePasswordActivity c = fromSettings(R.id.rl_change_password, ChangePasswordActivity.class);
		type(c, R.id.et_current_pwd, "reader123");
		type(c, R.id.et_new_pwd, "better456");
		type(c, R.id.et_confirm, "better456");
		List<String> sent = sentDuring(() -> {
			click(c, R.id.tv_save);
			TestSupport.waitFor(c::isFinishing);
		});
		assertEquals("Password changed", toast());
		// A change_password request must have been sent, but no URI may contain password=, so
		// neither password travels in a query string.
		assertTrue(sent.toString(), sent.stream().anyMatch(u -> u.contains("change_password")));
		assertFalse(sent.toString(), sent.stream().anyMatch(u -> u.contains("password=")));
	}

	@Test
	public void platformNameIsSentAsItIs() {
		LoginSeclectActivity select = start(LoginSeclectActivity.class, null);
		UMServiceFactory.setTestAccount(SHARE_MEDIA.SINA, account("uid", "4711", "screen_name", "Weibo Fan",
				"profile_image_url", "http://images.media.example/medias/fan.png"));
		List<String> sent = sentDuring(() -> {
			click(select, R.id.iv_sina);
			TestSupport.waitFor(() -> shadowOf(select).peekNextStartedActivity() != null);
		});
		// After decoding, the nickname appears with its space intact as the sns_loginname value.
		assertTrue(sent.toString(), sent.stream().anyMatch(u -> u.contains("sns_loginname=Weibo Fan")));
	}
}
