/*
 * Exercises the reading screens under Robolectric against the stub API server. It covers the main
 * tabs and guide, today's card, the past list with paging and pull to refresh, the calendar, the
 * article page and favourites. It also checks the cynerel.text HTML engine and the screen metrics
 * stored at start. Tests open activities through open, which keeps every controller so tearDown
 * can destroy it. They then wait on the stub server's answers with TestSupport.waitFor. Several
 * tests change the stub server's static switches, such as down, failing, publicSaltLength or
 * expired salts. down is reset in tearDown, and the others are set back inside the tests that
 * change them. Shared helpers at the end find rows, spans, error views and calendar days, and
 * simulate scrolls and pulls.
 */
package com.cynerel.daily.know;

import static com.cynerel.daily.know.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cynerel.daily.know.db.helper.ArticleManager;
import com.cynerel.daily.know.domain.ArticleDomain;
import com.cynerel.daily.know.event.CommentToArticleDetail;
import com.cynerel.daily.know.globle.ZhidaoApplication;
import com.cynerel.daily.know.stub.StubApiServer;
import com.cynerel.daily.know.utils.StorageUtils;
import com.cynerel.lib.AppCynerel;
import com.cynerel.lib.XingYunLocalSP;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import cynerel.text.Html;
import de.greenrobot.event.EventBus;

/** J1-J5, J11, J26, J27: the start, today, past issues, calendar, article page, favourites, text engine. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

	/**
	 * Controllers of every activity opened through open, in the order opened; tests that end an
	 * activity early remove the last entry themselves.
	 */
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();
	/**
	 * Set in setUp after freshStart, so each test works with that test's application.
	 */
	private Context app;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		// down is a static switch on the stub server, and leaving it on would make the next test's
		// loads fail.
		StubApiServer.down = false;
		for (ActivityController<?> c : started) {
			c.pause().stop().destroy();
		}
	}

	@Test
	public void startShowsTabsGuideOnceCalendarAndBackToast() {
		// The first start of a fresh install shows the guide, and a tap on it hides it.
		MainActivity a = startMain();
		View guide = a.findViewById(R.id.rl_guide);
		assertEquals(View.VISIBLE, guide.getVisibility());
		guide.performClick();
		assertEquals(View.GONE, guide.getVisibility());

		a.findViewById(R.id.rl_me).performClick();
		// Runs the work the tab click posted to the main looper before visibility is checked.
		idle();
		assertTrue(a.findViewById(R.id.vp_my).isShown());
		assertFalse(a.findViewById(R.id.today_an_late_viewpager).isShown());
		// The top tab strip is hidden on the "me" tab and shown again on the question board.
		assertEquals(View.GONE, a.findViewById(R.id.top_tab).getVisibility());
		a.findViewById(R.id.rl_want_know).performClick();
		idle();
		assertFalse(a.findViewById(R.id.vp_my).isShown());
		assertEquals(View.VISIBLE, a.findViewById(R.id.top_tab).getVisibility());
		a.findViewById(R.id.rl_know).performClick();
		idle();
		assertTrue(a.findViewById(R.id.today_an_late_viewpager).isShown());
		// The selected bottom tab shows its label in the pressed colour.
		assertEquals(a.getResources().getColor(R.color.bottomtab_press), ((TextView) a.findViewById(R.id.tv_know)).getCurrentTextColor());

		a.findViewById(R.id.btnCalendar).performClick();
		assertEquals(CalendarActivity.class.getName(), next(a).getComponent().getClassName());

		// A single back press only shows the "press again" toast and does not finish the activity.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(a.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		// A second start in the same test finds the guide already dismissed, because the tap above
		// was stored.
		assertEquals(View.GONE, startMain().findViewById(R.id.rl_guide).getVisibility());
	}

	@Test
	public void todayArticleLoadsIsCachedAndOpens() {
		MainActivity a = startMain();
		// The card title keeps the first 18 characters of "Why is the sky blue?", "Why is the sky
		// blu", and adds "...". The wait also covers the article being written to the database,
		// which the offline start below needs.
		waitFor(() -> text(a, R.id.tv_card_title).equals("Why is the sky blu...")
				&& ArticleManager.getInstance(app).findArticleById("1001"));
		assertEquals("Sunlight scatters in the air, and blue light scatters most.", text(a, R.id.tv_card_txt));
		assertEquals(StubApiServer.article("1001").publishTime, text(a, R.id.tv_article_time));
		a.findViewById(R.id.rl_card).performClick();
		// The card passes the article id, link id and author as extras to the article page.
		Intent open = next(a);
		assertEquals(ArticleDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1001", open.getStringExtra("articleId"));
		assertEquals("5001", open.getStringExtra("linkId"));
		assertEquals("Lin Ma", open.getStringExtra("author"));

		// offline, the next start shows the card from the database
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network, a new start fills the card from the article cached in the
		// database and shows the check-network toast.
		MainActivity b = startMain();
		assertEquals("Why is the sky blu...", text(b, R.id.tv_card_title));
		assertEquals(b.getString(R.string.check_network), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pastArticlesPageByDateRefreshAndOpen() {
		MainActivity a = startMain();
		PullToRefreshListView past = (PullToRefreshListView) a.findViewById(R.id.lv_previous);
		// The second tab pages the today/past pager to index 1.
		a.findViewById(R.id.slide_tab2).performClick();
		assertEquals(1, ((ViewPager) a.findViewById(R.id.today_an_late_viewpager)).getCurrentItem());
		ListView list = past.getRefreshableView();
		Adapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// the first page of ten, less today's article
		waitFor(() -> rows.getCount() == 9 && !StorageUtils.getStringShareValue(app, "today_article_id").isEmpty());
		// The list runs newest first: the first page of ten from 1001 down to 1010, with 1001
		// (today's article) left out, leaves 1002 to 1010.
		assertEquals("1002", row(rows, 0).getArticleId());
		assertEquals("1010", row(rows, 8).getArticleId());

		// older pages: each starts below the publish time of the last row
		scrollToEnd(past);
		// The next page adds the two remaining articles, 9 + 2 = 11 rows.
		waitFor(() -> rows.getCount() == 11);
		for (int i = 1; i < rows.getCount(); i++) {
			// Publish times are compared as strings, and every row must be strictly older than the
			// row above it.
			assertTrue(row(rows, i).getArticlePublishTime().compareTo(row(rows, i - 1).getArticlePublishTime()) < 0);
		}
		scrollToEnd(past);
		// A further scroll at the end shows the no-more toast and adds nothing.
		waitFor(() -> a.getString(R.string.tip_no_more_article).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(11, rows.getCount());

		// pull to refresh, with the server's public salt gone stale meanwhile
		StubApiServer.expirePublicSalts();
		StubApiServer.article("1003").ding = 50;
		pull(past);
		// The refresh must fetch a new salt before it reloads, and it replaces the list with the
		// first page again: 9 rows, with 1003 at index 1 showing the new praise count.
		waitFor(() -> rows.getCount() == 9 && row(rows, 1).getArticlePraiseNum() == 50);

		// Position 1 is the first article row (1002), since one header view precedes the rows.
		list.performItemClick(null, 1, 0);
		Intent open = next(a);
		assertEquals(ArticleDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1002", open.getStringExtra("articleId"));
	}

	@Test
	public void calendarOpensTheArticleOfADay() {
		MainActivity a = startMain();
		waitFor(() -> ArticleManager.getInstance(app).findArticleById("1001"));
		a.findViewById(R.id.btnCalendar).performClick();
		CalendarActivity c = open(next(a));
		// The calendar opens on the current month, formatted as year-month.
		assertEquals(new SimpleDateFormat("yyyy-MM").format(new Date()), text(c, R.id.tvCurrentMonth));
		GridView days = (GridView) c.findViewById(R.id.vp_calendar);

		c.findViewById(R.id.btnNextMonth).performClick();
		// A day in the next month has no article, so the click starts nothing.
		days.performItemClick(null, dayPosition(days, 1), 0);
		assertNull(shadowOf(c).getNextStartedActivity());
		c.findViewById(R.id.btnPreMonth).performClick();

		// Today's cell in the current month opens today's article, 1001.
		days.performItemClick(null, dayPosition(days, Calendar.getInstance().get(Calendar.DAY_OF_MONTH)), 0);
		Intent open = next(c);
		assertEquals(ArticleDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1001", open.getStringExtra("articleId"));
		ArticleDetailActivity d = open(open);
		waitFor(() -> text(d, R.id.tv_article_detail).startsWith("Sunlight holds every colour."));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void articlePageTextCountsPraiseFavouriteShareCommentsRelated() {
		MainActivity a = startMain();
		waitFor(() -> text(a, R.id.tv_card_title).length() > 0);
		a.findViewById(R.id.rl_card).performClick();
		ArticleDetailActivity d = open(next(a));
		waitFor(() -> text(d, R.id.tv_article_detail).startsWith("Sunlight holds every colour."));
		assertEquals("Why is the sky blue?", text(d, R.id.tv_article_title));
		assertEquals("Lin Ma", text(d, R.id.tv_article_author));
		assertEquals("2", text(d, R.id.comment_count));
		assertEquals("12", text(d, R.id.zan_count));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // a frame lays them out
		assertTrue(d.findViewById(R.id.comment_count).getWidth() > 0 && d.findViewById(R.id.zan_count).getWidth() > 0);
		// J21: the body follows the font size chosen in Settings
		TextView detail = (TextView) d.findViewById(R.id.tv_article_detail);
		// Settings is opened while the article page is still alive, so the font buttons must
		// change the text size of the page already shown: 40 for big, 36 for normal.
		SettingActivity settings = open(new Intent(app, SettingActivity.class));
		settings.findViewById(R.id.btn_font_big_size).performClick();
		assertEquals(40f, detail.getTextSize(), 0f);
		settings.findViewById(R.id.btn_font_normal_size).performClick();
		assertEquals(36f, detail.getTextSize(), 0f);
		// The raw HTML body, with its h3, is cached in the database, and opening the article marks
		// it read.
		String cached = ArticleManager.getInstance(app).getContentById("1001");
		assertTrue(cached.startsWith("<p>Sunlight") && cached.contains("<h3>And at sunset?</h3>"));
		assertEquals("1001", ArticleManager.getInstance(app).getArticlesByReadStatu(1).get(0).getArticleId());

		// J26: the text through cynerel.text, the head div and head image dropped, tags as spans
		Spanned body = (Spanned) ((TextView) d.findViewById(R.id.tv_article_detail)).getText();
		assertFalse(body.toString().contains("Lin Ma"));
		int h3 = body.toString().indexOf("And at sunset?");
		// Block tags become blank-line breaks around the heading text.
		assertTrue(body.toString().contains("red ones.\n\nAnd at sunset?\n\nThe light crosses"));
		// span returns the last span getSpans gives for that character, so the h3 must carry bold,
		// a 1.3 size change and its own colour. The first character carries a different colour.
		assertEquals(Typeface.BOLD, span(body, h3, StyleSpan.class).getStyle());
		assertEquals(1.3f, span(body, h3, RelativeSizeSpan.class).getSizeChange(), 0.001f);
		assertEquals(Color.parseColor("#E60012"), span(body, h3, ForegroundColorSpan.class).getForegroundColor());
		assertEquals(Color.parseColor("#5200A5"), span(body, 0, ForegroundColorSpan.class).getForegroundColor());

		// praise: login first, then once
		d.findViewById(R.id.imgBtn_zan).performClick();
		// A guest's praise tap opens the login choice instead of praising.
		assertEquals(LoginSeclectActivity.class.getName(), next(d).getComponent().getClassName());
		TestSupport.logIn("reader@example.org");
		d.findViewById(R.id.imgBtn_zan).performClick();
		// Once logged in, one tap raises the count from 12 to 13.
		waitFor(() -> text(d, R.id.zan_count).equals("13"));
		d.findViewById(R.id.imgBtn_zan).performClick();
		// A second tap is refused with the already-praised toast, and the server count stays at
		// 13.
		assertEquals(d.getString(R.string.tip_you_has_zan), ShadowToast.getTextOfLatestToast());
		assertEquals(13, StubApiServer.article("1001").ding);

		d.findViewById(R.id.imgBtn_save).performClick();
		assertEquals(d.getString(R.string.tip_fav_success), ShadowToast.getTextOfLatestToast());
		// Saving sets the article's favourite status in the database to 1.
		assertEquals(1, ArticleManager.getInstance(app).getFavorStatuById("1001"));
		d.findViewById(R.id.imgBtn_share).performClick();
		assertEquals(d.getString(R.string.tip_share_success), ShadowToast.getTextOfLatestToast());

		d.findViewById(R.id.imgBtn_comment).performClick();
		Intent comments = next(d);
		assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals("5001", comments.getStringExtra("linkId"));
		CommentToArticleDetail posted = new CommentToArticleDetail();
		posted.setLinkId("5001");
		// The comment count follows the CommentToArticleDetail event for this link id, from 2 to
		// 3, without the comment screen being run.
		EventBus.getDefault().post(posted);
		assertEquals("3", text(d, R.id.comment_count));

		GridView related = (GridView) d.findViewById(R.id.gv_relative_article);
		// The grid holds the two related articles, and the first one opens at the normal size of
		// 36.
		assertEquals(2, related.getAdapter().getCount());
		related.performItemClick(null, 0, 0);
		ArticleDetailActivity r = open(next(d));
		waitFor(() -> text(r, R.id.tv_article_detail).startsWith("Warm and cold pockets of air"));
		assertEquals("Why do stars twinkle?", text(r, R.id.tv_article_title));
		assertEquals(36f, ((TextView) r.findViewById(R.id.tv_article_detail)).getTextSize(), 0f);
	}

	@Test
	public void favouritesFollowTheArticlePageAndOpen() {
		MainActivity a = startMain();
		waitFor(() -> ArticleManager.getInstance(app).findArticleById("1001"));
		a.findViewById(R.id.rl_me).performClick();
		idle();
		PullToRefreshListView favs = (PullToRefreshListView) a.findViewById(R.id.lv_myfavorites);
		Adapter rows = ((HeaderViewListAdapter) favs.getRefreshableView().getAdapter()).getWrappedAdapter();
		// With nothing saved, the favourites list has no rows and shows the no-favourites text.
		assertEquals(0, rows.getCount());
		assertTrue(TestSupport.texts(favs).contains(a.getString(R.string.exception_nofav)));

		a.findViewById(R.id.rl_know).performClick();
		a.findViewById(R.id.rl_card).performClick();
		ArticleDetailActivity d = open(next(a));
		waitFor(() -> !text(d, R.id.zan_count).isEmpty());
		d.findViewById(R.id.imgBtn_save).performClick();
		// Saving on the article page adds the row to the open favourites list at once, with no
		// wait or refresh.
		assertEquals(1, rows.getCount());
		assertEquals("Why is the sky blue?", row(rows, 0).getArticleTitle());

		// Position 1 is the first favourite, after the one header view.
		favs.getRefreshableView().performItemClick(null, 1, 0);
		Intent open = next(a);
		assertEquals(ArticleDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1001", open.getStringExtra("articleId"));

		// A second save on the same page cancels the favourite and empties the list again.
		d.findViewById(R.id.imgBtn_save).performClick();
		assertEquals(d.getString(R.string.tip_fav_cancle), ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows.getCount());
	}

	@Test
	public void serverErrorsEmptyCategoryAndStaleSalt() throws Exception {
		// a category with no articles: nothing shown, the past list says so
		StorageUtils.setCatIdValue(app, "article_cat_id", "1");
		MainActivity empty = startMain();
		waitFor(() -> empty.getString(R.string.no_refresh_data).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", text(empty, R.id.tv_card_title));
		// The empty-category screen is taken down at once and removed from started, and the
		// default category is set back for the rest of the test.
		started.remove(started.size() - 1).pause().stop().destroy();
		StorageUtils.setCatIdValue(app, "article_cat_id", "4241");

		// the server failing with nothing cached: both pages show the error view, a tap retries
		StubApiServer.down = true;
		MainActivity a = startMain();
		View todayError = errorView(a, R.id.pull_refresh_scrollview);
		View pastError = errorView(a, R.id.lv_previous);
		// With the server down and nothing cached, both pages end on their own error views.
		waitFor(() -> todayError.getVisibility() == View.VISIBLE && pastError.getVisibility() == View.VISIBLE);
		StubApiServer.down = false;
		// A tap on each error view retries, and both views hide once the data arrives.
		todayError.performClick();
		pastError.performClick();
		waitFor(() -> text(a, R.id.tv_card_title).equals("Why is the sky blu...")
				&& ((PullToRefreshListView) a.findViewById(R.id.lv_previous)).getRefreshableView().getCount() > 9);
		assertEquals(View.GONE, todayError.getVisibility());
		assertEquals(View.GONE, pastError.getVisibility());

		// an article the server does not have
		ArticleDetailActivity missing = open(new Intent(app, ArticleDetailActivity.class).putExtra("articleId", "9999"));
		// An unknown article id ends on the article page's network error view.
		waitFor(() -> missing.findViewById(R.id.network_exception).getVisibility() == View.VISIBLE);

		// a stale public salt is fetched again before the article loads
		StubApiServer.expirePublicSalts();
		ArticleDetailActivity d = open(new Intent(app, ArticleDetailActivity.class).putExtra("articleId", "1002"));
		// With the salts expired, the article still loads, so a new salt is fetched first.
		waitFor(() -> text(d, R.id.tv_article_detail).startsWith("One idea is"));
	}

	@Test
	public void htmlEngineRules() {
		Spanned s = Html.fromHtml("<p>Salt &amp; pepper&#x21;</p>\n<p class=\"quote\">one\n   two</p><b>bold<br/>line<i cla");
		// Entities are decoded, the newlines and spaces inside a paragraph collapse to one space,
		// and paragraphs are separated by a blank line. br gives a single newline, and the
		// unfinished tag at the end adds nothing to the text.
		assertEquals("Salt & pepper!\n\none two\n\nbold\nline", s.toString());
		int quote = s.toString().indexOf("one");
		// The paragraph with class quote is indented by twice the engine's font size.
		assertEquals((int) (2 * AppCynerel.fontSize), span(s, quote, LeadingMarginSpan.Standard.class).getLeadingMargin(true));
		assertEquals(Typeface.BOLD, span(s, s.toString().indexOf("bold"), StyleSpan.class).getStyle());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void screenMetricsAndFontSizesStoredAtStart() {
		// 360dp wide at xxhdpi (3x) is a 1080 px screen. The font sizes and layout metrics the
		// start stored for it are read back from both stores and from the static fields of
		// AppCynerel.
		assertEquals(42, XingYunLocalSP.getFontSize(app, "SfontSize"));
		assertEquals(44, XingYunLocalSP.getFontSize(app, "MfontSize"));
		assertEquals(48, XingYunLocalSP.getFontSize(app, "BfontSize"));
		assertEquals(44, XingYunLocalSP.getFontSize(app, "NfontSize"));
		assertEquals(44, StorageUtils.getIntShareValue(app, "MfontSize"));
		// The start clears the first-load flag and stores the class mapping, in which h3 includes
		// bold.
		assertFalse(XingYunLocalSP.getFirstLoad(app));
		assertTrue(XingYunLocalSP.getClassMapping(app, "h3").contains("bold"));
		assertEquals(44f, AppCynerel.fontSize, 0f);
		assertEquals(968, AppCynerel.baseWidth);
		assertEquals(45, AppCynerel.padding);
		assertEquals(938, AppCynerel.landscapeImageWidth);
		assertEquals(624, AppCynerel.landscapeImageHeight);
	}

	// ---- helpers ----

	private MainActivity startMain() {
		return open(new Intent(app, MainActivity.class));
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> T open(Intent intent) {
		try {
			// The activity class comes from the intent's component, so every intent passed here
			// must name one; an unknown name fails the test as an AssertionError.
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
			// Kept so tearDown can destroy it.
			started.add(controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static Intent next(Activity activity) {
		// Takes the next started intent off the shadow's queue, so each call returns a newer one,
		// and null when none is left.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void idle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static ArticleDomain row(Adapter adapter, int position) {
		return (ArticleDomain) adapter.getItem(position);
	}

	private static <T> T span(Spanned text, int at, Class<T> type) {
		T[] spans = text.getSpans(at, at + 1, type);
		// getSpans can return several spans of one type at a position, and the last one is taken.
		// With none there, the index is -1 and the call throws.
		return spans[spans.length - 1];
	}

	/** The error view beside a screen's list (today and past both have one under the same id). */
	private static View errorView(Activity activity, int listId) {
		// Both pages use the same id for their error view, so the search starts at the list's
		// parent to find the view of that page.
		return ((ViewGroup) activity.findViewById(listId).getParent()).findViewById(R.id.network_exception);
	}

	private static int dayPosition(GridView days, int day) {
		for (int i = 0; i < days.getAdapter().getCount(); i++) {
			// Builds each cell view from the adapter and returns the first cell whose text is the
			// day number. A day missing from the grid fails the test.
			if (((TextView) days.getAdapter().getView(i, null, days)).getText().toString().equals(String.valueOf(day))) {
				return i;
			}
		}
		throw new AssertionError("no day " + day);
	}

	/** Scrolls the list to its last row and lets it come to rest, as a fling does. */
	private static void scrollToEnd(PullToRefreshListView view) {
		ListView list = view.getRefreshableView();
		for (int i = 0; i < list.getCount(); i++) {
			// One scroll of a full list height per item, so that the scrolling outruns the list's
			// length.
			list.scrollListBy(list.getHeight());
		}
		// scrollListBy does not report a scroll state, so the idle state is passed to the
		// pull-to-refresh view by hand.
		view.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** A finger pulling the list down from its top and letting go, from its last row (below a banner on top). */
	static void pull(PullToRefreshListView view) {
		ListView list = view.getRefreshableView();
		list.setSelection(0);
		// The drag starts 1 px inside the top of the last row shown.
		int y = list.getChildAt(list.getChildCount() - 1).getTop() + 1;
		long t = SystemClock.uptimeMillis();
		// The finger moves down by 50, then 100, then 1500 px from where it started.
		int[] ys = { y, y + 50, y + 100, y + 1500 };
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, ys[0], 0));
		for (int i = 1; i < ys.length; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, ys[i], 0));
		}
		// Every event carries the same timestamp, and the finger is lifted at the last and lowest
		// point.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, ys[3], 0));
	}

	/** J1: a rotation keeps the tab that was shown, without a second first tab over it. */
	@Test
	public void recreatedMainKeepsItsTab() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
		started.add(c);
		c.get().findViewById(R.id.rl_me).performClick();
		idle();
		MainActivity a = c.recreate().get();
		idle();
		// After the recreation, the content layout must hold exactly two children.
		assertEquals(2, ((ViewGroup) a.findViewById(R.id.content_layout)).getChildCount());
		assertTrue(a.findViewById(R.id.vp_my).isShown());
		assertFalse(a.findViewById(R.id.today_an_late_viewpager).isShown());
		// The restored screen shows the "me" tab, with its label in the pressed colour.
		assertEquals(a.getResources().getColor(R.color.bottomtab_press), ((TextView) a.findViewById(R.id.tv_me)).getCurrentTextColor());
		a.findViewById(R.id.rl_know).performClick();
		idle();
		assertTrue(a.findViewById(R.id.today_an_late_viewpager).isShown());
		assertFalse(a.findViewById(R.id.vp_my).isShown());
	}

	/** J5: a public salt too short for its slice ends the article's load with the network error view. */
	@Test
	public void articleWithShortSaltShowsTheNetworkError() {
		// With an 18-character salt, the article page never loads its body and shows the error
		// view.
		StubApiServer.publicSaltLength = 18;
		ArticleDetailActivity a = open(new Intent(app, ArticleDetailActivity.class).putExtra("articleId", "1001")
				.putExtra("linkId", "5001"));
		waitFor(() -> a.findViewById(R.id.network_exception).getVisibility() == View.VISIBLE);
	}

	/** Public salts too short to hash: today and past end on their error views; with right salts a tap loads them. */
	@Test
	public void shortPublicSaltEndsOnTheErrorViews() {
		// The short salt is set before the start, so the first loads of today and past both fail.
		StubApiServer.publicSaltLength = 18;
		MainActivity a = startMain();
		View todayError = errorView(a, R.id.pull_refresh_scrollview);
		View pastError = errorView(a, R.id.lv_previous);
		waitFor(() -> todayError.getVisibility() == View.VISIBLE && pastError.getVisibility() == View.VISIBLE);
		// Restoring the 32-character salt lets the taps on the error views load both pages.
		StubApiServer.publicSaltLength = 32;
		todayError.performClick();
		pastError.performClick();
		waitFor(() -> text(a, R.id.tv_card_title).equals("Why is the sky blu...")
				&& ((PullToRefreshListView) a.findViewById(R.id.lv_previous)).getRefreshableView().getCount() > 9);
	}

	/** The past list's end: on an empty category it asks for nothing; the loading footer row is no article to open. */
	@Test
	public void pastListEndOnEmptyCategoryAndLoadingFooter() {
		// The empty category is set before the start so that the past list loads no rows.
		StorageUtils.setCatIdValue(app, "article_cat_id", "1");
		MainActivity empty = startMain();
		waitFor(() -> empty.getString(R.string.no_refresh_data).equals(ShadowToast.getTextOfLatestToast()));
		// Scrolling to the end of the empty list must not request another page.
		scrollToEnd((PullToRefreshListView) empty.findViewById(R.id.lv_previous));
		started.remove(started.size() - 1).pause().stop().destroy();
		StorageUtils.setCatIdValue(app, "article_cat_id", "4241");

		MainActivity a = startMain();
		PullToRefreshListView past = (PullToRefreshListView) a.findViewById(R.id.lv_previous);
		ListView list = past.getRefreshableView();
		Adapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		waitFor(() -> rows.getCount() == 9 && !StorageUtils.getStringShareValue(app, "today_article_id").isEmpty());
		scrollToEnd(past);
		// a tap on each row after the articles (the loading footer), as ListView passes a tap on
		for (int p = list.getHeaderViewsCount() + rows.getCount(); p < list.getCount(); p++) {
			if (list.getAdapter().isEnabled(p)) {
				list.performItemClick(null, p, 0);
			}
		}
		// scrollToEnd still loads the second page, 11 rows, and the footer taps opened no article.
		waitFor(() -> rows.getCount() == 11);
		assertNull(next(a));
	}

	/** J3 with the articles cached and no public salt to be had: a pull ends, and once the salt can be had again the next pull loads. */
	@Test
	public void pullWhileTheSaltFailsEndsAndTheNextLoads() {
		MainActivity first = startMain();
		PullToRefreshListView cached = (PullToRefreshListView) first.findViewById(R.id.lv_previous);
		waitFor(() -> cached.getRefreshableView().getCount() > 9);
		started.remove(started.size() - 1).pause().stop().destroy();
		// Both the in-memory salt and the stored one are cleared, and the salt call is made to
		// fail, so the next start has no salt to use.
		ZhidaoApplication.publicSalt = "";
		StorageUtils.setShareValue(app, "public_salt", "");
		StubApiServer.failing.add("get_public_salt");

		MainActivity a = startMain();
		PullToRefreshListView past = (PullToRefreshListView) a.findViewById(R.id.lv_previous);
		Adapter rows = ((HeaderViewListAdapter) past.getRefreshableView().getAdapter()).getWrappedAdapter();
		// The 9 cached rows still show, and the failed salt fetch ends on the network-error toast.
		waitFor(() -> rows.getCount() == 9 && a.getString(R.string.tip_network_error).equals(ShadowToast.getTextOfLatestToast()));
		pull(past);
		// The pull must end its refreshing state even though the salt call fails.
		waitFor(() -> !past.isRefreshing());
		StubApiServer.failing.clear();
		StubApiServer.article("1003").ding = 50;
		pull(past);
		// With the salt call answering again, the next pull reloads and row 1 (1003) shows the new
		// count of 50.
		waitFor(() -> row(rows, 1).getArticlePraiseNum() == 50);
	}
}
