/*
 * Shows the top "want to know" comments in a pull-to-refresh list whose header is a banner pager.
 * The view setup first fills the list from the local database, then asks the server for fresh
 * items. Each list reply replaces the rows and is posted on EventBus as IWantKnowList, which
 * onEventBackgroundThread writes back to the database. The banner starts with one local page, then
 * gains article pages and ad pages from two chained requests. After the last of these, a scheduled
 * task advances the shared currentItem and a main-thread handler moves the pager. Praise clicks go
 * to the server and, when accepted, update the row and are sent to other subscribers as
 * WantKnowTopToAll; WantKnowAllToTop events apply the same change here.
 */
package com.cynerel.daily.know.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.cynerel.daily.know.AdActivity;
import com.cynerel.daily.know.ArticleDetailActivity;
import com.cynerel.daily.know.LoginSeclectActivity;
import com.cynerel.daily.know.R;
import com.cynerel.daily.know.db.adapter.WantKnowListAdapter;
import com.cynerel.daily.know.db.helper.IWantKnowManager;
import com.cynerel.daily.know.domain.AdDomain;
import com.cynerel.daily.know.domain.AdMediasDomain;
import com.cynerel.daily.know.domain.ArticleRelativeDomain;
import com.cynerel.daily.know.domain.IWantKnowDomain;
import com.cynerel.daily.know.event.Exit;
import com.cynerel.daily.know.event.FontSize;
import com.cynerel.daily.know.event.IWantKnowList;
import com.cynerel.daily.know.event.ReadMode;
import com.cynerel.daily.know.event.UserExit;
import com.cynerel.daily.know.event.WantKnowAllToTop;
import com.cynerel.daily.know.event.WantKnowTopToAll;
import com.cynerel.daily.know.globle.ZhidaoApplication;
import com.cynerel.daily.know.itface.GlobalInterface;
import com.cynerel.daily.know.utils.DateHelper;
import com.cynerel.daily.know.utils.HttpRequestHelper;
import com.cynerel.daily.know.utils.LogUtils;
import com.cynerel.daily.know.utils.MD5Utils;
import com.cynerel.daily.know.utils.StorageUtils;
import com.cynerel.daily.know.utils.ToastUtils;
import com.cynerel.daily.know.utils.Utils;
import com.cynerel.daily.know.utils.XMLUtils;
import com.cynerel.daily.know.view.BannerViewPager;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own refresh listener, so a pull on the list runs onRefresh, which requests the list
 * again.
 */
public class WantKnowTopFragment extends Fragment implements GlobalInterface,
		PullToRefreshBase.OnRefreshListener<ListView>, PullToRefreshBase.OnLastItemVisibleListener {

	private static final String TAG = "WantKnowTopFragment";

	private PullToRefreshListView topRefreshLayout;

	private ListView topListView;

	private WantKnowListAdapter topListAdapter;
	private ImageButton addCommentImgBtn;
	private View topListFooter;
	private AnimationDrawable animationDrawable;
	private ImageView mFootImg;

	/**
	 * Copied from the "login_status" shared value on every onResume; the praise click listener
	 * compares it with "true" to choose between praising and opening the login screen.
	 */
	private String status;

	private BannerViewPager adViewPager;// 广告页viewpager

	private List<AdDomain> adList;

	private ScheduledExecutorService scheduledExecutorService;
	private LinearLayout pointLayout;
	private MyAdapter bannerAdapter;
	/**
	 * True once a running scroller has been stopped, or when starting it was put off because the
	 * fragment was not resumed; onResume starts a new scroller only while this is true.
	 */
	private boolean stopBanner;

	private View topListHeader;

	/**
	 * The default is overwritten in onCreate by the stored "iwantnow_link_id" value, and this
	 * value is sent with every list request.
	 */
	public String link_id = "202316";

	private ImageView top_banner;
	private TextView tv_pre, tv_date, tv_title, tv_topic, tv_topic_from;

	// imageLoader
	private ImageLoader mImageLoader;
	private DisplayImageOptions options;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onCreate runs before onCreateView, so the stored id is already in place when initUI
		// sends the first list request.
		link_id = StorageUtils.getIwantknowValue(getActivity(),
				"iwantnow_link_id");
		// Registration lets EventBus deliver the onEvent methods below; onDestroy undoes it.
		EventBus.getDefault().register(this);
		mImageLoader = ImageLoader.getInstance();
		// pic_unload is shown while an image loads, for an empty URI and on failure; images are
		// cached in memory and on disc and decoded as RGB_565.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.pic_unload)
				.showImageForEmptyUri(R.drawable.pic_unload)
				.showImageOnFail(R.drawable.pic_unload).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY).build();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("WantKnowTopFragment"); // 統計頁面
		status = StorageUtils.getStringShareValue(getActivity(), "login_status");
		// 开始循环播放图片
		if (stopBanner && bannerAdapter.getCount() > 1) {
			// The scroller restarts only when more than one banner page exists, because a single
			// page has nothing to cycle to; the first step comes after 1 second, then one every 2
			// seconds.
			scheduledExecutorService = Executors
					.newSingleThreadScheduledExecutor();
			scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1,
					2, TimeUnit.SECONDS);
			stopBanner = false;
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("WantKnowTopFragment");
		// Stopping the scroller here keeps it from moving the pager while the page is hidden;
		// onResume restarts it.
		stopADBanner();
	}

	/**
	 * stopBanner becomes true only when a scroller was actually running, so calling this twice in
	 * a row is harmless.
	 */
	private void stopADBanner() {
		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdown();
			scheduledExecutorService = null;
			stopBanner = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wantknow_top, container,
				false);
		initUI(view);
		setFontInGloble();
		return view;
	}

	/**
	 * Shows the refresh indicator and sends a list request; the reply's onRefreshComplete hides
	 * the indicator again.
	 */
	public void resetRefresh() {
		topRefreshLayout.setRefreshing();
		onRefresh(topRefreshLayout);
	}

	private void initUI(View view) {

		// The add-comment button belongs to the host activity's layout, not to this fragment's
		// view, so it is looked up through getActivity().
		addCommentImgBtn = (ImageButton) getActivity().findViewById(
				R.id.imgBtn_add_comment);
		topRefreshLayout = (PullToRefreshListView) view
				.findViewById(R.id.lv_wantknow_top);
		topListView = topRefreshLayout.getRefreshableView();

		// header
		topListHeader = LayoutInflater.from(getActivity()).inflate(
				R.layout.top_ad_head_view, null);
		// The header is added before the adapter is set, because older ListView versions accept
		// header views only before setAdapter.
		topListView.addHeaderView(topListHeader);

		topListAdapter = new WantKnowListAdapter(getActivity());

		topListFooter = LayoutInflater.from(getActivity()).inflate(
				R.layout.list_footview, null);

		mFootImg = (ImageView) topListFooter
				.findViewById(R.id.pull_to_refresh_image);
		mFootImg.setImageResource(R.drawable.refresh_anim);
		// The footer plays its loading animation until the first list reply arrives;
		// GetIWantKnowListResponse removes it on success and on failure.
		animationDrawable = (AnimationDrawable) mFootImg.getDrawable();
		animationDrawable.start();
		topListView.addFooterView(topListFooter);

		topRefreshLayout.setAdapter(topListAdapter);
		topRefreshLayout.setOnRefreshListener(this);
		topListAdapter.setZanOnClickListener(new WantKnowListAdapter.ZanOnClickListener() {

			@Override
			public void zanOnClick(int position) {
				// A logged-in user sends the praise; anyone else is sent to LoginSeclectActivity
				// with request code 0 and the click is not retried.
				if (status.equals("true")) {
					clickPraise(position);
				} else {
					Intent intent = new Intent(getActivity(),
							LoginSeclectActivity.class);
					startActivityForResult(intent, 0);
				}
			}
		});

		topListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// The button is hidden during touch scrolling and flinging and shown again only
				// once the list comes to rest.
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					addCommentImgBtn.setVisibility(View.VISIBLE);
					int lastItem = view.getLastVisiblePosition();
					int itemCount = view.getCount();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					addCommentImgBtn.setVisibility(View.GONE);
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					addCommentImgBtn.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		// 获取数据库是否有头评论
		List<IWantKnowDomain> list = IWantKnowManager.getInstance(
				getActivity()).getTopIwantKnows();
		// Cached rows appear at once; a non-empty server reply later clears them and puts the new
		// list in their place.
		if (list != null && list.size() != 0) {
			topListAdapter.addListFoot(list);
		}
		// 获取评论
		getWantKnowList();

		initAdData();

	}

	/**
	 * Builds the banner with one local picture page and its dot, then calls requestAd, whose
	 * replies add further pages and dots.
	 */
	private void initAdData() {

		adViewPager = (BannerViewPager) topListHeader
				.findViewById(R.id.vp);
		pointLayout = (LinearLayout) topListHeader
				.findViewById(R.id.point_layout);

		// 头标
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.banner_item, null);
		((ImageView) view.findViewById(R.id.iv_topbanner)).setImageResource(R.drawable.pic_banner);
		// The local page hides its shadow layout because it has no title or topic text to show
		// over it.
		view.findViewById(R.id.shadow_layout)
				.setVisibility(View.GONE);

		List<View> viewList = new ArrayList<View>();
		viewList.add(view);

		bannerAdapter = new MyAdapter(viewList);

		adViewPager.setAdapter(bannerAdapter);

		adViewPager.setOnPageChangeListener(new MyPageChangeListener());

		// With only this one dot in place, selectPoint(0) finds a single child and hides the dot
		// row.
		addPoint();
		selectPoint(0);

		requestAd();
	}

	/**
	 * Adds one gray dot, as large as the banner_point dimension and with a right margin of the
	 * same size; each banner page gets exactly one call, so dot index i matches page index i for
	 * selectPoint.
	 */
	private void addPoint() {
	
		int len = getResources().getDimensionPixelSize(R.dimen.banner_point);
		// 设置灰色点
		ImageView iv = new ImageView(getActivity());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				len, len);
		iv.setBackgroundResource(R.drawable.dot_normal); // 设置成初始的灰色样式
		layoutParams.setMargins(0, 0, len, 0);
		iv.setLayoutParams(layoutParams);
		pointLayout.addView(iv);
	}

	// 循环播放图片
	private class ScrollTask implements Runnable {

		@Override
		public void run() {

			// Runs on the executor's thread, so it only computes the next index and posts an empty
			// message; the page change itself happens on the handler's thread. With 3 pages and
			// currentItem 2, (2 + 1) % 3 gives 0 and the pager wraps to the first page.
			synchronized (adViewPager) { // Sync
				currentItem = (currentItem + 1)
						% (bannerAdapter.getCount());
				handler.obtainMessage().sendToTarget();
			}

		}

	}

	/**
	 * Written by ScrollTask on the executor thread and by onPageSelected on the main thread, so a
	 * manual swipe sets where the next automatic step begins.
	 */
	private int currentItem = 0;

	/**
	 * Created with the no-argument constructor, so it runs on the thread that builds the fragment.
	 * Messages with what 1 request the ads again; the empty messages from ScrollTask carry what 0
	 * and move the pager to currentItem.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				requestAd();
			} else {
				adViewPager.setCurrentItem(currentItem);
			}
		};
	};

	/**
	 * Sends the saved login email and token together with the fixed id "108282"; GetBannerArticle
	 * handles the reply.
	 */
	private void requestAd() {
		String email = StorageUtils.getStringShareValue(getActivity(),
				"login_email");
		String token = StorageUtils.getStringShareValue(getActivity(),
				"login_token");
		HttpRequestHelper.getInstance().getWantTopArticle(
				new GetBannerArticle(), "108282", email, token, getActivity());
	}

	/**
	 * First of the two chained banner requests. A successful reply adds article pages and then
	 * asks for the ad configuration; a failure only shows the toast, so neither the ad request nor
	 * the scroller start in GetBannerAd takes place.
	 */
	private class GetBannerArticle extends AsyncHttpResponseHandler {

		@Override
		public void onFailure(int arg0, Header[] arg1, byte[] arg2,
				Throwable arg3) {
			showNetworkErrorToast();
		}

		@Override
		public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
			String result = new String(arg2);
			LogUtils.logi("GetBannerArticle", "onSuccess == " + result);

			handleGetAdResponse(result);

			// The ad configuration is requested only after the article pages have been added, so
			// ad pages always come after article pages in the pager.
			HttpRequestHelper.getInstance().getAdConfig(getActivity(),
					new GetBannerAd());

		}

		/**
		 * Parses the XML reply with dom4j and reads both the article relations and the media list
		 * from the root's "item" element. Any exception is caught and printed, and pages added
		 * before it stay in the pager.
		 */
		private void handleGetAdResponse(String response) {
			try {

				if (response != null && !"".equals(response)) {
					Document doc = DocumentHelper.parseText(response);
					Element rootEle = doc.getRootElement();
					List<ArticleRelativeDomain> rel_list = XMLUtils
							.getRelationOfArticle(rootEle
									.element("item"));
					List<AdMediasDomain> ad_meid_list = XMLUtils
							.getMedias(rootEle.element("item"));

					// The media list sets the page count, and the relation at the same index
					// supplies the id, title, image and publish time of each page.
					for (int i = 0; i < ad_meid_list.size(); i++) {
						final String id = rel_list.get(i).getId();
						final String articleImgeUrl = rel_list.get(i).getImg();
						final String url = ad_meid_list.get(i).getImgUrl();
						final String time = DateHelper.dateToString(
								rel_list.get(i).getPublish_time(),
								"yyyy-MM-dd HH:mm:ss");
						final String title = rel_list.get(i).getTitle();
						final String topic = ad_meid_list.get(i)
								.getDescription();
						View view = LayoutInflater.from(getActivity())
								.inflate(R.layout.banner_item, null);
						ImageView iv = (ImageView) view
								.findViewById(R.id.iv_topbanner);
						// These fields are set again for every page, so after the loop they refer
						// to the views of the last page built.
						tv_pre = (TextView) view.findViewById(R.id.tv_pre);
						tv_date = (TextView) view.findViewById(R.id.tv_date);
						tv_title = (TextView) view.findViewById(R.id.tv_title);
						tv_topic_from = (TextView) view
								.findViewById(R.id.tv_topic_from);
						tv_topic = (TextView) view.findViewById(R.id.tv_topic);

						tv_pre.setVisibility(View.VISIBLE);
						tv_title.setText(title);
						tv_date.setText(time);
						tv_topic.setText(topic);

						// A description longer than 24 characters becomes its first 23 characters
						// plus "..."; for example, 30 characters are shown as 23 characters
						// followed by the dots.
						if (ad_meid_list.get(i).getDescription().length() > 24) {
							String subString = topic.substring(0, 23);
							String t = subString + "...";
							tv_topic.setText(t);
						}
						// The title limit depends on the length of the formatted time: at 11
						// characters, titles over 10 keep 9 characters, otherwise titles over 13
						// keep 12. A 20-character title beside a 19-character time is shown as its
						// first 12 characters plus "...".
						if (time.length() == 11) {
							if (title.length() > 10) {
								String subString = title.substring(0, 9);
								String t = subString + "...";
								tv_title.setText(t);
							}
						} else {
							if (title.length() > 13) {
								String subString = title.substring(0, 12);
								String t = subString + "...";
								tv_title.setText(t);
							}
						}

						mImageLoader.displayImage(url, iv, options);
						// Each page is followed by one addPoint call, which keeps the dot count
						// equal to the page count.
						bannerAdapter.addView(view);

						// The click opens the article with the relation's id, title and image, not
						// the media image shown in the banner.
						view.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(getActivity(),
										ArticleDetailActivity.class);
								intent.putExtra("articleId", id);
								intent.putExtra("title", title);
								intent.putExtra("imageUrl", articleImgeUrl);
								startActivity(intent);
							}
						});
						addPoint();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Second banner request. Each element of the JSON array becomes an ad page unless it is marked
	 * unavailable or has expired, and this handler is where auto-scrolling starts.
	 */
	private class GetBannerAd extends AsyncHttpResponseHandler {

		@Override
		public void onFailure(int arg0, Header[] arg1, byte[] arg2,
				Throwable arg3) {
			showNetworkErrorToast();
		}

		@Override
		public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
			String result = new String(arg2);
			handleAdResponse(result);
		}

		private void handleAdResponse(String result) {
			try {
				JSONArray jsonArray = new JSONArray(result);
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject jsonObject = jsonArray.optJSONObject(i);
					final String url = jsonObject.optString("image");

					final String targetUrl = jsonObject.optString("link");
					final String title = jsonObject.optString("title");
					// optBoolean returns false for a missing key, so an entry without "available"
					// never gets a page.
					boolean available = jsonObject.optBoolean("available");
					String id = jsonObject.optString("id");
					int width = jsonObject.optInt("width");
					int height = jsonObject.optInt("height");
					String endTime = jsonObject.optString("timeend");
					String now = DateHelper.dateToStringTillSecondNow();

					// An entry gets a page only when available is true and isDateBefore(endTime,
					// now) returns false.
					boolean isTimeNow = DateHelper.isDateBefore(endTime, now);
					if (available && !isTimeNow) {
						View view = LayoutInflater.from(getActivity())
								.inflate(R.layout.banner_item, null);
						ImageView iv = (ImageView) view
								.findViewById(R.id.iv_topbanner);
						mImageLoader.displayImage(url, iv, options);
						bannerAdapter.addView(view);

						// The click opens AdActivity with the ad's title and its "link" value.
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								Intent intent = new Intent(getActivity(),
										AdActivity.class);
								intent.putExtra("title", title);
								intent.putExtra("targetUrl", targetUrl);
								startActivity(intent);
							}
						});
						addPoint();
					}

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Auto-scroll starts here, after the last banner source has loaded, so the modulo in
			// ScrollTask sees the full page count. The first step comes after 1 second and later
			// steps every 2 seconds. A scroller already running is stopped first; while the
			// fragment is paused, onResume starts it instead.
			stopADBanner();
			stopBanner = !isResumed();
			if (stopBanner) {
				return;
			}
			scheduledExecutorService = Executors
					.newSingleThreadScheduledExecutor();
			// 每2秒钟切换一次图片显示
			scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1,
					2, TimeUnit.SECONDS);

		}

	}

	/**
	 * inc is 0 when the row is already praised and 1 otherwise; the same value goes to the server
	 * and later to changePraiseNum, so praising an unpraised row with 5 praises shows 6.
	 */
	private void clickPraise(int i) {
		String id = topListAdapter.getList().get(i).getIwantId();
		boolean isPraise = topListAdapter.getPraiseStatu(i);
		int inc = isPraise ? 0 : 1;
		// The clicked item goes with the request so handlePriseRresponse finds it again, even when
		// another row is clicked or the list refreshed before the reply comes back.
		HttpRequestHelper.getInstance().postIWantKnowPrise(getActivity(), id,
				inc, new GetIWantKnowPriseResponse(inc, topListAdapter.getList().get(i)));
	}

	/**
	 * Sends link_id with the saved token and email; GetIWantKnowListResponse fills the list from
	 * the reply.
	 */
	private void getWantKnowList() {
		String email = StorageUtils.getStringShareValue(getActivity(),
				"login_email");
		String token = StorageUtils.getStringShareValue(getActivity(),
				"login_token");
		HttpRequestHelper.getInstance().getWantKnowTopList(
				new GetIWantKnowListResponse(), link_id, token, email,
				getActivity());
	}

	/**
	 * Keeps the inc that was sent and the row object that was clicked, so the reply is applied to
	 * that row and not to whatever sits at the old position.
	 */
	class GetIWantKnowPriseResponse extends AsyncHttpResponseHandler {
		private int inc;
		private IWantKnowDomain item;

		public GetIWantKnowPriseResponse(int inc, IWantKnowDomain item) {
			this.inc = inc;
			this.item = item;
		}

		@Override
		public void onFailure(int arg0, Header[] arg1, byte[] arg2,
				Throwable arg3) {
			showNetworkErrorToast();
		}

		@Override
		public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
			String result = new String(arg2);
			try {
				JSONObject jsonObject = new JSONObject(result);
				String status = jsonObject.optString("status");
				int code = jsonObject.optInt("code");
				// Only status "true" changes the row. Code 3002 shows the tip_you_has_zan message,
				// any other refusal is ignored, and a reply that is not JSON is only printed.
				if (status.equals("true")) {
					handlePriseRresponse();
				} else {
					if (code == 3002) {
						ToastUtils.showShort(getActivity(),
								getString(R.string.tip_you_has_zan));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		private void handlePriseRresponse() {
			// A row no longer listed after a refresh is left as the refresh showed it.
			int position = topListAdapter.getList().indexOf(item);
			if (position >= 0) {
				topListAdapter.changePraiseStatu(position,
						!topListAdapter.getPraiseStatu(position));
				topListAdapter.changePraiseNum(position, inc);
			}

			// The event is posted even when the row is no longer listed, so subscribers still
			// receive the id and inc.
			WantKnowTopToAll wantKnowTopToAll = new WantKnowTopToAll();
			wantKnowTopToAll.setId(item.getIwantId());
			wantKnowTopToAll.setInc(inc);
			EventBus.getDefault().post(wantKnowTopToAll);
		}
	}

	/**
	 * Unregistering here ends event delivery to this fragment, balancing the register call in
	 * onCreate.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onEventMainThread(Exit event) {

	}

	@Override
	public void onEventMainThread(ReadMode event) {

	}

	/**
	 * Redraws all rows so they are bound again with the current settings.
	 */
	@Override
	public void onEventMainThread(FontSize event) {
		topListAdapter.notifyDataSetChanged();
	}

	/**
	 * Clears the praise marks kept by the adapter once the user has logged out.
	 */
	public void onEventMainThread(UserExit event) {
		topListAdapter.resetPraiseStatu();
	}

	/**
	 * Every row with a matching id has its praise mark flipped and inc added; the loop goes on
	 * after the first match, so duplicate ids all change.
	 */
	public void onEventMainThread(WantKnowAllToTop event) {
		String id = event.getId();
		int inc = event.getInc();
		List<IWantKnowDomain> list = topListAdapter.getList();
		for (int i = 0; i < list.size(); i++) {
			IWantKnowDomain iWantKnowDomain = list.get(i);
			if (id.equals(iWantKnowDomain.getIwantId())) {
				boolean praiseStatu = topListAdapter.getPraiseStatu(i);
				topListAdapter.changePraiseStatu(i, !praiseStatu);
				topListAdapter.changePraiseNum(i, inc);
			}
		}
	}

	/**
	 * Both outcomes end the pull-to-refresh state and remove the loading footer before anything
	 * else happens.
	 */
	class GetIWantKnowListResponse extends AsyncHttpResponseHandler {

		@Override
		public void onFailure(int arg0, Header[] arg1, byte[] arg2,
				Throwable arg3) {
			topRefreshLayout.onRefreshComplete();
			topListView.removeFooterView(topListFooter);
			if (getActivity() != null) {
				ToastUtils.showShort(getActivity(),
						getString(R.string.tip_network_error));
			}
		}

		@Override
		public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
			String result = new String(arg2);
			LogUtils.loge("GetArticleListRespone", "onSuccess");
			topRefreshLayout.onRefreshComplete();
			topListView.removeFooterView(topListFooter);

			// A reply equal to this exact text is not parsed; the public salt is fetched instead,
			// and once it has been stored the list is requested again through getIWantKnowList.
			if (result.equals("www.newspaper.example")) {
				HttpRequestHelper.getInstance().getPublicSalt(
						new GetPublicSaltAsync());
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					// getJSONArray throws when "comments" is missing, which lands in the catch
					// block and shows the network error toast.
					JSONArray jsonArray = jsonObject.getJSONArray("comments");
					List<IWantKnowDomain> list = new ArrayList<IWantKnowDomain>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json = jsonArray.getJSONObject(i);
						IWantKnowDomain comment = buildWantKnowByJsonObject(json);
						list.add(comment);
					}
					// An empty list leaves the current rows in place; a non-empty one replaces
					// them and is posted so the background handler stores it.
					if (list != null && list.size() != 0) {
						topListAdapter.clear();
						topListAdapter.addListHead(list);

						IWantKnowList iWantKnowList = new IWantKnowList();
						iWantKnowList.setList(list);
						EventBus.getDefault().post(iWantKnowList);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showNetworkErrorToast();
				}
			}
		}
	}

	/**
	 * A pull gesture only sends the request; the reply ends the refresh.
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		getWantKnowList();
	}

	@Override
	public void onLastItemVisible() {

	}

	/**
	 * Handles the public salt request; the body of a successful reply goes to
	 * handlePublicSaltResponse.
	 */
	class GetPublicSaltAsync extends AsyncHttpResponseHandler {

		@Override
		public void onFailure(int arg0, Header[] arg1, byte[] arg2,
				Throwable arg3) {
			showNetworkErrorToast();
		}

		@Override
		public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
			String response = new String(arg2);
			handlePublicSaltResponse(response);
		}
	}

	/**
	 * Fetches the salt only when none is stored; handlePublicSaltResponse calls this again after
	 * storing one, and then it requests the list.
	 */
	private void getIWantKnowList() {
		if (TextUtils.isEmpty(Utils.getPublicSalt(getActivity()))) {
			HttpRequestHelper.getInstance().getPublicSalt(
					new GetPublicSaltAsync());
		} else {
			getWantKnowList();
		}
	}

	private void handlePublicSaltResponse(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			String salt = jsonObject.optString("salt");
			// The substring runs from index 5 up to 21, so a salt needs 21 characters; an answer
			// that cannot be used ends like a failed salt request and no salt is stored.
			if (!TextUtils.isEmpty(salt) && salt.length() >= 21) {
				// The public salt is the MD5 of characters 5 through 20 of the server's salt, 16
				// characters in all; it is kept both in ZhidaoApplication and in the "public_salt"
				// shared value.
				ZhidaoApplication.publicSalt = MD5Utils.getStringMD5(salt
						.substring(5, 21));
				StorageUtils.setShareValue(getActivity(), "public_salt",
						ZhidaoApplication.publicSalt);
				getIWantKnowList();
			} else {
				showNetworkErrorToast();
			}
		} catch (Exception e) {
			e.printStackTrace();
			showNetworkErrorToast();
		}
	}

	/**
	 * EventBus runs this on a background thread, which keeps the database work off the main
	 * thread. Each item is checked and updated first and then added.
	 */
	public void onEventBackgroundThread(IWantKnowList event) {
		List<IWantKnowDomain> list = event.getList();
		if (list != null && list.size() != 0) {
			for (IWantKnowDomain iWantKnowDomain : list) {
				IWantKnowManager.getInstance(getActivity())
						.checkAndUpdateIwantKnow(iWantKnowDomain);
				IWantKnowManager.getInstance(getActivity()).addIWantKnow(
						iWantKnowDomain);
			}
		}
	}

	/**
	 * Turns one comment object into a top-list item. A numeric "ding_count" becomes the praise
	 * count and anything else gives 0; an "isDigg" of 0, including a missing key, means not
	 * praised, and any other number means praised.
	 */
	private IWantKnowDomain buildWantKnowByJsonObject(JSONObject json) {
		IWantKnowDomain iWantKnowDomain = new IWantKnowDomain();
		iWantKnowDomain.setIwantContent(json.optString("comment_content"));
		iWantKnowDomain.setIwantIcon(json.optString("simple_avatar_id"));
		iWantKnowDomain.setIwantId(json.optString("id"));
		iWantKnowDomain.setIwantTime(json.optString("comment_alltime"));
		iWantKnowDomain.setIwantUser(json.optString("user_name"));

		String dingCount = json.optString("ding_count");
		if (Utils.isNumeric(dingCount)) {
			iWantKnowDomain.setIwantPraiseNum(Integer.parseInt(dingCount));
		} else {
			iWantKnowDomain.setIwantPraiseNum(0);
		}
		int isDigg = json.optInt("isDigg");
		if (isDigg == 0) {
			iWantKnowDomain.setPraised(false);
		} else {
			iWantKnowDomain.setPraised(true);
		}
		iWantKnowDomain.setToped(true);
		return iWantKnowDomain;
	}

	private void setFontInGloble() {

	}

	/**
	 * a pager adapter
	 */
	private class MyAdapter extends PagerAdapter {

		/**
		 * The constructor replaces this list with the one it is given, so the pages live in the
		 * caller's list.
		 */
		private List<View> mLists = new ArrayList<View>();

		private MyAdapter(List<View> views) {

			mLists = views;

		}

		/**
		 * notifyDataSetChanged makes the pager read the new count; getItemPosition keeps the
		 * default, so pages already shown stay where they are.
		 */
		private void addView(View view) {
			mLists.add(view);
			this.notifyDataSetChanged();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {

			// Each page object is its view, so a view matches only itself.
			return arg0 == arg1;
		}

		@Override
		public int getCount() {

			return mLists.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			// Removes the view at that position from the container; the view stays in mLists, so
			// instantiateItem can add it again later.
			container.removeView(mLists.get(position));
		}

		@Override
		public int getItemPosition(Object object) {

			return super.getItemPosition(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			View view = mLists.get(position);

			container.addView(view);

			return view;
		}

	}

	/**
	 * Makes manual swipes wrap around the ends. isScrolled turns false when a drag starts and true
	 * when the pager settles on another page; reaching idle without settling means the drag could
	 * not move. With 3 pages, such a drag on page 2 jumps to page 0, and one on page 0 jumps to
	 * page 2.
	 */
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		boolean isScrolled = false;

		@Override
		public void onPageScrollStateChanged(int position) {

			switch (position) {

			case ViewPager.SCROLL_STATE_DRAGGING:

				isScrolled = false;

				break;

			case ViewPager.SCROLL_STATE_SETTLING:

				isScrolled = true;

				break;

			case ViewPager.SCROLL_STATE_IDLE:

				if (adViewPager.getCurrentItem() == adViewPager.getAdapter()
						.getCount() - 1 && !isScrolled) {

					adViewPager.setCurrentItem(0);

				} else if (adViewPager.getCurrentItem() == 0 && !isScrolled) {

					adViewPager.setCurrentItem(adViewPager.getAdapter()
							.getCount() - 1);
				}

				break;

			}

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {

			// Keeping currentItem in step means the next ScrollTask step continues from the page
			// the user chose.
			currentItem = position;

			selectPoint(currentItem);

		}

	}

	/**
	 * Returns early when the fragment is detached, because the page listener and initAdData can
	 * call it then. One dot or none hides the row; otherwise the dot at currentItem is focused and
	 * every other dot is normal. The parameter hides the field of the same name.
	 */
	private void selectPoint(int currentItem) {
		if (!isAdded()) {
			return;
		}
		int count = pointLayout.getChildCount();
		if (count <= 1) {
			pointLayout.setVisibility(View.GONE);
		} else {
			pointLayout.setVisibility(View.VISIBLE);

			for (int i = 0; i < count; i++) {

				ImageView point = (ImageView) pointLayout.getChildAt(i);

				if (i == currentItem) {

					point.setBackgroundResource(R.drawable.dot_focused);

				} else {

					point.setBackgroundResource(R.drawable.dot_normal);
				}

			}
		}
	}

	@Override
	public void onStop() {

		super.onStop();
	}

	/**
	 * Network callbacks can arrive after the fragment has left its activity, so the toast is shown
	 * only while getActivity() is not null.
	 */
	private void showNetworkErrorToast() {
		if (getActivity() != null)
			ToastUtils.showShort(getActivity(),
					getString(R.string.tip_network_error));
	}

}
