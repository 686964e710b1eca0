/*
 * Shows one article in two passes. First, the title, author, header image and any locally cached
 * body appear at once, taken from the launch extras and the article database. Then the full text,
 * counts and related articles are fetched from the server and drawn over them. A request needs a
 * public salt: when none is stored, or the server replies with a fixed marker string, the salt is
 * fetched first and its success handler calls getArticleDetail again. A parsed response is written
 * back to the database, adding the article if it is absent and caching its body. Praise,
 * favourite, share and comment act on articleId and linkId.
 */
package com.cynerel.daily.know;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynerel.daily.know.db.helper.ArticleManager;
import com.cynerel.daily.know.domain.ArticleDomain;
import com.cynerel.daily.know.domain.ArticleRelativeDomain;
import com.cynerel.daily.know.event.CommentToArticleDetail;
import com.cynerel.daily.know.event.Exit;
import com.cynerel.daily.know.event.FavObject;
import com.cynerel.daily.know.event.FontSize;
import com.cynerel.daily.know.event.ReadMode;
import com.cynerel.daily.know.globle.ZhidaoApplication;
import com.cynerel.daily.know.itface.GlobalInterface;
import com.cynerel.daily.know.utils.HttpRequestHelper;
import com.cynerel.daily.know.utils.LogUtils;
import com.cynerel.daily.know.utils.MD5Utils;
import com.cynerel.daily.know.utils.StorageUtils;
import com.cynerel.daily.know.utils.ToastUtils;
import com.cynerel.daily.know.utils.Utils;
import com.cynerel.daily.know.utils.XMLUtils;
import com.cynerel.daily.know.view.NetworkExceptionView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

import cynerel.text.Html;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONObject;

/**
 * 文章详情：正文、作者、赞、收藏、分享、评论入口和相关文章
 */
public class ArticleDetailActivity extends Activity implements NetworkExceptionView.OnClickNetworkListener,
		GlobalInterface, View.OnClickListener {

	/**
	 * Page name sent to MobclickAgent in onResume and onPause.
	 */
	private static final String TAG = "ArticleDetailActivity";

	private NetworkExceptionView mNetworkExceptionView;
	private ImageView topImg;
	private TextView titleText;
	private TextView authorText;
	private cynerel.text.TextView detailText;
	private TextView relativeText;
	private GridView relativeGridView;
	private ImageButton backBtn, commentBtn, zanBtn, saveBtn, shareBtn;
	private TextView commentCountText, zanCountText;

	private RelativeAdapter relativeAdapter;
	private ImageLoader mImageLoader;
	private DisplayImageOptions options;
	/**
	 * Share controller for this screen; the listener registered in initUI reports each share
	 * outcome as a toast.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

	/**
	 * articleId keys the local database rows and the detail request. Every field from here to
	 * author starts from the launch extras, and a parsed response overwrites all of them except
	 * articleId and introText.
	 */
	private String articleId;
	private String title;
	private String introText;
	private String imageUrl;
	private String author;
	/**
	 * linkId, not articleId, is the id passed to the comment screen and the praise request.
	 */
	private String linkId;
	/**
	 * True when the screen was opened from a push; back() then starts MainActivity before
	 * finishing.
	 */
	private boolean isPush;

	/**
	 * HTML body; stays null or empty until the cache or the server fills it.
	 * handleNetworkException uses this to choose between the error view and a toast.
	 */
	private String content;
	/**
	 * Stays null unless the response contains an snsShare element; sharing then sends only the
	 * title.
	 */
	private String shareUrl;
	/**
	 * Counts shown next to the praise and comment buttons. They start at 0 and keep their previous
	 * value whenever the server field is not numeric.
	 */
	private int praiseNum;
	private int commentNum;
	/**
	 * Whether this user has already praised the article. It is set from the response's isDigg
	 * attribute or after a praise request, and is checked before another request is sent.
	 */
	private boolean isPraise;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_article_detail);
		EventBus.getDefault().register(this);
		mImageLoader = ImageLoader.getInstance();
		// The same placeholder serves for loading, an empty URL and a failed load. RGB_565 stores
		// 2 bytes per pixel instead of the 4 used by ARGB_8888.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.pic_unload)
				.showImageForEmptyUri(R.drawable.pic_unload)
				.showImageOnFail(R.drawable.pic_unload)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY).build();
		// Order matters: the extras must be read before initData uses them, and initUI must find
		// the views before setFontInGloble and initData touch them.
		initExtras();
		initUI();
		setFontInGloble();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	private void initExtras() {
		Intent intent = getIntent();
		// Missing string extras come back as null; isPush defaults to false.
		articleId = intent.getStringExtra("articleId");
		title = intent.getStringExtra("title");
		introText = intent.getStringExtra("introText");
		imageUrl = intent.getStringExtra("imageUrl");
		author = intent.getStringExtra("author");
		linkId = intent.getStringExtra("linkId");
		isPush = intent.getBooleanExtra("isPush", false);
	}

	private void initUI() {
		mNetworkExceptionView = (NetworkExceptionView) findViewById(R.id.network_exception);
		mNetworkExceptionView.setOnClickNetworkListener(this);

		topImg = (ImageView) findViewById(R.id.iv_top_pic);
		titleText = (TextView) findViewById(R.id.tv_article_title);
		authorText = (TextView) findViewById(R.id.tv_article_author);
		detailText = (cynerel.text.TextView) findViewById(R.id.tv_article_detail);
		relativeText = (TextView) findViewById(R.id.tv_relative_article);
		relativeGridView = (GridView) findViewById(R.id.gv_relative_article);

		backBtn = (ImageButton) findViewById(R.id.imgBtn_back);
		commentBtn = (ImageButton) findViewById(R.id.imgBtn_comment);
		zanBtn = (ImageButton) findViewById(R.id.imgBtn_zan);
		saveBtn = (ImageButton) findViewById(R.id.imgBtn_save);
		shareBtn = (ImageButton) findViewById(R.id.imgBtn_share);
		commentCountText = (TextView) findViewById(R.id.comment_count);
		zanCountText = (TextView) findViewById(R.id.zan_count);

		backBtn.setOnClickListener(this);
		commentBtn.setOnClickListener(this);
		zanBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		shareBtn.setOnClickListener(this);

		relativeAdapter = new RelativeAdapter();
		relativeGridView.setAdapter(relativeAdapter);
		relativeGridView.setOnItemClickListener(new RelativeItemClickListener());

		mController.registerListener(new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
				// Only eCode 200 counts as success; any other code shows the failure toast.
				if (eCode == 200) {
					ToastUtils.showShort(ArticleDetailActivity.this, R.string.tip_share_success);
				} else {
					ToastUtils.showShort(ArticleDetailActivity.this, R.string.tip_share_fail);
				}
			}
		});
	}

	private void setFontInGloble() {
		titleText.getPaint().setTypeface(ZhidaoApplication.typeface);
		titleText.getPaint().setFakeBoldText(true);
		authorText.getPaint().setTypeface(ZhidaoApplication.typeface);
		relativeText.getPaint().setTypeface(ZhidaoApplication.typeface);
		commentCountText.getPaint().setTypeface(ZhidaoApplication.typeface);
		zanCountText.getPaint().setTypeface(ZhidaoApplication.typeface);
		// Body text size is stored in pixels under MfontSize and applied with COMPLEX_UNIT_PX, the
		// same unit the FontSize event handler uses.
		detailText.setTextSize(TypedValue.COMPLEX_UNIT_PX, StorageUtils.getIntShareValue(this, "MfontSize"));
	}

	/**
	 * 先显示传入的标题、作者、头图和本地缓存的正文，再向服务器请求全文
	 */
	private void initData() {
		titleText.setText(title);
		authorText.setText(author);
		mImageLoader.displayImage(imageUrl, topImg, options);

		ArticleManager articleManager = ArticleManager.getInstance(this);
		content = articleManager.getContentById(articleId);
		// Cached HTML takes priority over the plain intro. If neither exists, the body stays blank
		// until the server replies.
		if (!TextUtils.isEmpty(content)) {
			detailText.setText(Html.fromHtml(content));
		} else if (!TextUtils.isEmpty(introText)) {
			detailText.setText(introText);
		}
		// Marks the article as read (status 1) as soon as it opens, even if the request later
		// fails.
		articleManager.updateArticleReadStatuById(articleId, 1);
		setFavUI(articleManager.getFavorStatuById(articleId) == 1);

		// The request starts last, so the cached view is already on screen while it runs.
		getArticleDetail();
	}

	private void getArticleDetail() {
		// Without a stored salt the detail request is not sent yet. GetPublicSaltAsync fetches the
		// salt and, on success, calls this method again, which then takes the else branch.
		if (TextUtils.isEmpty(Utils.getPublicSalt(this))) {
			HttpRequestHelper.getInstance().getPublicSalt(new GetPublicSaltAsync());
		} else {
			String email = StorageUtils.getStringShareValue(this, "login_email");
			String token = StorageUtils.getStringShareValue(this, "login_token");
			HttpRequestHelper.getInstance().getArticleDetail(new GetArticleDetailResponse(), articleId, email, token, this);
		}
	}

	private void handleArticleDetailResponse(String response) throws Exception {
		// Expects XML whose root has an item child. Any parse or lookup failure throws, and the
		// caller treats it as a network error.
		Document doc = DocumentHelper.parseText(response);
		Element item = doc.getRootElement().element("item");
		title = XMLUtils.getArticleTitle(item);
		author = XMLUtils.getArticleAuthor(item);
		imageUrl = XMLUtils.getArticleImg(item);
		linkId = XMLUtils.getLinkId(item);
		content = XMLUtils.getFullTextOfArticle(item);
		// Parses only when the value is numeric, so an empty or non-numeric value keeps the
		// previous count instead of throwing.
		if (Utils.isNumeric(XMLUtils.getPraiseNum(item))) {
			praiseNum = Integer.parseInt(XMLUtils.getPraiseNum(item));
		}
		if (Utils.isNumeric(XMLUtils.getCommentNum(item))) {
			commentNum = Integer.parseInt(XMLUtils.getCommentNum(item));
		}
		if (item.element("snsShare") != null) {
			shareUrl = XMLUtils.getArticleTargetUrl(item);
		}

		// Redraws the header with server values, replacing what the extras supplied. The body is
		// replaced only by non-empty text, so a cached body survives an empty reply.
		titleText.setText(title);
		authorText.setText(author);
		mImageLoader.displayImage(imageUrl, topImg, options);
		if (!TextUtils.isEmpty(content)) {
			detailText.setText(Html.fromHtml(content));
		}
		commentCountText.setText(String.valueOf(commentNum));
		zanCountText.setText(String.valueOf(praiseNum));

		List<ArticleRelativeDomain> relatives = XMLUtils.getRelationOfArticle(item);
		relativeAdapter.setList(relatives);
		// Hides the related-articles heading when the list is empty; setGridViewHeight then
		// returns early as well.
		relativeText.setVisibility(relatives.size() == 0 ? View.GONE : View.VISIBLE);
		setGridViewHeight();

		// Without the isDigg attribute, isPraise and the button icon keep their current state.
		if (item.attributeValue("isDigg") != null) {
			isPraise = XMLUtils.getIsPrise(item);
			setPraiseUI();
		}

		// 不在库中的文章（推送、相关文章、横幅打开的）先存入，收藏和正文缓存才有记录可改；
		// 标为相关文章，不进入今日、往期和日历
		ArticleManager articleManager = ArticleManager.getInstance(this);
		if (!articleManager.findArticleById(articleId)) {
			ArticleDomain articleDomain = XMLUtils.getAriticleDomain(item);
			articleDomain.setArticleReletiveStatus(1);
			articleManager.addArticle(articleDomain);
		}

		// Runs after the insert above, so the row exists when the body is cached. The next time
		// the article opens, this text shows before the request returns.
		if (!TextUtils.isEmpty(content)) {
			articleManager.updateArticleContentById(articleId, content);
		}
	}

	/**
	 * GridView在ScrollView中只显示一行，按行数设定其高度
	 */
	private void setGridViewHeight() {
		int count = relativeAdapter.getCount();
		if (count == 0) {
			return;
		}
		// Measures one inflated item at up to half the screen width with unbounded height, and
		// uses that as the height of every row.
		View item = relativeAdapter.getView(0, null, relativeGridView);
		item.measure(View.MeasureSpec.makeMeasureSpec(Utils.getScreenWidth(this) / 2, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// Assumes two columns and rounds up: for example, 5 items give (5+1)/2 = 3 rows.
		int rows = (count + 1) / 2;
		ViewGroup.LayoutParams params = relativeGridView.getLayoutParams();
		// Example: 3 rows of 200 px with 10 px vertical spacing give 3*200 + 2*10 = 620 px, plus
		// the top and bottom padding.
		params.height = rows * item.getMeasuredHeight() + (rows - 1) * relativeGridView.getVerticalSpacing()
				+ relativeGridView.getPaddingTop() + relativeGridView.getPaddingBottom();
		relativeGridView.setLayoutParams(params);
	}

	private void setPraiseUI() {
		zanBtn.setImageResource(isPraise ? R.drawable.ic_like1_onclick : R.drawable.btn_like1_nor);
	}

	private void setFavUI(boolean isFav) {
		saveBtn.setImageResource(isFav ? R.drawable.btn_save_pre : R.drawable.btn_save_nor);
	}

	private void handleNetworkException() {
		// Skips all UI work when a request returns after the screen has started closing.
		if (!isFinishing()) {
			// 没有可显示的正文时显示网络异常界面，否则只提示
			if (TextUtils.isEmpty(content)) {
				mNetworkExceptionView.setVisible();
			} else {
				ToastUtils.showShort(this, getString(R.string.tip_network_error));
			}
		}
	}

	@Override
	public void onClickNetwork() {
		// Hides the error view and retries from the salt check, so a missing salt is fetched again
		// too.
		mNetworkExceptionView.setGone();
		getArticleDetail();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBtn_back:
			back();
			break;
		case R.id.imgBtn_comment:
			// The comment screen is keyed by linkId. Before a response arrives, linkId holds only
			// what the extras carried, which may be null.
			Intent intent = new Intent(this, CommentActivity.class);
			intent.putExtra("linkId", linkId);
			startActivity(intent);
			break;
		case R.id.imgBtn_zan:
			clickPraise();
			break;
		case R.id.imgBtn_save:
			clickFav();
			break;
		case R.id.imgBtn_share:
			// A null shareUrl becomes an empty string, so the shared text never contains "null".
			mController.setShareContent(title + " " + (shareUrl == null ? "" : shareUrl));
			mController.openShare(this, false);
			break;
		default:
			break;
		}
	}

	/**
	 * 点赞需登录；每篇文章只能赞一次
	 */
	private void clickPraise() {
		// Only the exact stored value "true" counts as logged in; otherwise the login screen opens
		// and nothing is sent. The praise request carries linkId and the value 1.
		if (!StorageUtils.getStringShareValue(this, "login_status").equals("true")) {
			Intent intent = new Intent(this, LoginSeclectActivity.class);
			startActivityForResult(intent, 0);
		} else if (isPraise) {
			ToastUtils.showShort(this, getString(R.string.tip_you_has_zan));
		} else {
			HttpRequestHelper.getInstance().postArticlePrise(this, linkId, 1, new PostArticlePriseResponse());
		}
	}

	private void clickFav() {
		ArticleManager articleManager = ArticleManager.getInstance(this);
		// Reads the current state from the database rather than from the button, then writes the
		// opposite. The icon, toast and FavObject event follow only when that write reports
		// success.
		boolean isFav = articleManager.getFavorStatuById(articleId) == 1;
		if (articleManager.updateArticleFavorStatueById(articleId, isFav ? 0 : 1)) {
			setFavUI(!isFav);
			ToastUtils.showShort(this, isFav ? R.string.tip_fav_cancle : R.string.tip_fav_success);
			// Posts a FavObject event on the default bus for any registered subscriber.
			EventBus.getDefault().post(new FavObject());
		} else {
			ToastUtils.showShort(this, R.string.tip_fav_fail);
		}
	}

	/**
	 * 推送打开的文章没有下层页面，返回时回到主界面
	 */
	private void back() {
		if (isPush) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		back();
	}

	@Override
	public void onEventMainThread(Exit event) {
		finish();
	}

	@Override
	public void onEventMainThread(FontSize event) {
		// Applies the new size in pixels, matching setFontInGloble; only the body text changes.
		detailText.setTextSize(TypedValue.COMPLEX_UNIT_PX, event.getFontSize());
	}

	@Override
	public void onEventMainThread(ReadMode event) {

	}

	/**
	 * 评论成功后更新评论数
	 */
	public void onEventMainThread(CommentToArticleDetail event) {
		// Counts only comments whose event linkId matches this article's; an event with a null
		// linkId is ignored.
		if (event.getLinkId() != null && event.getLinkId().equals(linkId)) {
			// Adds one locally instead of fetching the count again.
			commentNum++;
			commentCountText.setText(String.valueOf(commentNum));
		}
	}

	class GetArticleDetailResponse extends AsyncHttpResponseHandler {

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// Any failed detail request goes to handleNetworkException.
			handleNetworkException();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// Decodes the body with the platform default charset.
			String response = new String(responseBody);
			LogUtils.logi("GetArticleDetailResponse", "onSuccess == " + response);
			// 公共盐值过期时服务器返回此标记，重新获取盐值后再请求
			if (response.equals("www.daily-news.example")) {
				// The salt refresh ends with GetPublicSaltAsync calling getArticleDetail again.
				HttpRequestHelper.getInstance().getPublicSalt(new GetPublicSaltAsync());
				return;
			}
			try {
				// Any exception from parsing or drawing is reported the same way as a network
				// error.
				handleArticleDetailResponse(response);
			} catch (Exception e) {
				e.printStackTrace();
				handleNetworkException();
			}
		}
	}

	class GetPublicSaltAsync extends AsyncHttpResponseHandler {

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// A failed salt request is reported the same way as a failed detail request.
			handleNetworkException();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String response = new String(responseBody);
			try {
				// optString returns an empty string when the key is absent, which fails the check
				// below.
				String salt = new JSONObject(response).optString("salt");
				// Needs at least 21 characters because characters 5 through 20 (16 in all) are
				// taken; a 21-character salt uses everything but its first five. The MD5 of that
				// slice becomes the in-memory salt and is also stored under public_salt.
				if (!TextUtils.isEmpty(salt) && salt.length() >= 21) {
					ZhidaoApplication.publicSalt = MD5Utils.getStringMD5(salt.substring(5, 21));
					StorageUtils.setShareValue(getApplicationContext(), "public_salt", ZhidaoApplication.publicSalt);
					// Retries the detail request once the new salt has been set.
					getArticleDetail();
				} else {
					// A missing or short salt, or unparsable JSON, takes the failure path with a
					// null Throwable.
					onFailure(statusCode, headers, responseBody, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
				onFailure(statusCode, headers, responseBody, null);
			}
		}
	}

	class PostArticlePriseResponse extends AsyncHttpResponseHandler {

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			ToastUtils.showShort(ArticleDetailActivity.this, getString(R.string.tip_network_error));
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String result = new String(responseBody);
			try {
				JSONObject jsonObject = new JSONObject(result);
				// A status of "true" means the praise was recorded: the flag is set, the count
				// goes up by one and the icon changes. Code 3002 is treated as already praised and
				// updates only the flag and icon. Any other reply does nothing.
				if (jsonObject.optString("status").equals("true")) {
					isPraise = true;
					praiseNum++;
					zanCountText.setText(String.valueOf(praiseNum));
					setPraiseUI();
					ToastUtils.showShort(ArticleDetailActivity.this, getString(R.string.tip_add_one_zan));
				} else if (jsonObject.optInt("code") == 3002) {
					isPraise = true;
					setPraiseUI();
					ToastUtils.showShort(ArticleDetailActivity.this, getString(R.string.tip_you_has_zan));
				}
			} catch (Exception e) {
				// A reply that is not JSON is only logged, and the button stays as it was.
				e.printStackTrace();
			}
		}
	}

	/**
	 * 打开相关文章
	 */
	private class RelativeItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Related items carry no author or linkId; the new screen fills those from its own
			// server response.
			ArticleRelativeDomain domain = (ArticleRelativeDomain) relativeAdapter.getItem(position);
			Intent intent = new Intent(ArticleDetailActivity.this, ArticleDetailActivity.class);
			intent.putExtra("articleId", domain.getId());
			intent.putExtra("title", domain.getTitle());
			intent.putExtra("introText", domain.getIntroduce());
			intent.putExtra("imageUrl", domain.getImg());
			// Each tap stacks a new detail screen on top of this one.
			startActivity(intent);
		}
	}

	private class RelativeAdapter extends BaseAdapter {
		private List<ArticleRelativeDomain> list = new ArrayList<ArticleRelativeDomain>();

		public void setList(List<ArticleRelativeDomain> list) {
			// Keeps the caller's list reference rather than a copy, then redraws.
			this.list = list;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflates only when no recycled view is passed in; every call still looks up the
				// child views and resets the typeface.
				convertView = LayoutInflater.from(ArticleDetailActivity.this).inflate(R.layout.gridview_item, null);
			}
			ImageView img = (ImageView) convertView.findViewById(R.id.iv_gridview);
			TextView titleTv = (TextView) convertView.findViewById(R.id.tv_gridview);
			titleTv.setTypeface(ZhidaoApplication.typeface);
			titleTv.setText(list.get(position).getTitle());
			mImageLoader.displayImage(list.get(position).getImg(), img, options);
			return convertView;
		}
	}
}
