/*
 * Shows a paged, pull-to-refresh list of earlier articles for one category, first filled from the
 * local article store and then refreshed from the server. Each list request needs a stored public
 * salt; when none is stored, the salt is fetched, hashed and saved, and the same request is sent
 * again. A pull reloads the first page and replaces the rows. Reaching the last row fetches the
 * page keyed by the last item's publish time and appends it. Fetched pages are posted on the event
 * bus and written to the article store on a background thread by this same fragment, while
 * isLoading and loadDoneData stop overlapping and exhausted loads.
 */
package com.cynerel.daily.know.fragment;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.cynerel.daily.know.ArticleDetailActivity;
import com.cynerel.daily.know.R;
import com.cynerel.daily.know.db.adapter.PreviousListAdapter;
import com.cynerel.daily.know.db.helper.ArticleManager;
import com.cynerel.daily.know.domain.ArticleDomain;
import com.cynerel.daily.know.event.ArticlePreviousList;
import com.cynerel.daily.know.event.Exit;
import com.cynerel.daily.know.event.FontSize;
import com.cynerel.daily.know.event.ReadMode;
import com.cynerel.daily.know.event.TodayToPrevious;
import com.cynerel.daily.know.globle.ZhidaoApplication;
import com.cynerel.daily.know.itface.GlobalInterface;
import com.cynerel.daily.know.utils.HttpRequestHelper;
import com.cynerel.daily.know.utils.LogUtils;
import com.cynerel.daily.know.utils.MD5Utils;
import com.cynerel.daily.know.utils.StorageUtils;
import com.cynerel.daily.know.utils.ToastUtils;
import com.cynerel.daily.know.utils.Utils;
import com.cynerel.daily.know.view.NetworkExceptionView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with EventBus from onCreate to onDestroy, so the onEvent methods receive bus events
 * only in that span; the network-error, pull-refresh and last-item callbacks are all served by
 * this instance.
 */
public class PreviousFragment extends Fragment implements
		NetworkExceptionView.OnClickNetworkListener, GlobalInterface,
		PullToRefreshBase.OnRefreshListener<ListView>, PullToRefreshBase.OnLastItemVisibleListener {
	private static final String TAG = "PreviousFragment";

	private PullToRefreshListView previousListView;
	/**
	 * Loading footer holding an animated image; response handlers remove it, and it is re-added
	 * before each new load so it stays the last row.
	 */
	private View footview;

	private NetworkExceptionView mNetworkExceptionView;

	private PreviousListAdapter adapter;

	/**
	 * True while a refresh or next-page load is in flight; cleared by
	 * handleLoadingWhenResponseBack or by the salt failure handlers.
	 */
	private boolean isLoading;

	private ImageView mFootImg;
	private AnimationDrawable animationDrawable;

	/**
	 * Set once a next-page request returns no rows, after which reaching the end only shows a
	 * toast; a successful first-page load resets it.
	 */
	private boolean loadDoneData;

	/**
	 * Category sent with every list request; onCreate replaces this initial value with the stored
	 * one.
	 */
	public String catId = "3310";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read here, before onCreateView, so the first request made in initUI already uses the
		// stored category.
		catId = StorageUtils.getCatIdValue(getActivity(), "article_cat_id");
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_previous, container, false);
		initUI(view);
		setFontInGloble();
		return view;
	}

	private void initUI(View view) {
		mNetworkExceptionView = (NetworkExceptionView) view.findViewById(R.id.network_exception);
		mNetworkExceptionView.setOnClickNetworkListener(this);

		previousListView = (PullToRefreshListView) view.findViewById(R.id.lv_previous);
		adapter = new PreviousListAdapter(getActivity());

		// Inflated without a parent so it can be attached as a list footer.
		footview = LayoutInflater.from(getActivity()).inflate(R.layout.list_footview, null);

		mFootImg = (ImageView) footview.findViewById(R.id.pull_to_refresh_image);
		mFootImg.setBackgroundResource(R.drawable.refresh_anim);
		animationDrawable = (AnimationDrawable) mFootImg.getBackground();
		// Started at once because the footer is visible during the first load.
		animationDrawable.start();

		// On older platform versions ListView accepts footer views only before an adapter is set,
		// so the footer goes in first.
		previousListView.getRefreshableView().addFooterView(footview);
		previousListView.setAdapter(adapter);
		previousListView.setOnRefreshListener(this);
		previousListView.setOnLastItemVisibleListener(this);
		previousListView.setOnItemClickListener(new PreviousListItemClickListener());

		// Cached first page from the local store is shown straight away so the list is not empty
		// while the network request runs; a successful network result clears and replaces these
		// rows.
		List<ArticleDomain> listAricles = ArticleManager.getInstance(getActivity()).getFirstPageArticlesByPublishTime(getActivity());
		if (listAricles != null && listAricles.size() != 0) {
			adapter.addListFoot(listAricles);
		}
		getArticleList();
	}

	@Override
	public void onResume() {
		super.onResume();
		// 友盟统计页面的开始
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void onPause() {
		super.onPause();
		// 友盟统计页面的结束
		MobclickAgent.onPageEnd(TAG);
	}

	/**
	 * Requests the first page, offset 0 and 10 items, for catId. Without a stored salt it fetches
	 * the salt instead, and GetPublicSaltAsync then leads to handlePublicSaltResponse, which
	 * stores the salt and calls this method again.
	 */
	private void getArticleList() {
		if (TextUtils.isEmpty(Utils.getPublicSalt(getActivity()))) {
			HttpRequestHelper.getInstance().getPublicSalt(new GetPublicSaltAsync());
		} else {
			HttpRequestHelper.getInstance().getArticleList(new GetArticleListRespone(), catId, 0, 10, getActivity());
		}
	}

	/**
	 * Same flow for the 10 items keyed by the given publish time; time is carried through the salt
	 * handler so the retry asks for the same page.
	 */
	private void getAticleListByTime(String time) {
		if (TextUtils.isEmpty(Utils.getPublicSalt(getActivity()))) {
			HttpRequestHelper.getInstance().getPublicSalt(new GetPublicSaltAsyncWithTime(time));
		} else {
			HttpRequestHelper.getInstance().getArticleListByTime(catId, time, 10, getActivity(), new GetArticleListByTimeRespone(time));
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// isLoading blocks overlapping requests; it is cleared once a response returns or no
		// request can be sent.
		if (!isLoading) {
			isLoading = true;
			if (TextUtils.isEmpty(Utils.getPublicSalt(getActivity()))) {
				HttpRequestHelper.getInstance().getPublicSalt(new GetPublicSaltAsync());
			} else {
				getArticleList();
			}
		}
	}

	@Override
	public void onLastItemVisible() {
		if (loadDoneData) {
			ToastUtils.showShort(getActivity(), R.string.tip_no_more_article);
		} else {
			if (!isLoading) {
				isLoading = true;
				// Removing before adding keeps exactly one footer at the bottom, whether or not a
				// handler already removed it.
				previousListView.getRefreshableView().removeFooterView(footview);
				previousListView.getRefreshableView().addFooterView(footview);
				animationDrawable.start();
				// The next page is keyed by the last adapter item's publish time, e.g. with 10
				// rows the time of item 9. With no salt or no rows, no request is sent and the
				// loading state is cleared at once.
				if (!TextUtils.isEmpty(Utils.getPublicSalt(getActivity())) && adapter.getCount() > 0) {
					ArticleDomain articleDomain = (ArticleDomain) adapter.getItem(adapter.getCount() - 1);
					getAticleListByTime(articleDomain.getArticlePublishTime());
				} else {
					handleLoadingWhenResponseBack();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onEventMainThread(FontSize fontSize) {	
	}

	@Override
	public void onEventMainThread(Exit exitEvent) {
	}

	@Override
	public void onEventMainThread(ReadMode readModeEvent) {
	}

	/**
	 * Drops the article whose id matches the event from the shown list, then refreshes the view.
	 */
	public void onEventMainThread(TodayToPrevious todayToPrevious) {
		if (adapter != null) {
			List<ArticleDomain> list = adapter.getList();
			for (ArticleDomain domain : list) {
				if (domain.getArticleId().equals(todayToPrevious.getArticleId())) {
					adapter.getList().remove(domain);
					// Stopping right after the removal keeps the for-each loop from stepping on
					// over a list it just changed, which a fail-fast iterator would reject.
					break;
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Runs on an EventBus background thread, so the database work for each posted page stays off
	 * the main thread; every article goes through checkAndUpdateArticle and then addArticle.
	 */
	public void onEventBackgroundThread(ArticlePreviousList articlePreviousList) {
		List<ArticleDomain> articles = articlePreviousList.getList();
		if (articles == null || articles.size() == 0) {
			return;
		}
		LogUtils.logi("onEventBackgroundThread", "article list size == " + articles.size());

		for (ArticleDomain articleDomain : articles) {
			ArticleManager.getInstance(getActivity()).checkAndUpdateArticle(articleDomain);
			ArticleManager.getInstance(getActivity()).addArticle(articleDomain);
		}
	}

	/**
	 * The response is JSON with a "salt" field. Characters at indexes 5 to 20 (16 characters) are
	 * MD5-hashed, kept in ZhidaoApplication.publicSalt and in shared storage, and the first-page
	 * request is then sent again. A missing or short salt, or unparsable JSON, goes through
	 * handleFailureResponse.
	 */
	private void handlePublicSaltResponse(String response) {
		try {
			String salt = new JSONObject(response).optString("salt");
			// A length of at least 21 guarantees substring(5, 21) cannot throw; a 20-character
			// salt fails here instead.
			if (!TextUtils.isEmpty(salt) && salt.length() >= 21) {
				ZhidaoApplication.publicSalt = MD5Utils.getStringMD5(salt.substring(5, 21));
				StorageUtils.setShareValue(getActivity(), "public_salt", ZhidaoApplication.publicSalt);
				getArticleList();
			} else {
				handleFailureResponse();
			}
		} catch (Exception e) {
			e.printStackTrace();
			handleFailureResponse();
		}
	}

	/**
	 * Same as handlePublicSaltResponse, but it resumes the next-page request for the given time.
	 */
	private void handlePublicSaltResponseWithTime(String response, String time) {
		try {
			String salt = new JSONObject(response).optString("salt");
			if (!TextUtils.isEmpty(salt) && salt.length() >= 21) {
				ZhidaoApplication.publicSalt = MD5Utils.getStringMD5(salt.substring(5, 21));
				StorageUtils.setShareValue(getActivity(), "public_salt", ZhidaoApplication.publicSalt);
				getAticleListByTime(time);
			} else {
				handleFailureResponse();
			}
		} catch (Exception e) {
			e.printStackTrace();
			handleFailureResponse();
		}
	}

	/**
	 * Looks up the adapter row with the JSON "id". When the comparison finds a difference, it
	 * copies the praise count, comment count and publish time into that row, refreshes the view
	 * and saves the row. Returns whether the id was found. Counts that are not numbers make
	 * Integer.parseInt throw NumberFormatException.
	 */
	private boolean findInListAndUpdate(JSONObject info) {
		String articleId = info.optString("id");
		String praiseCount = info.optString("ding_count");
		String commentCount = info.optString("comment_count");
		Integer.parseInt(info.optString("ordering"));
		String publishTime = info.optString("publish_time");

		boolean found = false;
		List<ArticleDomain> list = adapter.getList();
		int index = 0;
		while (index < list.size()) {
			ArticleDomain articleDomain = list.get(index);
			if (articleId.equals(articleDomain.getArticleId())) {
				if (!praiseCount.equals(articleDomain.getArticlePraiseNum()) || 
						!commentCount.equals(articleDomain.getArticleCommentNum()) || 
						!publishTime.equals(articleDomain.getArticlePublishTime())) {
					adapter.getList().get(index).setArticlePraiseNum(Integer.parseInt(praiseCount));
					adapter.getList().get(index).setArticleCommentNum(Integer.parseInt(commentCount));
					adapter.getList().get(index).setArticlePublishTime(publishTime);
					adapter.notifyDataSetChanged();
					ArticleManager.getInstance(getActivity()).checkAndUpdateArticle(adapter.getList().get(index));
				}
				found = true;
				break;
			}
			index++;
		}
		return found;
	}

	/**
	 * Turns a JSON array of article objects into ArticleDomain objects in response order. An empty
	 * array returns null, so callers treat it the same as no data, and malformed JSON throws
	 * JSONException to the caller.
	 */
	public List<ArticleDomain> buildArticleListByResponse(String response) throws JSONException {
		List<ArticleDomain> listArticleDomains = new ArrayList<ArticleDomain>();
		JSONArray jArticles = new JSONArray(response);
		if (jArticles == null || jArticles.length() == 0) {
			return null;
		}
		for (int index = 0; index < jArticles.length(); index++) {
			JSONObject info = jArticles.getJSONObject(index);
			ArticleDomain articleDomain = new ArticleDomain();
			articleDomain.setArticleAuthor(info.optString("author"));
			articleDomain.setArticleCommentNum(info.optInt("comment_count"));
			// Content is left empty here; list rows carry summary fields only.
			articleDomain.setArticleContent("");
			articleDomain.setArticleId(info.optString("id"));
			articleDomain.setLindId(info.optString("link_id"));
			articleDomain.setArticleIntro(info.optString("introtext"));
			articleDomain.setArticleIntroImg("http://images.news.example/medias/"
					+ info.optString("media"));
			articleDomain.setArticlePublishTime(info.optString("publish_time"));
			articleDomain.setArticleTitle(info.optString("short_subject"));
			// A non-numeric "ding_count" is stored as 0 rather than making parseInt throw.
			if (Utils.isNumeric(info.optString("ding_count"))) {
				articleDomain.setArticlePraiseNum(Integer.parseInt(info.optString("ding_count")));
			} else {
				articleDomain.setArticlePraiseNum(0);
			}

			listArticleDomains.add(articleDomain);
		}
		return listArticleDomains;
	}

	/**
	 * A first-page result replaces every row and resets loadDoneData, so paging can resume after a
	 * refresh. An empty result keeps the current rows and only shows a toast. The page is then
	 * posted for the background store writer.
	 */
	private void handleArticleListResponse(String response) throws JSONException {
		List<ArticleDomain> listArticleDomains = buildArticleListByResponse(response);
		if (listArticleDomains == null || listArticleDomains.size() == 0) {
			ToastUtils.showShort(getActivity(), R.string.no_refresh_data);
			return;
		}

		loadDoneData = false;
		adapter.clear();
		adapter.addListHead(listArticleDomains);

		ArticlePreviousList articlePreviousList = new ArticlePreviousList();
		articlePreviousList.setList(listArticleDomains);
		EventBus.getDefault().post(articlePreviousList);
	}

	/**
	 * Appends a next page and posts it for storage; an empty result marks the list as finished.
	 */
	private void handArticleListByTimeResponse(String response) throws JSONException {
		List<ArticleDomain> listArticleDomains = buildArticleListByResponse(response);
		if (listArticleDomains != null && listArticleDomains.size() != 0) {
			adapter.addListFoot(listArticleDomains);
			LogUtils.logi(TAG, "bytime list size == " + listArticleDomains.size());

			ArticlePreviousList articlePreviousList = new ArticlePreviousList();
			articlePreviousList.setList(listArticleDomains);
			EventBus.getDefault().post(articlePreviousList);
		} else {
			loadDoneData = true;
			ToastUtils.showShort(getActivity(), R.string.tip_no_more_article);
		}
	}

	/**
	 * With no rows the full error view shows, while with rows a toast keeps them on screen; the
	 * getActivity check skips this when the fragment is detached.
	 */
	private void handleNetworkException() {
		if (getActivity() != null) {
			if (adapter.getCount() == 0) {
				mNetworkExceptionView.setVisible();
			} else {
				ToastUtils.showShort(getActivity(), getString(R.string.tip_network_error));
			}
		}
	}

	@Override
	public void onClickNetwork() {
		mNetworkExceptionView.setGone();
		previousListView.getRefreshableView().removeFooterView(footview);
		previousListView.getRefreshableView().addFooterView(footview);
		getArticleList();
	}

	/**
	 * Salt handler for first-page loads. Its failure path clears the loading state itself because
	 * no list request was ever sent.
	 */
	class GetPublicSaltAsync extends AsyncHttpResponseHandler {
		private static final String TAG = "PreviousFragment GetPublicSaltAsync";

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			isLoading = false;
			previousListView.onRefreshComplete();
			previousListView.getRefreshableView().removeFooterView(footview);
			handleNetworkException();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String response = new String(responseBody);
			handlePublicSaltResponse(response);
		}
	}

	/**
	 * Salt handler for next-page loads; it keeps the publish time so the page request can be
	 * repeated after the salt is stored.
	 */
	class GetPublicSaltAsyncWithTime extends AsyncHttpResponseHandler {
		private static final String TAG = "PreviousFragment GetPublicSaltAsyncWithTime";

		private String datetime;

		private GetPublicSaltAsyncWithTime(String datetime) {
			this.datetime = datetime;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			isLoading = false;
			previousListView.onRefreshComplete();
			previousListView.getRefreshableView().removeFooterView(footview);
			handleNetworkException();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String response = new String(responseBody);
			handlePublicSaltResponseWithTime(response, datetime);
		}
	}

	/**
	 * Handler for the first-page request. Its failure path goes through handleFailureResponse,
	 * which also shows the network error.
	 */
	class GetArticleListRespone extends AsyncHttpResponseHandler {
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			handleFailureResponse();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String response = new String(responseBody);
			LogUtils.loge("GetArticleListRespone", "onSuccess");
			// The loading state is cleared before the body is examined, so every success path ends
			// the load, including the salt retry.
			handleLoadingWhenResponseBack();
			// When the body equals this fixed marker string, the salt is fetched again and
			// handlePublicSaltResponse then repeats the first-page request.
			if (response.equals("www.news.example")) {
				HttpRequestHelper.getInstance().getPublicSalt(new GetPublicSaltAsync());
			} else {
				try {
					handleArticleListResponse(response);
				} catch (JSONException e) {
					e.printStackTrace();
					handleNetworkException();
				}
			}
		}
	}

	/**
	 * Handler for next-page requests; it keeps the publish time so a salt retry can ask for the
	 * same page.
	 */
	class GetArticleListByTimeRespone extends AsyncHttpResponseHandler {
		private String time;

		public GetArticleListByTimeRespone(String time) {
			this.time = time;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			handleFailureResponse();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String response = new String(responseBody);
			handleLoadingWhenResponseBack();
			// Same marker check as in GetArticleListRespone, but the retry goes through
			// GetPublicSaltAsyncWithTime with this page's time.
			if (response.equals("www.news.example")) {
				HttpRequestHelper.getInstance().getPublicSalt(new GetPublicSaltAsyncWithTime(time));
			} else {
				try {
					handArticleListByTimeResponse(response);
				} catch (JSONException e) {
					e.printStackTrace();
					handleNetworkException();
				}
			}
		}
	}

	/**
	 * Ends any load: clears isLoading so new loads are allowed, closes the pull header and removes
	 * the footer. Response handlers call it, and onLastItemVisible calls it when it cannot send a
	 * request.
	 */
	private void handleLoadingWhenResponseBack() {
		isLoading = false;
		previousListView.onRefreshComplete();
		previousListView.getRefreshableView().removeFooterView(footview);
		mFootImg.clearAnimation();
	}

	/**
	 * Failure path for any request: ends the load, then shows the error view or a toast depending
	 * on whether rows exist.
	 */
	private void handleFailureResponse() {
		handleLoadingWhenResponseBack();
		handleNetworkException();
	}

	private class PreviousListItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			LogUtils.logi("onItemClick", "position == " + position);
			// The pull-to-refresh list puts its own header row before the adapter rows, so list
			// positions run one ahead of adapter indexes. The loading footer after the rows holds
			// no article.
			if (position > adapter.getCount()) {
				return;
			}
			ArticleDomain articleDomain = (ArticleDomain) adapter.getItem(position - 1);
			// Passes the row's summary fields to ArticleDetailActivity; no article content is
			// sent.
			Intent intent = new Intent(getActivity(), ArticleDetailActivity.class);
			intent.putExtra("articleId", articleDomain.getArticleId());
			intent.putExtra("title", articleDomain.getArticleTitle());
			intent.putExtra("introText", articleDomain.getArticleIntro());
			intent.putExtra("imageUrl", articleDomain.getArticleIntroImg());
			intent.putExtra("author", articleDomain.getArticleAuthor());
			intent.putExtra("linkId", articleDomain.getLindId());
			startActivity(intent);
		}
	}

	private void setFontInGloble() {
	}
}
