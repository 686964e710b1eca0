/*
 * Shows the newest article as a single tappable card, filling it first from the local database and
 * then from the network. On view creation it checks connectivity and, if no public salt is stored,
 * fetches and stores one before requesting the article list; otherwise it requests the list
 * directly. A successful list response updates the card, and the parsed list is posted on
 * EventBus. This same fragment receives that list on a background thread and writes it to the
 * database. Pull-to-refresh and the error view's retry both re-request the list, and failures show
 * either the full error view or a toast.
 */
package com.cynerel.daily.know.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.cynerel.daily.know.ArticleDetailActivity;
import com.cynerel.daily.know.R;
import com.cynerel.daily.know.db.helper.ArticleManager;
import com.cynerel.daily.know.domain.ArticleDomain;
import com.cynerel.daily.know.event.ArticleTodayList;
import com.cynerel.daily.know.event.Exit;
import com.cynerel.daily.know.event.FontSize;
import com.cynerel.daily.know.event.ReadMode;
import com.cynerel.daily.know.event.TodayToPrevious;
import com.cynerel.daily.know.globle.ZhidaoApplication;
import com.cynerel.daily.know.itface.GlobalInterface;
import com.cynerel.daily.know.utils.DateHelper;
import com.cynerel.daily.know.utils.HttpRequestHelper;
import com.cynerel.daily.know.utils.LogUtils;
import com.cynerel.daily.know.utils.MD5Utils;
import com.cynerel.daily.know.utils.NetworkUtils;
import com.cynerel.daily.know.utils.StorageUtils;
import com.cynerel.daily.know.utils.ToastUtils;
import com.cynerel.daily.know.utils.Utils;
import com.cynerel.daily.know.view.NetworkExceptionView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered on EventBus from onCreate to onDestroy, so it receives its own ArticleTodayList posts
 * and the GlobalInterface events in that window.
 */
public class TodayFragment extends Fragment implements NetworkExceptionView.OnClickNetworkListener, GlobalInterface,
        View.OnClickListener, PullToRefreshBase.OnRefreshListener<ScrollView> {

    private static final String TAG = "TodayFragment";

    private LinearLayout cardLayout;
    private LinearLayout cardTvLayout;
    private NetworkExceptionView mNetworkExceptionView;
    private PullToRefreshScrollView mRefreshScrollView;
    private TextView todayCardTitleText;
    private TextView todayTimeText;
    private ImageView todayCardImg;
    private TextView todayCardText;
    /**
     * Article currently on the card; null until the database or a network response supplies one.
     * Whether it is null decides between the error view and a toast, and whether the detail screen
     * gets extras.
     */
    private ArticleDomain todayArticle;
    private ImageLoader mImageLoader;
    private DisplayImageOptions options;
    private LinearLayout titleLayout;
    /**
     * Default category, always replaced in onCreate by the value read from storage before any
     * request is made.
     */
    private String catId = "3310";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        catId = StorageUtils.getCatIdValue(getActivity(), "article_cat_id");
        Utils.storeJpushRegisterId(getActivity());
        EventBus.getDefault().register(this);
        // Loaded before the view exists so onCreateView can show cached content at once, even when
        // offline.
        todayArticle = ArticleManager.getInstance(getActivity()).getFirstArticleInDBByPublishTime();
        mImageLoader = ImageLoader.getInstance();
        // The same placeholder drawable is shown while loading, for an empty URI and on failure;
        // images are cached in memory and on disk.
        options = new DisplayImageOptions.Builder().showStubImage(R.drawable.pic_unload) 
        .showImageForEmptyUri(R.drawable.pic_unload) 
        .showImageOnFail(R.drawable.pic_unload)     
        .cacheInMemory(true) 
        .cacheOnDisc(true)  
        .bitmapConfig(Bitmap.Config.RGB_565)
        .imageScaleType(ImageScaleType.EXACTLY).build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_today, container, false);
        initUI(view);
        setFontInGloble();

        if (todayArticle != null) {
            setUIData(todayArticle);
        }

        if (NetworkUtils.isNetworkConnected(getActivity())) {
            // Without a stored salt the list is not requested here; GetPublicSaltAsync requests it
            // after storing a salt.
            if (TextUtils.isEmpty(Utils.getPublicSalt(getActivity()))) {
                HttpRequestHelper.getInstance().getPublicSalt(new GetPublicSaltAsync());
            } else {
                getArticleList();
            }
        } else {
            // Offline, only a toast is shown; the card keeps whatever the database provided.
            ToastUtils.showShort(getActivity(), getResources().getString(R.string.check_network));
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        // 统计Fragment
        MobclickAgent.onPageEnd(TAG);
    }

    /**
     * 重置下拉刷新
     */
    public void resetRefresh() {
        // Needs onCreateView to have run, since mRefreshScrollView is set there. setRefreshing
        // only shows the indicator, so onRefresh is called to start the actual request.
        mRefreshScrollView.setRefreshing();
        onRefresh(mRefreshScrollView);
    }

    private void setUIData(ArticleDomain article) {
        todayCardTitleText.setText(article.getArticleTitle());

        // Titles over 18 characters are cut. For example, a 25-character title shows its first 18
        // characters followed by "...".
        if (article.getArticleTitle().length() > 18) {
            todayCardTitleText.setText(article.getArticleTitle().substring(0, 18) + "...");
        }

        todayCardText.setText(article.getArticleIntro());
        todayTimeText.setText(DateHelper.dateToString(article.getArticlePublishTime(), "yyyy-MM-dd HH:mm:ss"));
        mImageLoader.displayImage(article.getArticleIntroImg(), todayCardImg, options);
        // Every caller passes todayArticle itself, so the stored id matches the article just
        // shown.
        StorageUtils.setShareValue(getActivity(), "today_article_id", todayArticle.getArticleId());

        // 更新完UI，发送今日文章ID事件
        TodayToPrevious todayToPrevious = new TodayToPrevious();
        // Posted after every card update, both from the database and from the network.
        todayToPrevious.setArticleId(article.getArticleId());
        EventBus.getDefault().post(todayToPrevious);
    }

    private void initUI(View view) {
        mNetworkExceptionView = (NetworkExceptionView) view.findViewById(R.id.network_exception);
        mNetworkExceptionView.setOnClickNetworkListener(this);

        mRefreshScrollView = (PullToRefreshScrollView) view.findViewById(R.id.pull_refresh_scrollview);
        mRefreshScrollView.setOnRefreshListener(this);

        todayTimeText = (TextView) view.findViewById(R.id.tv_article_time);

        todayCardImg = (ImageView) view.findViewById(R.id.iv_card);

        todayCardTitleText = (TextView) view.findViewById(R.id.tv_card_title);
        todayCardText = (TextView) view.findViewById(R.id.tv_card_txt);

        cardLayout = (LinearLayout) view.findViewById(R.id.rl_card);
        cardTvLayout = (LinearLayout) view.findViewById(R.id.ll_title);

        int screenWidth = Utils.getScreenWidth(getActivity());
        int screenHeight = Utils.getScreenHeight(getActivity());

        // Card image size scales a 666x560 box against a 720x1280 reference screen. On a 1080x1920
        // screen, 1080*666/720 = 999 and 1920*560/1280 = 840. Multiplying before dividing keeps
        // integer truncation to a single step.
        android.widget.FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(screenWidth * 666 / 720,
                screenHeight * 560 / 1280);
        todayCardImg.setLayoutParams(lp);

        cardLayout.setOnClickListener(this);
    }

    private void setFontInGloble() {
        todayCardTitleText.getPaint().setTypeface(ZhidaoApplication.typeface);
        // Only the title is drawn with fake bold; the intro and time texts get the shared typeface
        // alone.
        todayCardTitleText.getPaint().setFakeBoldText(true);

        todayCardText.getPaint().setTypeface(ZhidaoApplication.typeface);
        todayTimeText.getPaint().setTypeface(ZhidaoApplication.typeface);
    }

    private void getArticleList() {
        // Sends the stored category id with fixed arguments 0 and 1; the answer is handled by
        // GetArticleListRespone.
        HttpRequestHelper.getInstance().getArticleList(new GetArticleListRespone(), catId, 0, 1, getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
        getArticleList();
    }

    /**
     * The Exit, FontSize and ReadMode handlers required by GlobalInterface do nothing in this
     * fragment.
     */
    @Override
    public void onEventMainThread(Exit event) {
    }

    @Override
    public void onEventMainThread(FontSize event) {

    }

    @Override
    public void onEventMainThread(ReadMode event) {
    }

    /**
     * EventBus delivers this off the main thread, so the database writes below do not block the
     * UI. The list comes from handleArticleListResponse.
     */
    public void onEventBackgroundThread(ArticleTodayList article) {

        List<ArticleDomain> list = article.getList();
        if (list == null || list.size() == 0) {
            // 没有数据，则不处理
            return;
        }

        LogUtils.logi("onEventBackgroundThread", "article list size == " + list.size());
        for (ArticleDomain articleDomain : list) {

            // 检查数据库中是否有文章，若没有，则添加到数据库，若有则更新
            ArticleManager.getInstance(getActivity()).checkAndUpdateArticle(articleDomain);
            ArticleManager.getInstance(getActivity()).addArticle(articleDomain);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.rl_card:
            Intent intent = new Intent(getActivity(), ArticleDetailActivity.class);
            // With no article loaded, the detail screen is still started, but without any extras.
            if (todayArticle != null) {
                intent.putExtra("articleId", todayArticle.getArticleId());
                intent.putExtra("title", todayArticle.getArticleTitle());
                intent.putExtra("introText", todayArticle.getArticleIntro());
                intent.putExtra("imageUrl", todayArticle.getArticleIntroImg());
                intent.putExtra("author", todayArticle.getArticleAuthor());
                intent.putExtra("linkId", todayArticle.getLindId());
            }
            startActivity(intent);
            break;
        default:
            break;
        }
    }

    /**
     * 网络请求事件，处理文章列表
     */
    class GetArticleListRespone extends AsyncHttpResponseHandler {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // Decoded with the platform default charset.
            String response = new String(responseBody);
            LogUtils.loge("GetArticleListRespone", "onSuccess");
            // Called on both success and failure so the pull-to-refresh indicator always stops.
            mRefreshScrollView.onRefreshComplete();
            // A response equal to this fixed string triggers a new salt request instead of
            // parsing. A successful salt request then asks for the list again.
            if (response.equals("www.newsdaily.example")) {
                HttpRequestHelper.getInstance().getPublicSalt(new GetPublicSaltAsync());
            } else {
                handleArticleListResponse(response);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            mRefreshScrollView.onRefreshComplete();
            handleNetworkException();
        }
    }

    private void handleArticleListResponse(String response) {
        try {
            JSONArray jsonArray = new JSONArray(response);
            // An empty array leaves the current card and the stored articles unchanged. Malformed
            // JSON is caught below and shown as a network error.
            if (jsonArray == null || jsonArray.length() == 0) {
                return;
            }

            List<ArticleDomain> list = new ArrayList<ArticleDomain>();
            ArticleDomain articleDomain;
            JSONObject jsonObject;
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                articleDomain = new ArticleDomain();
                // Fields missing from an entry become empty strings or 0 through optString and
                // optInt instead of throwing.
                articleDomain.setArticleAuthor(jsonObject.optString("author"));
                articleDomain.setArticleCommentNum(jsonObject.optInt("comment_count"));
                articleDomain.setArticleContent("");
                articleDomain.setArticleId(jsonObject.optString("id"));
                articleDomain.setLindId(jsonObject.optString("link_id"));
                articleDomain.setArticleIntro(jsonObject.optString("introtext"));
                // The image URL is built from a fixed prefix plus the media value. A missing media
                // value leaves the bare prefix.
                articleDomain.setArticleIntroImg("http://images.newsdaily.example/medias/" + jsonObject.optString("media"));
                articleDomain.setArticlePublishTime(jsonObject.optString("publish_time"));
                articleDomain.setArticleTitle(jsonObject.optString("short_subject"));

                String dingCount = jsonObject.optString("ding_count");
                // A ding_count that is not numeric, such as "" or "n/a", is stored as a praise
                // count of 0 instead of making parseInt throw.
                if (Utils.isNumeric(dingCount)) {
                    articleDomain.setArticlePraiseNum(Integer.parseInt(dingCount));
                } else {
                    articleDomain.setArticlePraiseNum(0);
                }

                list.add(articleDomain);
            }

            if (list.size() != 0) {
                // 更新主界面UI
                todayArticle = list.get(0);
                setUIData(todayArticle);

                ArticleTodayList articels = new ArticleTodayList();
                articels.setList(list);
                EventBus.getDefault().post(articels);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            handleNetworkException();
        }
    }

    private void handleNetworkException() {
        // Network callbacks may arrive after the fragment has left its activity; in that case
        // nothing is shown.
        if (getActivity() != null) {
            if (todayArticle == null) {
                // The full error view appears only when there is no article to show. Otherwise the
                // card stays and a toast reports the error.
                mNetworkExceptionView.setVisible();
            } else {
                ToastUtils.showShort(getActivity(), getString(R.string.tip_network_error));
            }
        }
    }

    @Override
    public void onClickNetwork() {
        // Retry only re-requests the list and does not fetch a new salt first.
        mNetworkExceptionView.setGone();
        getArticleList();
    }

    class GetPublicSaltAsync extends AsyncHttpResponseHandler {

        private static final String TAG = "GetPublicSaltAsync";

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            String response = new String(responseBody);
            LogUtils.logi(TAG, "onSuccess == " + response);

            try {
                String publicSalt = new JSONObject(response).optString("salt");
                // A salt is stored only when it is non-empty and at least 21 characters long, as
                // characters 5 to 20 are hashed. An answer that cannot be used ends like a failed
                // request and leaves the old value unchanged.
                if (!TextUtils.isEmpty(publicSalt) && publicSalt.length() >= 21) {
                    // Characters at indexes 5 through 20, that is 16 characters, are MD5-hashed.
                    // The hash is kept both in the shared static field and in storage, so a later
                    // launch skips the salt request.
                    ZhidaoApplication.publicSalt = MD5Utils.getStringMD5(publicSalt.substring(5, 21));
                    StorageUtils.setShareValue(getActivity(), "public_salt",
                            ZhidaoApplication.publicSalt);

                    // 获取文章列表
                    getArticleList();
                } else {
                    onFailure(statusCode, headers, responseBody, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any parse or storage error is routed to onFailure with a null Throwable, which
                // ends in handleNetworkException.
                onFailure(statusCode, headers, responseBody, null);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            handleNetworkException();
        }
    }

}
