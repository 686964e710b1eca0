/*
 * Shows and posts comments for one article, whose id comes from the "linkId" intent extra. On
 * creation it fills the list from comments cached by CommentManager, then asks the server for the
 * first page. Pulling down reloads from start 0, and reaching the last row asks for the next page,
 * using the row count and the last comment id as a cursor. Every list request needs a public salt
 * first: when Utils.getPublicSalt is empty, or the server answers with a marker string,
 * GetPublicSaltAsync fetches one and repeats the same request. Fetched pages are posted as a
 * CommentList event and stored on a background thread, and the shared flags isLoading, isRefresh
 * and loadDoneData keep the refresh, paging and retry paths from overlapping.
 */
package com.cynerel.daily.know;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.cynerel.daily.know.db.adapter.CommentListAdapter;
import com.cynerel.daily.know.db.helper.CommentManager;
import com.cynerel.daily.know.domain.CommentDomain;
import com.cynerel.daily.know.event.CommentList;
import com.cynerel.daily.know.event.CommentToArticleDetail;
import com.cynerel.daily.know.event.Exit;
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
import com.cynerel.daily.know.view.CustomProgressDialog;
import com.cynerel.daily.know.view.NetworkExceptionView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for retry clicks on the network error view, button clicks,
 * pull-to-refresh and last-row events, and receives EventBus events through the GlobalInterface
 * methods and onEventBackgroundThread.
 */
public class CommentActivity extends Activity implements NetworkExceptionView.OnClickNetworkListener,
        GlobalInterface, View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView>,
        PullToRefreshBase.OnLastItemVisibleListener {

    private static final String TAG = "CommentActivity";

    private NetworkExceptionView mNetworkExceptionView;

    private Button backBtn;

    private Button sendBtn;

    private EditText commentEdit;

    private PullToRefreshListView commentListView;

    private CommentListAdapter adapter;

    /**
     * Sent with every list request and comment post, and copied onto each CommentDomain built from
     * a server reply.
     */
    private String linkId;

    /**
     * Footer row with an animated image, shown while a page loads; callers remove and re-add it so
     * it is attached exactly once.
     */
    private View footview;

    private ImageView mFootImg;

    /**
     * Shown by the list whenever the adapter is empty; handleNetworkException hides it so the
     * network error view takes its place.
     */
    private View emptyView;

    /**
     * True while a list request is in flight, so a second refresh or page request is ignored; both
     * failure handlers and GetCommentListResponse.onSuccess clear it.
     */
    private boolean isLoading;

    /**
     * Set by pull-to-refresh so an empty first page shows the "no refresh data" toast; nothing in
     * this class sets it back to false.
     */
    private boolean isRefresh;

    /**
     * Set once a later page comes back empty, after which reaching the last row only shows a
     * toast; a non-empty first page clears it again.
     */
    private boolean loadDoneData;

    private CustomProgressDialog progressDialog;

    private AnimationDrawable animationDrawable;

    /**
     * Cached "login_status" preference, read in onResume and again when the login screen returns
     * RESULT_OK; the edit-box click compares it with "false".
     */
    private String loginStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView, so it comes first here, even
        // ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Registered before initUI, so events posted by the first request's callbacks reach this
        // activity; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_article_comment);
        // initUI uses linkId for the cached page and the first request, so linkId must be read
        // first.
        initLinkId();
        initUI();
        setFontInGloble();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
        // Re-read on every resume, so a login finished on another screen is seen by the edit-box
        // click check.
        loginStatus = StorageUtils.getStringShareValue(this, "login_status");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
    }

    private void initLinkId() {
        linkId = getIntent().getStringExtra("linkId");
    }

    private void initUI() {
        progressDialog = new CustomProgressDialog(this);
        mNetworkExceptionView = (NetworkExceptionView) findViewById(R.id.network_exception);
        mNetworkExceptionView.setOnClickNetworkListener(this);

        backBtn = (Button) findViewById(R.id.btn_back);
        sendBtn = (Button) findViewById(R.id.btn_send);
        commentEdit = (EditText) findViewById(R.id.et_comment);
        commentListView = (PullToRefreshListView) findViewById(R.id.lv_comment);

        sendBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);

        adapter = new CommentListAdapter(this);
        footview = LayoutInflater.from(this).inflate(R.layout.list_footview, null);
        mFootImg = (ImageView) footview.findViewById(R.id.pull_to_refresh_image);
        mFootImg.setImageResource(R.drawable.refresh_anim);
        // The cast works only if refresh_anim is an animation-list drawable; the handle is started
        // whenever a page starts loading.
        animationDrawable = (AnimationDrawable) mFootImg.getDrawable();
        emptyView = LayoutInflater.from(this).inflate(R.layout.exception_no_comment_layout, null);
        // The footer is added before setAdapter, because ListView on older platform versions
        // accepts footers only before an adapter is set.
        commentListView.getRefreshableView().addFooterView(footview);
        commentListView.setEmptyView(emptyView);
        commentListView.setAdapter(adapter);
        commentListView.setOnRefreshListener(this);
        commentListView.setOnLastItemVisibleListener(this);

        // Sizes the edit box from a 720x1280 reference screen: 540/720 of the real width and
        // 80/1280 of the real height, so a 1080x1920 screen gives 810 by 120 pixels.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utils.getScreenWidth(this) * 540 / 720,
                Utils.getScreenHeight(this) * 80 / 1280);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        // The left margin is 30 raw pixels, not scaled by density.
        params.setMargins(30, 0, 0, 0);
        commentEdit.setLayoutParams(params);
        commentEdit.setOnClickListener(this);

        // The Done key on the soft keyboard sends the same way the send button does; returning
        // false still lets the system run its default handling.
        commentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    send();
                }
                return false;
            }
        });

        // Cached first-page comments are shown at once, so the list is not empty while the network
        // request runs.
        List<CommentDomain> list = CommentManager.getInstance(CommentActivity.this)
                .getFirstPageCommentById(linkId);
        if (list != null && list.size() != 0) {
            adapter.addListFoot(list);
        }
        // Start 0 with an empty cursor asks for the first page, and a non-empty result replaces
        // the cached rows.
        getCommentList(0, "");
    }

    private void setFontInGloble() {
        commentEdit.getPaint().setTypeface(ZhidaoApplication.typeface);
        backBtn.getPaint().setTypeface(ZhidaoApplication.typeface);
        sendBtn.getPaint().setTypeface(ZhidaoApplication.typeface);
    }

    /**
     * start is the number of rows already shown and max is the id of the last one, empty for the
     * first page. When no salt is stored, GetPublicSaltAsync keeps start and calls this method
     * again once the salt arrives.
     */
    private void getCommentList(int start, String max) {
        showProgressDialog();
        if (TextUtils.isEmpty(Utils.getPublicSalt(this))) {
            HttpRequestHelper.getInstance().getPublicSalt(new CommentActivity.GetPublicSaltAsync(start));
        } else {
            HttpRequestHelper.getInstance().getCommentList(
                    new CommentActivity.GetCommentListResponse(start), linkId, start, max, this);
        }
    }

    /**
     * Text made only of whitespace counts as empty.
     */
    private boolean checkInputEmpty() {
        return TextUtils.isEmpty(commentEdit.getText().toString().trim());
    }

    /**
     * Sends the stored login name and token with the article id and the trimmed text; the reply is
     * handled by SendCommentRespone.
     */
    private void sendComment() {
        if (checkInputEmpty()) {
            ToastUtils.showShort(getApplicationContext(), getString(R.string.tip_comment_content_empty));
        } else {
            RequestParams params = new RequestParams();
            params.put("user",
                    StorageUtils.getStringShareValue(getApplicationContext(), "login_name"));
            params.put("token",
                    StorageUtils.getStringShareValue(getApplicationContext(), "login_token"));
            params.put("link_id", linkId);
            params.put("comment_content", commentEdit.getText()
                    .toString().trim());
            showProgressDialog();
            HttpRequestHelper.getInstance().postComment(new CommentActivity.SendCommentRespone(), params);
        }
    }

    private void showProgressDialog() {
        progressDialog.show();
    }

    private void dismissDialog() {
        progressDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;

            case R.id.et_comment:
                // A tap on the edit box while logged out opens the login screen, and
                // onActivityResult refreshes loginStatus when it returns.
                if (loginStatus.equals("false")) {
                    Intent loginIntent = new Intent(this, LoginSeclectActivity.class);
                    startActivityForResult(loginIntent, 0);
                }
                break;

            case R.id.btn_send:
                send();
                break;

            default:
                break;
        }
    }

    /**
     * Reads the preference itself instead of loginStatus, so the value is current. When logged out
     * it opens the login screen and keeps the typed text in the box.
     */
    private void send() {
        MobclickAgent.onEvent(this, "APP_AddComment");
        Utils.hideSoftKeyboard(getApplicationContext(), commentEdit);
        if (StorageUtils.getStringShareValue(this, "login_status")
                .equals("true")) {
            sendComment();
        } else {
            Intent loginIntent = new Intent(this, LoginSeclectActivity.class);
            startActivityForResult(loginIntent, 0);
        }
    }

    @Override
    public void onLastItemVisible() {
        if (!loadDoneData) {
            if (!this.isLoading) {
                this.isLoading = true;
                // Removing before adding makes sure the footer is attached exactly once, even if a
                // previous response already removed it.
                commentListView.getRefreshableView().removeFooterView(footview);
                commentListView.getRefreshableView().addFooterView(footview);
                animationDrawable.start();
                // The number of rows is used as the start value and the last row's comment id as
                // the cursor; with 20 rows, start is 20 and the id is taken from row 19.
                int position = adapter.getCount() - 1;
                getCommentList(position + 1, ((CommentDomain) adapter.getItem(position)).getCommentId());
            }
        } else {
            ToastUtils.showShort(getApplicationContext(), R.string.tip_no_more_comment);
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Ignored while any request is running, so the pull-to-refresh spinner is then stopped by
        // that request's handler.
        if (!this.isLoading) {
            this.isRefresh = true;
            this.isLoading = true;
            getCommentList(0, "");
        }
    }

    @Override
    public void onEventMainThread(Exit event) {
        finish();
    }

    /**
     * Font size and read mode changes need no action on this screen.
     */
    @Override
    public void onEventMainThread(FontSize event) {

    }

    @Override
    public void onEventMainThread(ReadMode event) {

    }

    /**
     * Runs on an EventBus background thread, so the database writes stay off the main thread; each
     * row of a fetched page goes to addComment.
     */
    public void onEventBackgroundThread(CommentList event) {
        List<CommentDomain> list = event.getList();
        if (list != null && list.size() != 0) {
            CommentManager commentManager = CommentManager.getInstance(CommentActivity.this);
            for (CommentDomain domain : list) {
                commentManager.addComment(domain);
            }
        }
    }

    private boolean findInList(String newId) {
        List<CommentDomain> list = adapter.getList();
        for (int i = 0; i < list.size(); i++) {
            if (newId.equals(list.get(i).getCommentId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * start tells a first page (0) from a later one. An empty first page shows a toast only after
     * a pull-to-refresh, while an empty later page sets loadDoneData and drops the footer. A
     * non-empty first page replaces all rows and a later one is appended; either way the page is
     * posted as CommentList to be stored.
     */
    private void hanldeCommentData(List<CommentDomain> list, int start) {
        if (list == null || list.size() == 0) {
            if (adapter.getCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            }
            if (start == 0) {
                if (isRefresh) {
                    ToastUtils.showShort(getApplicationContext(), R.string.no_refresh_data);
                }
            } else {
                loadDoneData = true;
                ToastUtils.showShort(getApplicationContext(), R.string.tip_no_more_comment);
                commentListView.getRefreshableView().removeFooterView(footview);
            }
        } else {
            if (start == 0) {
                loadDoneData = false;
                adapter.clear();
                adapter.addListHead(list);
            } else {
                adapter.addListFoot(list);
            }
            CommentList commentList = new CommentList();
            commentList.setList(list);
            EventBus.getDefault().post(commentList);
        }
    }

    private void handleSendCommentResponse(JSONObject json) {
        // The box is cleared first, so the same text is not sent again.
        commentEdit.setText("");
        CommentDomain commentDomain = buildSendCommentByJsonObject(json);
        adapter.addHeadComment(commentDomain);
        // Scrolls to the top, where the new comment was placed.
        commentListView.getRefreshableView().setSelection(0);
        CommentManager.getInstance(CommentActivity.this).addComment(commentDomain);
    }

    /**
     * Reads element 0 of the "comments" array in the send reply. A missing field becomes an empty
     * string through optString, and a missing array or element makes this return null.
     */
    private CommentDomain buildSendCommentByJsonObject(JSONObject obj) {
        CommentDomain comment = null;
        try {
            JSONObject json = obj.getJSONArray("comments").getJSONObject(0);
            comment = new CommentDomain();
            comment.setLinkId(linkId);
            comment.setCommentContent(json.optString("comment_content"));
            comment.setCommentIcon(json.optString("simple_avatar_id"));
            comment.setCommentId(json.optString("id"));
            comment.setCommentTime(json.optString("comment_alltime"));
            comment.setCommentUser(json.optString("user_name"));
        } catch (JSONException e) {
            e.printStackTrace();
            comment = null;
        }
        return comment;
    }

    /**
     * Fills the same fields as the send reply, from one element of a list reply.
     */
    private CommentDomain buildGetCommentByJsonObject(JSONObject json) {
        CommentDomain comment = new CommentDomain();
        comment.setLinkId(linkId);
        comment.setCommentContent(json.optString("comment_content"));
        comment.setCommentIcon(json.optString("simple_avatar_id"));
        comment.setCommentId(json.optString("id"));
        comment.setCommentTime(json.optString("comment_alltime"));
        comment.setCommentUser(json.optString("user_name"));
        return comment;
    }

    /**
     * When no rows are shown, the empty view is swapped for the full-screen network error view,
     * whose click retries; when rows are shown, only a toast appears. Nothing happens while the
     * activity is finishing.
     */
    private void handleNetworkException() {
        if (!isFinishing()) {
            if (adapter.getCount() == 0) {
                mNetworkExceptionView.setVisible();
                emptyView.setVisibility(View.GONE);
            } else {
                ToastUtils.showShort(this, getString(R.string.tip_network_error));
            }
        }
    }

    /**
     * Hides the error view, shows the footer animation and reloads the first page.
     */
    @Override
    public void onClickNetwork() {
        mNetworkExceptionView.setGone();
        commentListView.getRefreshableView().removeFooterView(footview);
        commentListView.getRefreshableView().addFooterView(footview);
        animationDrawable.start();
        getCommentList(0, "");
    }

    /**
     * Keeps the start of its request, so the response can tell a first page from a later one and a
     * salt retry can repeat it.
     */
    class GetCommentListResponse extends AsyncHttpResponseHandler {
        private int start;

        public GetCommentListResponse(int start) {
            this.start = start;
        }

        @Override
        public void onFailure(int statusCode, org.apache.http.Header[] headers,
                byte[] responseBody, Throwable error) {
            // Clears the loading flag, the pull-to-refresh spinner and the footer before the error
            // is shown, so a later refresh or page request can start.
            dismissDialog();
            isLoading = false;
            commentListView.onRefreshComplete();
            commentListView.getRefreshableView().removeFooterView(
                    footview);
            mFootImg.clearAnimation();
            handleNetworkException();
        }

        @Override
        public void onSuccess(int statusCode, org.apache.http.Header[] headers,
                byte[] responseBody) {
            // new String decodes the body with the platform default charset.
            String response = new String(responseBody);
            LogUtils.loge("GetArticleListRespone", "onSuccess");
            // Loading state is reset before the body is parsed, so a JSON error below leaves the
            // screen idle, not stuck in loading.
            isLoading = false;
            commentListView.onRefreshComplete();
            commentListView.getRefreshableView().removeFooterView(
                    footview);
            dismissDialog();
            // This marker answer means the public salt has to be fetched again first
            if (response.equals("www.daily-news.example")) {
                HttpRequestHelper.getInstance().getPublicSalt(
                        new CommentActivity.GetPublicSaltAsync(start));
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArray = jsonObject.getJSONArray("comments");
                    CommentDomain comment = null;
                    List<CommentDomain> list = new ArrayList<CommentDomain>();
                    // Each array element becomes one row, in server order, and an empty array goes
                    // to hanldeCommentData as an empty list.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        comment = buildGetCommentByJsonObject(json);
                        list.add(comment);
                    }
                    hanldeCommentData(list, start);
                } catch (JSONException e) {
                    // On a parse error the exception is only printed; the list and flags stay as
                    // they were reset above.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handles the reply to a posted comment; a "status" key in the reply marks a rejection, and
     * its "message" is shown as it is.
     */
    class SendCommentRespone extends AsyncHttpResponseHandler {
        private static final String TAG = "SendCommentRespone";

        @Override
        public void onFailure(int statusCode, org.apache.http.Header[] headers,
                byte[] responseBody, Throwable error) {
            LogUtils.logi(TAG, "onFailure == " + headers);
            ToastUtils.showShort(CommentActivity.this, getString(R.string.tip_network_error));
            dismissDialog();
        }

        @Override
        public void onSuccess(int statusCode, org.apache.http.Header[] headers,
                byte[] responseBody) {
            String response = new String(responseBody);
            LogUtils.logi(TAG, "onSuccess == " + response);
            dismissDialog();

            try {
                JSONObject json = new JSONObject(response);
                if (json.has("status")) {
                    ToastUtils.showShort(CommentActivity.this, json.optString("message"));
                } else {
                    ToastUtils.showShort(CommentActivity.this, getString(R.string.tip_post_success));
                    // Only an accepted post adds the comment locally and then tells other screens,
                    // through a CommentToArticleDetail event for this linkId.
                    handleSendCommentResponse(json);
                    CommentToArticleDetail commentToArticleDetail = new CommentToArticleDetail();
                    commentToArticleDetail.setLinkId(linkId);
                    EventBus.getDefault().post(commentToArticleDetail);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the public salt, stores a derived value in ZhidaoApplication.publicSalt and in the
     * "public_salt" preference, and then repeats the comment request for the start it was given.
     */
    class GetPublicSaltAsync extends AsyncHttpResponseHandler {

        private static final String TAG = "GetPublicSaltAsync";

        private int start;

        public GetPublicSaltAsync(int start) {
            this.start = start;
        }

        @Override
        public void onFailure(int statusCode, org.apache.http.Header[] headers,
                byte[] responseBody, Throwable error) {
            // Does the same cleanup as a failed list request; onSuccess also calls it when the
            // salt is unusable.
            dismissDialog();
            isLoading = false;
            commentListView.onRefreshComplete();
            commentListView.getRefreshableView().removeFooterView(
                    footview);
            mFootImg.clearAnimation();
            handleNetworkException();
        }

        @Override
        public void onSuccess(int statusCode, org.apache.http.Header[] headers,
                byte[] responseBody) {
            dismissDialog();
            String result = new String(responseBody);
            LogUtils.logi(TAG, "onSuccess == " + result);
            try {
                JSONObject json = new JSONObject(result);
                String salt = json.optString("salt");
                // Shorter salts end like a failed salt request.
                if (!TextUtils.isEmpty(salt) && salt.length() >= 21) {
                    // The substring runs from 5 to 21, so it needs at least 21 characters.
                    ZhidaoApplication.publicSalt = MD5Utils.getStringMD5(salt.substring(5, 21));
                    StorageUtils.setShareValue(getApplicationContext(), "public_salt",
                            ZhidaoApplication.publicSalt);
                    // A first page is retried with an empty cursor, as in the original call.
                    if (start == 0) {
                        getCommentList(start, "");
                    } else {
                        // Here start is the row count that was passed in, so the salt retry
                        // reuses the last row's comment id as the cursor; it matches what
                        // onLastItemVisible sent only while the list is unchanged.
                        getCommentList(start, ((CommentDomain) adapter.getItem(start - 1))
                                .getCommentId());
                    }
                } else {
                    // Passes a null error; this onFailure does not read it.
                    onFailure(statusCode, headers, responseBody, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                onFailure(statusCode, headers, responseBody, null);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return from the login screen refreshes loginStatus; the comment is not
        // sent automatically, so the user has to press send again.
        if (resultCode == RESULT_OK) {
            loginStatus = StorageUtils.getStringShareValue(CommentActivity.this,
                    "login_status");
        }
    }
}
