package com.cynerel.daily.know;

import static com.cynerel.daily.know.ReadingTest.pull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.cynerel.daily.know.domain.IWantKnowDomain;
import com.cynerel.daily.know.event.LoginObject;
import com.cynerel.daily.know.stub.StubApiServer;
import com.cynerel.daily.know.utils.MD5Utils;
import com.cynerel.daily.know.utils.StorageUtils;
import com.cynerel.daily.know.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class QuestionBoardTest {

	/**
	 * The board's link id on the stub server. Questions posted with this link_id land in
	 * comments(BOARD).
	 */
	static final String BOARD = "221088";

	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
	}

	/** J7: the board's top page, its one-time guide, the banner (top articles and the ad that opens AdActivity). */
	@Test
	public void topShowsBannerAndHotQuestions() {
		ActivityController<MainActivity> c = openBoard();
		MainActivity main = c.get();
		View guide = main.findViewById(R.id.rl_guide2);
		assertEquals(View.VISIBLE, guide.getVisibility());
		guide.performClick();
		assertEquals(View.GONE, guide.getVisibility());
		assertEquals(false, StorageUtils.getBooleanShareValue(main, "is_first_show_guide_2"));

		ListView top = list(main, R.id.lv_wantknow_top);
		TestSupport.waitFor(() -> rows(top).length() > 0);
		// The top page is ordered by praise count, highest first: 5, 3, 1.
		assertEquals("[Why do we get hiccups? 5][How do birds find their way south? 3][Why is ice slippery? 1]", rows(top));

		// the built-in page, the board article's two related articles, and the one ad still running
		ViewPager banner = (ViewPager) main.findViewById(R.id.vp);
		TestSupport.waitFor(() -> banner.getAdapter().getCount() == 4);
		// setCurrentItem without animation lays out the target page and its neighbours at once.
		// page() only searches pages that are laid out.
		banner.setCurrentItem(1, false);
		// Banner titles are cut to 12 characters plus "...": "Why is the sky blue?" becomes "Why
		// is the s...".
		page(banner, "Why is the s...").performClick();
		Intent article = shadowOf(main).getNextStartedActivity();
		assertEquals(ArticleDetailActivity.class.getName(), article.getComponent().getClassName());
		assertEquals("1001", article.getStringExtra("articleId"));

		banner.setCurrentItem(3, false);
		page(banner, "").performClick();
		Intent ad = shadowOf(main).getNextStartedActivity();
		assertEquals(AdActivity.class.getName(), ad.getComponent().getClassName());
		// The main screen is ended before AdActivity is built from the captured intent.
		c.pause().stop().destroy();

		ActivityController<AdActivity> adc = Robolectric.buildActivity(AdActivity.class, ad).setup();
		AdActivity adActivity = adc.get();
		assertEquals("Reading week", ((TextView) adActivity.findViewById(R.id.tv_top_bar)).getText().toString());
		assertEquals("http://www.vendor.example/ad/1",
				shadowOf((android.webkit.WebView) adActivity.findViewById(R.id.wb_ad)).getLastLoadedUrl());
		adActivity.findViewById(R.id.btn_view_on_browser).performClick();
		Intent browser = shadowOf(adActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.vendor.example/ad/1", browser.getDataString());
		adActivity.findViewById(R.id.btn_back).performClick();
		assertTrue(adActivity.isFinishing());
		adc.pause().stop().destroy();
	}

	/** J8: the tabs switch between top and all; the all page lists newest first and pages to the end. */
	@Test
	public void allListsNewestFirstAndPages() throws Exception {
		TestSupport.logIn("writer@example.org");
		// Ten questions plus the three seeded ones make 13. That is one full page of 10 and a
		// second page of 3.
		for (int i = 1; i <= 10; i++) {
			api("send_comment", "user", "writer@example.org", "token", token(), "link_id", BOARD, "comment_content",
					"Question number " + i + "?");
		}
		ActivityController<MainActivity> c = openBoard();
		MainActivity main = c.get();
		View tabs = (View) main.findViewById(R.id.vp_top_and_all).getParent().getParent();
		ViewPager pager = (ViewPager) main.findViewById(R.id.vp_top_and_all);
		tabs.findViewById(R.id.slide_tab2).performClick();
		TestSupport.waitFor(() -> pager.getCurrentItem() == 1);
		TextView allTab = (TextView) tabs.findViewById(R.id.slide_tab2_tv);
		assertEquals(main.getResources().getColor(R.color.main_color), allTab.getCurrentTextColor());

		ListView all = list(main, R.id.lv_wantknow_all);
		TestSupport.waitFor(() -> adapter(all).getCount() == 10);
		assertTrue(rows(all).startsWith("[Question number 10? 0][Question number 9? 0]"));
		scrollToEnd(all);
		// The second page holds the seeded questions, oldest last: hiccups was asked first.
		TestSupport.waitFor(() -> adapter(all).getCount() == 13);
		assertTrue(rows(all).endsWith("[Why is ice slippery? 1][How do birds find their way south? 3][Why do we get hiccups? 5]"));
		scrollToEnd(all);
		// A third scroll finds nothing more: only the toast appears, and the count stays 13.
		TestSupport.waitFor(() -> main.getString(R.string.tip_mywantknow_no_more).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(13, adapter(all).getCount());

		tabs.findViewById(R.id.slide_tab1).performClick();
		TestSupport.waitFor(() -> pager.getCurrentItem() == 0);
		c.pause().stop().destroy();
	}

	/** Praise once per user: given on the top page and mirrored on the all page, taken back there, refused when given already. */
	@Test
	public void praiseCountsOncePerUser() throws Exception {
		ActivityController<MainActivity> c = openBoard();
		ListView top = list(c.get(), R.id.lv_wantknow_top);
		TestSupport.waitFor(() -> adapter(top).getCount() == 3);
		// A guest's praise tap opens the login choice instead.
		zan(top, 0).performClick();
		assertEquals(LoginSeclectActivity.class.getName(), next(c.get()));
		c.pause().stop().destroy();

		TestSupport.logIn("reader@example.org");
		c = openBoard();
		ListView top2 = list(c.get(), R.id.lv_wantknow_top), all = list(c.get(), R.id.lv_wantknow_all);
		TestSupport.waitFor(() -> adapter(top2).getCount() == 3 && adapter(all).getCount() == 3);
		// Index 2 of the server's list is the hiccups question. It is the first row on the top
		// page and the last on the all page.
		StubApiServer.Comment hiccups = StubApiServer.comments(BOARD).get(2);
		zan(top2, 0).performClick();
		// Praise moves 5 to 6 and marks the row. The same question on the all page shows the
		// change too.
		TestSupport.waitFor(() -> rows(top2).startsWith("[Why do we get hiccups? 6 praised]"));
		assertEquals(6, hiccups.ding);
		assertTrue(rows(all).endsWith("[Why do we get hiccups? 6 praised]"));

		// A second tap on the same question, from the all page, takes the praise back: 6 to 5 on
		// both pages and on the server.
		zan(all, 2).performClick();
		TestSupport.waitFor(() -> rows(all).endsWith("[Why do we get hiccups? 5]"));
		assertEquals(5, hiccups.ding);
		assertTrue(rows(top2).startsWith("[Why do we get hiccups? 5]"));

		// praised meanwhile from elsewhere under the same account: the server counts it once
		api("digg_comment", "comment_id", String.valueOf(hiccups.id), "incr", "1", "token", token());
		zan(top2, 0).performClick();
		String given = c.get().getString(R.string.tip_you_has_zan);
		TestSupport.waitFor(() -> given.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(6, hiccups.ding);
		c.pause().stop().destroy();
	}

	/** J9: asking a question needs a login, refuses an empty or too short text, then shows it first on the all page. */
	@Test
	public void askAQuestion() throws Exception {
		ActivityController<MainActivity> c = openBoard();
		c.get().findViewById(R.id.imgBtn_add_comment).performClick();
		assertEquals(LoginSeclectActivity.class.getName(), next(c.get()));
		c.pause().stop().destroy();

		TestSupport.logIn("reader@example.org");
		c = openBoard();
		MainActivity main = c.get();
		main.findViewById(R.id.imgBtn_add_comment).performClick();
		Intent ask = shadowOf(main).getNextStartedActivity();
		ActivityController<AddIWantKnowActivity> ac = Robolectric.buildActivity(AddIWantKnowActivity.class, ask).setup();
		AddIWantKnowActivity add = ac.get();
		TextView text = (TextView) add.findViewById(R.id.et_iwantknow);
		// Empty text and "Why?" (4 characters) are both refused before any request, so the server
		// still has 3 questions.
		add.findViewById(R.id.imgBtn_send).performClick();
		assertEquals(add.getString(R.string.tip_please_input_content), ShadowToast.getTextOfLatestToast());
		text.setText("Why?");
		add.findViewById(R.id.imgBtn_send).performClick();
		assertEquals(add.getString(R.string.tip_input_five_word), ShadowToast.getTextOfLatestToast());
		assertEquals(3, StubApiServer.comments(BOARD).size());

		text.setText("Why do cats land on their feet?");
		add.findViewById(R.id.imgBtn_send).performClick();
		TestSupport.waitFor(add::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		StubApiServer.Comment asked = StubApiServer.comments(BOARD).get(0);
		assertEquals("Why do cats land on their feet?", asked.content);
		assertEquals("reader@example.org", asked.user.email);
		ac.pause().stop().destroy();

		// The result is handed to the main screen by hand. It then switches to the all page,
		// toasts, and reloads with the new question first.
		shadowOf(main).receiveResult(ask, Activity.RESULT_OK, null);
		ViewPager pager = (ViewPager) main.findViewById(R.id.vp_top_and_all);
		TestSupport.waitFor(() -> pager.getCurrentItem() == 1);
		assertEquals(main.getString(R.string.tip_post_success), ShadowToast.getTextOfLatestToast());
		ListView all = list(main, R.id.lv_wantknow_all);
		TestSupport.waitFor(() -> rows(all).startsWith("[Why do cats land on their feet? 0]"));
		c.pause().stop().destroy();
	}

	/** J10: "my questions" on the me tab: the login prompt for a guest, then the user's own questions, a new one first. */
	@Test
	public void myQuestions() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		main.findViewById(R.id.rl_me).performClick();
		// The me tab's views exist only after the tab is shown, so this waits for them.
		TestSupport.waitFor(() -> main.findViewById(R.id.lv_mywantknow) != null);
		View tabs = (View) main.findViewById(R.id.vp_my).getParent().getParent();
		tabs.findViewById(R.id.slide_tab2).performClick();
		assertEquals(1, ((ViewPager) main.findViewById(R.id.vp_my)).getCurrentItem());
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_go_login).getVisibility());
		main.findViewById(R.id.btn_login).performClick();
		assertEquals(LoginSeclectActivity.class.getName(), next(main));

		// LoginActivity's success path stores the login and posts LoginObject
		TestSupport.logIn("reader@example.org");
		EventBus.getDefault().post(new LoginObject());
		ListView mine = list(main, R.id.lv_mywantknow);
		TestSupport.waitFor(() -> adapter(mine).getCount() == 1);
		assertEquals(View.GONE, main.findViewById(R.id.ll_go_login).getVisibility());
		assertEquals("[How do birds find their way south? 3]", rows(mine));

		// No login event is posted here. The screen's question still reaches the open "my
		// questions" list, newest first.
		ActivityController<AddIWantKnowActivity> ac = Robolectric.buildActivity(AddIWantKnowActivity.class).setup();
		((TextView) ac.get().findViewById(R.id.et_iwantknow)).setText("How far away is the horizon?");
		ac.get().findViewById(R.id.imgBtn_send).performClick();
		TestSupport.waitFor(() -> adapter(mine).getCount() == 2);
		assertEquals("[How far away is the horizon? 0][How do birds find their way south? 3]", rows(mine));
		ac.pause().stop().destroy();
		c.pause().stop().destroy();
	}

	// ---- the board's screens ----

	/** The app from its start, on the question board's tab once the public salt is there. */
	static ActivityController<MainActivity> openBoard() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// Board requests need the public salt, so the board is opened only once the start has
		// fetched one.
		TestSupport.waitFor(() -> !Utils.getPublicSalt(c.get()).isEmpty());
		c.get().findViewById(R.id.rl_want_know).performClick();
		TestSupport.waitFor(() -> c.get().findViewById(R.id.lv_wantknow_all) != null);
		return c;
	}

	static ListView list(Activity a, int id) {
		return ((com.handmark.pulltorefresh.library.PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	static android.widget.BaseAdapter adapter(ListView list) {
		// The list's adapter is a HeaderViewListAdapter. It is unwrapped so counts and items cover
		// questions only, without header or footer.
		return (android.widget.BaseAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** The questions a board list holds, each as [text praise-count]. */
	static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		android.widget.BaseAdapter a = adapter(list);
		for (int i = 0; i < a.getCount(); i++) {
			IWantKnowDomain q = (IWantKnowDomain) a.getItem(i);
			sb.append('[').append(q.getIwantContent()).append(' ').append(q.getIwantPraiseNum())
					.append(q.isPraised() ? " praised]" : "]");
		}
		return sb.toString();
	}

	/** The praise button of a board list's row, on the row view its adapter makes. */
	static View zan(ListView list, int row) {
		// Each call makes a new row view with no convertView, so any row works even when it is not
		// on screen. Taps go to the listener the adapter sets.
		return adapter(list).getView(row, null, list).findViewById(R.id.ll_zan);
	}

	/** The class name of the activity the screen started last. */
	static String next(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/** The banner page now laid out whose title is this text ("" for an ad, which has no title). */
	static View page(ViewPager banner, String title) {
		for (int i = 0; i < banner.getChildCount(); i++) {
			View p = banner.getChildAt(i);
			if (p.findViewById(R.id.shadow_layout).getVisibility() == View.VISIBLE
					&& ((TextView) p.findViewById(R.id.tv_title)).getText().toString().equals(title)) {
				return p;
			}
		}
		// Null when no laid-out page matches. The caller's performClick then throws and fails the
		// test.
		return null;
	}

	// ---- shared by the comment and board tests ----

	/** The server back to its seed, and the app's database helpers made anew for this test's app. */
	/** An API call straight to the stub server (as the app's own requests reach it), its answer as text. */
	static String api(String path, String... kv) throws Exception {
		// "format=json" always comes first, so every pair is joined with '&'. kv holds key, value
		// pairs; an odd count throws ArrayIndexOutOfBoundsException.
		StringBuilder url = new StringBuilder("http://api.newsapp.example/mobile/" + path + "?format=json");
		for (int i = 0; i < kv.length; i += 2) {
			// Only values are URL-encoded, as UTF-8. Keys go in as they are.
			url.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection con = (HttpURLConnection) new URL(url.toString()).openConnection();
		// HttpURLConnection throws an IOException on an error status here, so a failing call fails
		// the test.
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A user's token after logIn, for posting seed data through the API. */
	static String token() {
		return StorageUtils.getStringShareValue(RuntimeEnvironment.getApplication(), "login_token");
	}

	/** Scrolls a list to its end as a finger would: the last row shown, then a drag that comes to rest. */
	static void scrollToEnd(ListView list) {
		// the last row that can be selected: the last one after it is the pull-to-refresh footer
		list.setSelection(list.getCount() - 2);
		// The pull-to-refresh footer is the list's last position, so its being visible means the
		// list has reached its end.
		TestSupport.waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
		for (int state : new int[] { AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL,
				AbsListView.OnScrollListener.SCROLL_STATE_IDLE }) {
			// reportScrollStateChange is not public, so it is called by reflection. The listener
			// sees a touch scroll and then rest, as after a real drag, which asks for the next
			// page.
			ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "reportScrollStateChange",
					ClassParameter.from(int.class, state));
		}
	}

	/** Two rows praised before either answer comes: each answer changes its own row, on the all page and on the top page. */
	@Test
	public void praiseTwoRowsBeforeTheAnswers() {
		TestSupport.logIn("reader@example.org");
		ActivityController<MainActivity> c = openBoard();
		ListView top = list(c.get(), R.id.lv_wantknow_top), all = list(c.get(), R.id.lv_wantknow_all);
		TestSupport.waitFor(() -> adapter(top).getCount() == 3 && adapter(all).getCount() == 3);
		zan(all, 0).performClick();
		zan(all, 1).performClick();
		TestSupport.waitFor(() -> rows(all).equals(
				"[Why is ice slippery? 2 praised][How do birds find their way south? 4 praised][Why do we get hiccups? 5]"));
		// The top page mirrors the all page's praise: birds 4 praised, ice 2 praised. Tapping
		// hiccups gives 5 to 6, and tapping birds again takes it back, 4 to 3.
		zan(top, 0).performClick();
		zan(top, 1).performClick();
		TestSupport.waitFor(() -> rows(top).equals(
				"[Why do we get hiccups? 6 praised][How do birds find their way south? 3][Why is ice slippery? 2 praised]"));
		c.pause().stop().destroy();
	}

	/** Public salts too short to hash: the pulls on the board end on the network error; right salts load again. */
	@Test
	public void shortPublicSaltEndsOnTheNetworkError() {
		TestSupport.logIn("reader@example.org");
		ActivityController<MainActivity> c = openBoard();
		MainActivity main = c.get();
		PullToRefreshListView top = (PullToRefreshListView) main.findViewById(R.id.lv_wantknow_top);
		PullToRefreshListView all = (PullToRefreshListView) main.findViewById(R.id.lv_wantknow_all);
		TestSupport.waitFor(() -> adapter(top.getRefreshableView()).getCount() == 3 && adapter(all.getRefreshableView()).getCount() == 3);
		// Expiring the salts makes the next pulls fetch new ones, and 18 characters is too short
		// for them to be used.
		StubApiServer.expirePublicSalts();
		StubApiServer.publicSaltLength = 18;
		pull(top);
		TestSupport.waitFor(() -> main.getString(R.string.tip_network_error).equals(ShadowToast.getTextOfLatestToast()));
		pull(all);
		TestSupport.waitFor(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
		// With 32-character salts the pull succeeds. The ding of 7 shows the rows came from the
		// server again.
		StubApiServer.publicSaltLength = 32;
		StubApiServer.comments(BOARD).get(0).ding = 7;
		pull(all);
		TestSupport.waitFor(() -> rows(all.getRefreshableView()).startsWith("[Why is ice slippery? 7]"));
		c.pause().stop().destroy();
	}
}
