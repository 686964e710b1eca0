/*
 * Tests the notice screen and push handling under Robolectric, against the stub API server. Notice
 * tests log a user in and wait for the notices to reach the local message table. They then click
 * rows and the ignore button, and check the local read status and the server's read flags. Push
 * tests send a JPush action as an application broadcast and idle the main looper. They then read
 * the storage flags, the red point and the activity the application started. Activities opened
 * through start are kept in started and destroyed after each test, where the test registration id
 * is also cleared.
 */
package com.cynerel.daily.know;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.JPushInterface;

import com.cynerel.daily.know.db.helper.MessageManager;
import com.cynerel.daily.know.domain.MessageDomain;
import com.cynerel.daily.know.stub.StubApiServer;
import com.cynerel.daily.know.utils.StorageUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/** J13 notices (NoticeActivity) and J25 push (PushReceiver, as the manifest registers it). */
@RunWith(RobolectricTestRunner.class)
public class NoticePushTest {

	/**
	 * The single account every notice test logs in as and queries the local table for.
	 */
	private static final String READER = "reader@example.org";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Controllers of the activities opened through start, so tearDown can take each one down.
	 */
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() {
		TestSupport.freshStart();
	}

	@After
	public void tearDown() {
		// registrationIdIsKeptAndSentAtLogin sets a registration id on JPushInterface, and
		// clearing it here keeps it out of the next test.
		JPushInterface.setTestRegistrationID(null);
		for (ActivityController<?> c : started) {
			c.pause().stop().destroy();
		}
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup runs create, start, resume and visible, so the views and any load started on
		// resume exist once this returns.
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		started.add(c);
		return c.get();
	}

	/**
	 * Unread or read notices of the reader from the local database; the assertions below use 0 for
	 * unread and 1 for read.
	 */
	private List<MessageDomain> local(int statu) {
		return MessageManager.getInstance(app).getMessageByReadStatuAndUser(statu, READER);
	}

	/**
	 * The server's notice list runs oldest first, the reverse of the screen: the newest article
	 * notice, shown in the first row, is index 1, and the welcome notice is index 0.
	 */
	private static boolean serverRead(int index) {
		return StubApiServer.notices(READER).get(index).read;
	}

	@Test
	public void noticesListedMarkedReadAndOpened() {
		TestSupport.logIn(READER);
		NoticeActivity notices = start(NoticeActivity.class, null);
		ListView list = ((PullToRefreshListView) notices.findViewById(R.id.lv_message)).getRefreshableView();
		// Both notices are stored locally as unread before the list is read, so the rows are in
		// place.
		TestSupport.waitFor(() -> local(0).size() == 2);
		List<String> texts = TestSupport.texts(list);
		assertTrue(texts.toString(), texts.contains("Today's article: Why is the sky blue?"));
		assertTrue(texts.toString(), texts.contains("Welcome to Daily Know"));

		// the article notice (the newest, first row) opens the article it points at
		int row = list.getHeaderViewsCount();
		assertEquals("4", ((MessageDomain) list.getItemAtPosition(row)).getType());
		// A click on the newest row must both start the article and mark that one notice read,
		// locally at once and on the server later.
		list.performItemClick(list.getChildAt(row), row, row);
		Intent article = shadowOf(notices).getNextStartedActivity();
		assertEquals(ArticleDetailActivity.class.getName(), article.getComponent().getClassName());
		assertEquals("1001", article.getStringExtra("articleId"));
		assertEquals(1, local(1).size());
		// The server flag changes asynchronously, so the test waits for it, and it checks that the
		// other notice is still unread there.
		TestSupport.waitFor(() -> serverRead(1));
		assertFalse(serverRead(0));

		// the welcome notice opens nothing and stays unread; "ignore all" marks everything read
		list.performItemClick(list.getChildAt(row + 1), row + 1, row + 1);
		assertNull(shadowOf(notices).getNextStartedActivity());
		// Ignore all empties the adapter at once, while the local table and the server catch up
		// afterwards.
		notices.findViewById(R.id.btn_ignore).performClick();
		// Rows counted without the header and footer views the pull-to-refresh list wraps around
		// them.
		assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		TestSupport.waitFor(() -> serverRead(0) && local(0).isEmpty());

		// nothing unread is left: opened again, the list is empty and says so
		NoticeActivity again = start(NoticeActivity.class, null);
		// On a second open with nothing unread the screen shows a toast, hides the ignore button
		// and shows the empty text.
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("No new notices", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, again.findViewById(R.id.btn_ignore).getVisibility());
		assertTrue(TestSupport.texts(again.getWindow().getDecorView()).contains("No unread notices"));
	}

	@Test
	public void noticesNeedLogin() {
		// No login here, so the screen must end on the empty state without any notices.
		NoticeActivity notices = start(NoticeActivity.class, null);
		// Runs what the start posted to the main looper before the row count is checked.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = ((PullToRefreshListView) notices.findViewById(R.id.lv_message)).getRefreshableView();
		assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		assertTrue(TestSupport.texts(notices.getWindow().getDecorView()).contains("No unread notices"));
	}

	private void push(String action, String extraKey, String extra) {
		// The broadcast goes out through the application, and idling the main looper lets the
		// registered receiver handle it before the assertions run.
		app.sendBroadcast(new Intent(action).putExtra(extraKey, extra));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void registrationIdIsKeptAndSentAtLogin() {
		// The id is set on JPushInterface before the broadcast carrying the same id.
		JPushInterface.setTestRegistrationID("reg-0815");
		push(JPushInterface.ACTION_REGISTRATION_ID, JPushInterface.EXTRA_REGISTRATION_ID, "reg-0815");
		// The receiver keeps the id in shared storage, so a login later can send it.
		assertEquals("reg-0815", StorageUtils.getStringShareValue(app, "register_id"));

		LoginActivity login = start(LoginActivity.class, null);
		((TextView) login.findViewById(R.id.et_email)).setText(READER);
		((TextView) login.findViewById(R.id.et_password)).setText("reader123");
		login.findViewById(R.id.btn_login).performClick();
		// Logging in through the screen passes the stored id to the server, where it becomes the
		// user's push token.
		TestSupport.waitFor(() -> "reg-0815".equals(StubApiServer.user(READER).pushToken));
	}

	@Test
	public void receivedNotificationShowsTheRedPointOpenedOneGoesThere() {
		MainActivity main = start(MainActivity.class, null);
		View redPoint = main.findViewById(R.id.iv_me_red);
		// A fresh start shows no red point.
		assertEquals(View.GONE, redPoint.getVisibility());
		// an article push (type 5) is no notice for the user
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, JPushInterface.EXTRA_EXTRA, "{\"type\":\"5\",\"id\":\"1002\"}");
		assertEquals(View.GONE, redPoint.getVisibility());
		// A type 2 notification shows the red point at once and sets both storage flags.
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, JPushInterface.EXTRA_EXTRA, "{\"type\":\"2\"}");
		assertEquals(View.VISIBLE, redPoint.getVisibility());
		assertTrue(StorageUtils.getPushValue(app, "push_message"));
		assertTrue(StorageUtils.getPushValue(app, "show_tab_red_point"));

		push(JPushInterface.ACTION_NOTIFICATION_OPENED, JPushInterface.EXTRA_EXTRA, "{\"type\":\"5\",\"id\":\"1002\"}");
		// The receiver starts activities from the application context, so the started intent is
		// read from the application's shadow.
		Intent article = shadowOf(app).getNextStartedActivity();
		assertEquals(ArticleDetailActivity.class.getName(), article.getComponent().getClassName());
		assertEquals("1002", article.getStringExtra("articleId"));
		assertTrue(article.getBooleanExtra("isPush", false));
		// A type 4 push with an empty id opens nothing.
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, JPushInterface.EXTRA_EXTRA, "{\"type\":\"4\",\"id\":\"\"}");
		assertNull(shadowOf(app).getNextStartedActivity());
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, JPushInterface.EXTRA_EXTRA, "{\"type\":\"2\"}");
		Intent tab = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), tab.getComponent().getClassName());
		// A type 2 push opens MainActivity with the type carried as an int extra.
		assertEquals(2, tab.getIntExtra("type", 0));
		// the main screen opens the "me" tab it names on "my questions", which clears the red point
		MainActivity opened = start(MainActivity.class, tab);
		// Started with that intent, the main screen pages to index 1 of the "me" pager, and that
		// clears both the red point and its stored flag.
		TestSupport.waitFor(() -> ((ViewPager) opened.findViewById(R.id.vp_my)).getCurrentItem() == 1);
		assertEquals(View.GONE, opened.findViewById(R.id.iv_me_red).getVisibility());
		assertFalse(StorageUtils.getPushValue(app, "show_tab_red_point"));
	}

	@Test
	public void notificationWithoutExtraIsNoNoticeAndOpensNothing() {
		for (String action : new String[] { JPushInterface.ACTION_NOTIFICATION_RECEIVED,
				JPushInterface.ACTION_NOTIFICATION_OPENED }) {
			// Only a notification id is put on these intents, with no JSON extra, so the receiver
			// gets nothing to parse.
			app.sendBroadcast(new Intent(action).putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 7));
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Neither the received nor the opened broadcast sets the notice flag or starts an
		// activity.
		assertFalse(StorageUtils.getPushValue(app, "push_message"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** J13: the loading row below the notices, tapped before they arrive, opens nothing. */
	@Test
	public void tappingTheLoadingRowOpensNothing() {
		TestSupport.logIn(READER);
		// create only: the list exists but the activity has not started or resumed yet.
		ActivityController<NoticeActivity> c = Robolectric.buildActivity(NoticeActivity.class).create();
		ListView list = ((PullToRefreshListView) c.get().findViewById(R.id.lv_message)).getRefreshableView();
		// With no notices loaded yet, the first position after the headers is the loading footer.
		int footer = list.getHeaderViewsCount();
		// performItemClick accepts a null view, so the tap goes straight to the list's click
		// listener.
		list.performItemClick(null, footer, footer);
		// The remaining lifecycle runs after the tap, and the controller is kept so tearDown
		// destroys it.
		started.add(c.start().resume().visible());
		assertNull(shadowOf(c.get()).getNextStartedActivity());
		// The load still finishes and stores both notices, so the footer tap did not break it.
		TestSupport.waitFor(() -> local(0).size() == 2);
	}
}
