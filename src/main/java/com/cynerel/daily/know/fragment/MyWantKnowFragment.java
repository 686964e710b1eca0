package com.cynerel.daily.know.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.cynerel.daily.know.LoginSeclectActivity;
import com.cynerel.daily.know.R;
import com.cynerel.daily.know.db.adapter.MyWantKnowListAdapter;
import com.cynerel.daily.know.db.helper.IWantKnowManager;
import com.cynerel.daily.know.domain.IWantKnowDomain;
import com.cynerel.daily.know.event.Exit;
import com.cynerel.daily.know.event.FontSize;
import com.cynerel.daily.know.event.IWantKnowList;
import com.cynerel.daily.know.event.LoginObject;
import com.cynerel.daily.know.event.MyIWantKonw;
import com.cynerel.daily.know.event.ReadMode;
import com.cynerel.daily.know.event.UserExit;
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

public class MyWantKnowFragment extends Fragment implements NetworkExceptionView.OnClickNetworkListener, GlobalInterface, PullToRefreshBase.OnRefreshListener<ListView>, PullToRefreshBase.OnLastItemVisibleListener, View.OnClickListener {

	private static final String TAG = "MyWantKnowFragment";
	
	// 分页后，最新的text
	public String linkId = "202316";

	private PullToRefreshListView myWantKnowListView;
	private MyWantKnowListAdapter adapter;
	private NetworkExceptionView mNetworkExceptionView;
	private View footview;
	private View emptyView;
	
	private LinearLayout goLoginLayout;
	private Button loginButton;
	
	private String loginStatus;
	
    /**
     * Registering here lets the onEvent methods below receive posts for the fragment's whole life;
     * onDestroy unregisters.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	linkId = StorageUtils.getIwantknowValue(getActivity(),
				"iwantnow_link_id");
    	EventBus.getDefault().register(this);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mywantknow, null, false);
        initUI(view);
        setFontInGloble();
        return view;
    }
    
    @Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MyWantKnowFragment");
		loginStatus = StorageUtils.getStringShareValue(getActivity(), "login_status");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MyWantKnowFragment");
	}
    
    /**
     * Needs onCreateView to have run, since myWantKnowListView is only assigned in initUI; it
     * shows the indicator and then makes the same fetch as a pull gesture.
     */
    public void resetRefresh() {
        myWantKnowListView.setRefreshing();
        onRefresh(myWantKnowListView);
    }

    private void initUI(View view) {
    	mNetworkExceptionView = (NetworkExceptionView) view.findViewById(R.id.network_exception);
        mNetworkExceptionView.setOnClickNetworkListener(this);
        adapter = new MyWantKnowListAdapter(getActivity());
        myWantKnowListView = (PullToRefreshListView) view.findViewById(R.id.lv_mywantknow);
        footview = LayoutInflater.from(getActivity()).inflate(
				R.layout.list_footview, null);
        emptyView = LayoutInflater.from(getActivity()).inflate(
				R.layout.exception_no_mywantkown_layout, null);
		// The footer is removed whenever a response or failure arrives, and only onClickNetwork
		// adds it back.
		myWantKnowListView.getRefreshableView().addFooterView(footview);
		myWantKnowListView.setEmptyView(emptyView); // 设置空View
		myWantKnowListView.setAdapter(adapter);
		myWantKnowListView.setOnRefreshListener(this);
		myWantKnowListView.setOnLastItemVisibleListener(this);
        
		goLoginLayout = (LinearLayout) view.findViewById(R.id.ll_go_login);
		loginButton = (Button) view.findViewById(R.id.btn_login);
		loginButton.setOnClickListener(this);
		
		loginStatus = StorageUtils.getStringShareValue(getActivity(), "login_status");
		// When logged in, the database copy fills the list at once so something is visible while
		// the network request is pending.
		if (loginStatus.equals("true")) {
			initMyIwantInDb();
			showWantKnowList();
		} else {
			showLoginLayout();
		}
		
    }
    
    private void setFontInGloble() {
		loginButton.getPaint().setTypeface(ZhidaoApplication.typeface);
	}
    
    /**
     * Entries are looked up by the stored user id and appended; a null or empty result leaves the
     * adapter untouched.
     */
    private void initMyIwantInDb() {
    	final String userId = StorageUtils.getStringShareValue(getActivity(), "id");
    	List<IWantKnowDomain> list = IWantKnowManager.getInstance(getActivity()).getMyIwantKnows(userId);
    	if (list == null || list.size() == 0) {
    		return;
    	}
    	adapter.addListFoot(list);
    }
    
    /**
     * A response can arrive after the fragment has left its activity, and the toast and getString
     * both need a context. With nothing to show, the full error view replaces the empty view;
     * otherwise a toast appears and the existing rows stay.
     */
    private void handleNetworkException() {
    	if (getActivity() == null) {
    		return;
    	}
    	if (adapter.getCount() == 0) {
			mNetworkExceptionView.setVisible();
			emptyView.setVisibility(View.GONE);
		} else {
			ToastUtils.showShort(getActivity(), getString(R.string.tip_network_error));
		}
    }
    
    // 未登录
    private void showLoginLayout() {
    	goLoginLayout.setVisibility(View.VISIBLE);
    	// INVISIBLE rather than GONE keeps the list's space in the layout while the prompt shows.
    	myWantKnowListView.setVisibility(View.INVISIBLE);
    }
    
    // 已登录
    private void showWantKnowList() {
		goLoginLayout.setVisibility(View.GONE);
		myWantKnowListView.setVisibility(View.VISIBLE);
    	getMyWantKnowList();
    }
    
    private void getMyWantKnowList() {
    	// Without a salt, only the salt is requested here; its success handler calls this method
    	// again, so the list request waits until a salt is stored.
    	if (TextUtils.isEmpty(Utils.getPublicSalt(getActivity()))) {
			HttpRequestHelper.getInstance().getPublicSalt(new GetPublicSaltAsync());
		} else {
			final String user = StorageUtils.getStringShareValue(getActivity(), "login_name");
			final String token = StorageUtils.getStringShareValue(getActivity(), "login_token");
			HttpRequestHelper.getInstance().getMyWantKnowList(new GetIWantKnowListResponse(), linkId, user, token, getActivity());
		}
    }
    
    @Override
	public void onEventMainThread(Exit exit) {
	}
	
    @Override
	public void onEventMainThread(FontSize font) {
	}
	
    @Override
	public void onEventMainThread(ReadMode mode) {
	}
    
    /**
     * Unlike initUI, this skips the database cache and goes straight to the network fetch.
     */
    public void onEventMainThread(LoginObject loginObject) {
    	showWantKnowList();
    }
    
    /**
     * The new entry is saved to the database and placed at the top of the visible list.
     */
    public void onEventMainThread(MyIWantKonw myiwant) {
    	IWantKnowManager.getInstance(getActivity()).addIWantKnow(myiwant.getIwant());
    	adapter.addHead(myiwant.getIwant());
    }
    
    /**
     * Only the adapter is cleared here before the login prompt is shown.
     */
    public void onEventMainThread(UserExit userexit) {
    	adapter.clear();
    	adapter.notifyDataSetChanged();
    	showLoginLayout();
    }
    
    /**
     * EventBus delivers this on a background thread, keeping the per-entry database writes off the
     * main thread.
     */
    public void onEventBackgroundThread(IWantKnowList iwants) {
    	List<IWantKnowDomain> list = iwants.getList();
    	if (list == null || list.size() == 0) {
    		return;
    	}
    	for (IWantKnowDomain iwant : list) {
    		IWantKnowManager.getInstance(getActivity()).addIWantKnow(iwant);
    	}
    }
    
    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
    	getMyWantKnowList();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	EventBus.getDefault().unregister(this);
    }
    
	@Override
	public void onLastItemVisible() {
		
	}
	
	/**
	 * A retry from the error view restores the footer before requesting again, so the footer shows
	 * while the request is in flight.
	 */
	@Override
	public void onClickNetwork() {
		mNetworkExceptionView.setGone();
		myWantKnowListView.getRefreshableView().removeFooterView(footview);
		myWantKnowListView.getRefreshableView().addFooterView(footview);
		getMyWantKnowList();
	}
	
	/**
	 * Both callbacks stop the pull-to-refresh animation and drop the footer before anything else.
	 */
	class GetIWantKnowListResponse extends AsyncHttpResponseHandler {

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			LogUtils.logi("GetIWantKnowListResponse", "onFailure");
			myWantKnowListView.onRefreshComplete();
    		myWantKnowListView.getRefreshableView().removeFooterView(footview);
    		handleNetworkException();
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			final String response = new String(responseBody);
			LogUtils.logi("GetIWantKnowListResponse", "onSuccess");
			myWantKnowListView.onRefreshComplete();
    		myWantKnowListView.getRefreshableView().removeFooterView(footview);
			// The server returns this fixed string instead of JSON when the stored salt no longer
			// works; a fresh salt is requested, and its handler refetches the list.
			if (response.equals("www.daily-news.example")) { // 公共盐误删
				HttpRequestHelper.getInstance().getPublicSalt(new GetPublicSaltAsync());
			} else {
				try {
					// The body must be an object holding a "comments" array; a missing key or
					// malformed text throws JSONException and is handled like a network failure.
					JSONArray jsonArray = new JSONObject(response).getJSONArray("comments");
					List<IWantKnowDomain> list = new ArrayList<IWantKnowDomain>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json = jsonArray.getJSONObject(i);
						IWantKnowDomain comment = buildWantKnowByJsonObject(json);
						list.add(comment);
					}
					// An empty server result keeps whatever the adapter already holds; the empty
					// view appears only when the adapter is empty as well.
					if (list == null || list.size() == 0) {
						if (adapter.getCount() == 0) {
							emptyView.setVisibility(View.VISIBLE);
						}
    					return;
    				}
    				// The server list replaces the whole adapter, including rows loaded earlier
    				// from the database.
    				adapter.clear();
    				adapter.addListHead(list);
    				// 入库
    				IWantKnowList iwantList = new IWantKnowList();
    				iwantList.setList(list);
    				// This fragment's onEventBackgroundThread receives the post and stores the
    				// entries.
    				EventBus.getDefault().post(iwantList);
    				
				} catch (JSONException e) {
					e.printStackTrace();
					handleNetworkException();
				}
			}
		}
		
	}
	
    class GetPublicSaltAsync extends AsyncHttpResponseHandler {

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			myWantKnowListView.onRefreshComplete();
			myWantKnowListView.getRefreshableView().removeFooterView(footview);
			handleNetworkException();
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// The bytes are decoded with the platform default charset.
			final String response = new String(responseBody);
			try {
				String salt = new JSONObject(response).optString("salt");
				// An empty or short salt ends like a failed request, leaving the stored salt
				// unchanged and the list not reloaded.
				if (TextUtils.isEmpty(salt) || salt.length() < 21) {
					onFailure(statusCode, headers, responseBody, null);
					return;
				}
				// Needs at least 21 characters for substring(5, 21), which the check above ensures.
				ZhidaoApplication.publicSalt = MD5Utils.getStringMD5(salt.substring(5, 21));
				StorageUtils.setShareValue(getActivity(), "public_salt", ZhidaoApplication.publicSalt);
				getMyWantKnowList();
			} catch (Exception e) {
				e.printStackTrace();
				onFailure(statusCode, headers, responseBody, null);
			}
		}
		
	}
	
   private boolean findInList(final String id) {
		boolean flag = false;
		List<IWantKnowDomain> list = adapter.getList();
		for (int i = 0; i < list.size(); i++) {
			if (id.equals(list.get(i).getIwantId())) {
				flag = true;
				break;
			}
		}
		return flag;
   }
	
   /**
    * Builds one entry from a JSON object. optString yields an empty string for missing keys, and
    * the user id comes from local storage rather than from the JSON.
    */
   private IWantKnowDomain buildWantKnowByJsonObject(JSONObject json) {
	    IWantKnowDomain iwant = new IWantKnowDomain();
		iwant.setIwantContent(json.optString("comment_content"));
		iwant.setIwantIcon(json.optString("simple_avatar_id"));
		iwant.setIwantId(json.optString("id"));
		iwant.setIwantTime(json.optString("comment_alltime"));
		iwant.setIwantUser(json.optString("user_name"));
		iwant.setIwantUserId(StorageUtils.getStringShareValue(getActivity(), "id"));
		iwant.setToped(false);
		String dingCount = json.optString("ding_count");
		// The text is parsed only when Utils.isNumeric accepts it; any other value leaves the
		// praise count at 0.
		if (Utils.isNumeric(dingCount)) {
			iwant.setIwantPraiseNum(Integer.parseInt(dingCount));
		} else {
			iwant.setIwantPraiseNum(0);
		}
		return iwant;
   }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			// The request code 0 is never checked; onActivityResult acts on the result code alone.
			Intent intent = new Intent(getActivity(), LoginSeclectActivity.class);
			startActivityForResult(intent, 0);
			break;
		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
        case Activity.RESULT_OK:
        	loginStatus = StorageUtils.getStringShareValue(getActivity(), "login_status");
        	// The view is chosen from the stored login flag, not from the returned Intent, so a
        	// RESULT_OK without a completed login still shows the prompt.
        	if (loginStatus.equals("true")) {
        		showWantKnowList();
        	} else {
        		showLoginLayout();
        	}
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
