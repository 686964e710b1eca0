/*
 * Drives the comment screens against the stub API server. listPageAndPost posts eleven comments
 * through the API, opens an article page, follows its comment button and checks newest-first
 * paging, then posts one comment through the screen. guestAndServerDown covers the retry view and
 * a guest's post, and the salt test covers loads that end early. The static list, adapter and row
 * helpers unwrap the pull-to-refresh view and its header adapter to read row contents.
 */
package com.cynerel.daily.know;

import static com.cynerel.daily.know.QuestionBoardTest.api;
import static com.cynerel.daily.know.QuestionBoardTest.next;
import static com.cynerel.daily.know.QuestionBoardTest.scrollToEnd;
import static com.cynerel.daily.know.QuestionBoardTest.token;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;



import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.cynerel.daily.know.db.helper.CommentManager;
import com.cynerel.daily.know.domain.CommentDomain;
import com.cynerel.daily.know.stub.StubApiServer;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
	}

	/** J6: from the article page, its comments listed newest first and paged to the end, one posted and counted there. */
	@Test
	public void listPageAndPost() throws Exception {
		TestSupport.logIn("writer@example.org");
		// Eleven comments posted through the API; with the two the stub already holds for link
		// 5001, the article page counts 13.
		for (int i = 1; i <= 11; i++) {
			api("send_comment", "user", "writer@example.org", "token", token(), "link_id", "5001", "comment_content",
					"Comment " + i);
		}
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ArticleDetailActivity.class);
		open.putExtra("articleId", "1001");
		open.putExtra("linkId", "5001");
		open.putExtra("title", "Why is the sky blue?");
		ActivityController<ArticleDetailActivity> dc = Robolectric.buildActivity(ArticleDetailActivity.class, open).setup();
		TextView count = (TextView) dc.get().findViewById(R.id.comment_count);
		TestSupport.waitFor(() -> "13".equals(count.getText().toString()));
		dc.get().findViewById(R.id.imgBtn_comment).performClick();
		Intent comments = shadowOf(dc.get()).getNextStartedActivity();

		ActivityController<CommentActivity> c = Robolectric.buildActivity(CommentActivity.class, comments).setup();
		CommentActivity activity = c.get();
		ListView list = list(activity);
		// The first page holds ten rows, newest first, so row 0 is "Comment 11".
		TestSupport.waitFor(() -> adapter(list).getCount() == 10);
		assertEquals("Comment 11", row(list, 0));
		scrollToEnd(list);
		// Scrolling to the end loads the remaining three, and row 12 is the stub's oldest comment.
		TestSupport.waitFor(() -> adapter(list).getCount() == 13);
		assertEquals("So that is why sunsets are red!", row(list, 12));
		scrollToEnd(list);
		// A further scroll finds nothing more: the screen shows the no-more toast and the count
		// stays at 13.
		TestSupport.waitFor(() -> activity.getString(R.string.tip_no_more_comment).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(13, adapter(list).getCount());

		activity.findViewById(R.id.btn_send).performClick();
		// An empty comment is refused within the click, with no request sent.
		assertEquals(activity.getString(R.string.tip_comment_content_empty), ShadowToast.getTextOfLatestToast());
		((TextView) activity.findViewById(R.id.et_comment)).setText("  A lovely read.  ");
		activity.findViewById(R.id.btn_send).performClick();
		// The text is trimmed before posting and the new comment appears at the top of the list.
		TestSupport.waitFor(() -> "A lovely read.".equals(row(list, 0)));
		assertEquals(activity.getString(R.string.tip_post_success), ShadowToast.getTextOfLatestToast());
		assertEquals("", ((TextView) activity.findViewById(R.id.et_comment)).getText().toString());
		StubApiServer.Comment posted = StubApiServer.comments("5001").get(0);
		assertEquals("A lovely read.", posted.content);
		assertEquals("writer@example.org", posted.user.email);
		assertEquals(14, StubApiServer.comments("5001").size());
		// The article page's count view moves from 13 to 14 after the post made on the comment
		// screen.
		assertEquals("14", count.getText().toString());
		c.pause().stop().destroy();
		dc.pause().stop().destroy();
	}

	/** A guest's comment opens the login choice and posts nothing; a failing server shows the retry view, which reloads. */
	@Test
	public void guestAndServerDown() throws Exception {
		// Down while the screen loads, so the first request fails and the retry view appears.
		StubApiServer.down = true;

		Intent open = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class).putExtra("linkId", "5002");
		ActivityController<CommentActivity> c = Robolectric.buildActivity(CommentActivity.class, open).setup();
		CommentActivity activity = c.get();
		View retry = activity.findViewById(R.id.network_exception);
		TestSupport.waitFor(() -> retry.getVisibility() == View.VISIBLE);
		StubApiServer.down = false;
		retry.performClick();
		ListView list = list(activity);
		// After the retry the stub's single comment for link 5002 is listed and the retry view is
		// gone.
		TestSupport.waitFor(() -> adapter(list).getCount() == 1);
		assertEquals(View.GONE, retry.getVisibility());
		assertEquals("I yawned while reading this.", row(list, 0));

		((TextView) activity.findViewById(R.id.et_comment)).setText("Me too.");
		activity.findViewById(R.id.btn_send).performClick();
		// A guest's send opens the login choice, and the server still has just one comment.
		assertEquals(LoginSeclectActivity.class.getName(), next(activity));
		assertEquals(1, StubApiServer.comments("5002").size());
		c.pause().stop().destroy();
	}

	static ListView list(CommentActivity activity) {
		return ((PullToRefreshListView) activity.findViewById(R.id.lv_comment)).getRefreshableView();
	}

	static BaseAdapter adapter(ListView list) {
		// The pull-to-refresh list wraps its adapter with a HeaderViewListAdapter; the comments
		// live in the wrapped one.
		return (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	static String row(ListView list, int i) {
		return ((CommentDomain) adapter(list).getItem(i)).getCommentContent();
	}

	/** J6: comments shown from an earlier visit; a salt too short for its slice or a failing salt request ends the load and the pull. */
	@Test
	public void shortOrFailingSaltEndsTheLoad() throws Exception {
		// A comment saved in the local database for link 5002, so the screen has rows before any
		// server answer.
		CommentDomain seen = new CommentDomain();
		seen.setLinkId("5002");
		seen.setCommentId("1");
		seen.setCommentContent("Seen before.");
		seen.setCommentIcon("0");
		seen.setCommentTime("2026-12-01 10:00:00");
		CommentManager.getInstance(RuntimeEnvironment.getApplication()).addComment(seen);
		// A salt of 18 characters is shorter than the slice the load takes from it, so the load
		// ends with the network-error toast.
		StubApiServer.publicSaltLength = 18;
		Intent open = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class).putExtra("linkId", "5002");
		ActivityController<CommentActivity> c = Robolectric.buildActivity(CommentActivity.class, open).setup();
		CommentActivity activity = c.get();
		TestSupport.waitFor(() -> activity.getString(R.string.tip_network_error).equals(ShadowToast.getTextOfLatestToast()));

		// With the salt request failing, a pull must still end its refreshing state.
		StubApiServer.failing.add("get_public_salt");
		PullToRefreshListView view = (PullToRefreshListView) activity.findViewById(R.id.lv_comment);
		ReadingTest.pull(view);
		TestSupport.waitFor(() -> !view.isRefreshing());
		StubApiServer.failing.clear();
		// Restoring a full-length salt lets the next pull load the server's comment to the top.
		StubApiServer.publicSaltLength = 32;
		ReadingTest.pull(view);
		TestSupport.waitFor(() -> "I yawned while reading this.".equals(row(list(activity), 0)));
		c.pause().stop().destroy();
	}
}
