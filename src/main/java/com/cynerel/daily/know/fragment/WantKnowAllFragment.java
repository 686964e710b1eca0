/*
 * Shows a pull-to-refresh list of want-to-know entries for one link ID. Rows from the local store
 * appear first, and then the server list is loaded. Every page request goes through
 * getIWantKnowList, which fetches a public salt first when none is stored; GetPublicSaltAsync then
 * re-issues the same page, and GetIWantKnowListResponse parses the rows for handleWantKnowData.
 * That method replaces or extends the adapter and posts the rows on EventBus, so
 * onEventBackgroundThread saves them. The flags isLoading, isRefresh and loadDoneData are shared
 * by the scroll listener, onRefresh and the response handlers to gate paging and pulls.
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
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.cynerel.daily.know.LoginSeclectActivity;
import com.cynerel.daily.know.R;
import com.cynerel.daily.know.db.adapter.WantKnowListAdapter;
import com.cynerel.daily.know.db.helper.IWantKnowManager;
import com.cynerel.daily.know.domain.IWantKnowDomain;
import com.cynerel.daily.know.event.Exit;
import com.cynerel.daily.know.event.FontSize;
import com.cynerel.daily.know.event.IWantKnowList;
import com.cynerel.daily.know.event.MyIWantKonw;
import com.cynerel.daily.know.event.ReadMode;
import com.cynerel.daily.know.event.UserExit;
import com.cynerel.daily.know.event.WantKnowAllToTop;
import com.cynerel.daily.know.event.WantKnowTopToAll;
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

public class WantKnowAllFragment extends Fragment implements NetworkExceptionView.OnClickNetworkListener, GlobalInterface,PullToRefreshBase.OnRefreshListener<ListView> {
	private static final String TAG = "WantKnowAllFragment";
	
	private PullToRefreshListView allListView;
	private WantKnowListAdapter adapter;
	private NetworkExceptionView mNetworkExceptionView;
	private View footView;
    private ImageView mFootImg;
    private AnimationDrawable animationDrawable;
    /**
     * Set by the scroll listener and onRefresh before they send a request. The list handlers and
     * the salt failure handler clear it; while it is true, new pulls and scroll pages are ignored.
     */
    private boolean isLoading;//是否正在处于读取中  
    /**
     * Set by onRefresh and not cleared here, so an empty first page shows the no-new-data toast
     * only once a pull has happened.
     */
    private boolean isRefresh;
    /**
     * Set when an appended page comes back empty, and cleared when a first page with rows arrives.
     * While it is set, reaching the bottom shows a toast instead of sending a request.
     */
    private boolean loadDoneData;//没有更多数据  
    private ImageButton addCommentImgBtn;
    /**
     * Read again on each resume from the stored login_status; the praise click compares it with
     * "true".
     */
    private String status;
    /**
     * The default is replaced in onCreate by the stored value, which each list request sends.
     */
    public String link_id="202316";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		link_id = StorageUtils.getIwantknowValue(getActivity(), "iwantnow_link_id");//获取IwantKnow的ID号
	    // Registration lets the onEventMainThread and onEventBackgroundThread methods receive
	    // posts; onDestroy undoes it.
	    EventBus.getDefault().register(this);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_wantknow_all, container, false);
        initUI(view);
        setFontInGloble();
		return view;
	}
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
        // Reading this on every resume means a login finished in LoginSeclectActivity takes effect
        // when the user returns.
        status = StorageUtils.getStringShareValue(getActivity(), "login_status");
    }
    //赞的点击事件
	private void clickPraise(int i){
        // The praise response handler keeps the praised row and finds it again when the response
        // arrives, so another click or a refresh meanwhile does not move the change to another row.
        String iwantId=adapter.getList().get(i).getIwantId();
        boolean praised = adapter.getPraiseStatu(i);
        // An already praised row sends 0 and any other row sends 1. The handler keeps the same
        // value as inc and passes it to changePraiseNum and to the WantKnowAllToTop event.
        int operation;
        if (praised) {
            operation = 0;
        } else {
            operation = 1;
        }
  	    HttpRequestHelper.getInstance().postIWantKnowPrise(getActivity(),iwantId, operation, new GetIWantKnowPriseResponse(operation, adapter.getList().get(i)));
	}
	private void initUI(View view) {
		mNetworkExceptionView = (NetworkExceptionView)view.findViewById(R.id.network_exception);
		mNetworkExceptionView.setOnClickNetworkListener(this);
		addCommentImgBtn = (ImageButton)getActivity().findViewById(R.id.imgBtn_add_comment);
		allListView = (PullToRefreshListView)view.findViewById(R.id.lv_wantknow_all);
		adapter=new WantKnowListAdapter(getActivity());
		
		// The footer holds the loading animation. It is added before setAdapter, which older
		// ListView versions require for footers.
		footView=LayoutInflater.from(getActivity()).inflate(R.layout.list_footview, null);
        mFootImg = (ImageView) footView.findViewById(R.id.pull_to_refresh_image);
        mFootImg.setImageResource(R.drawable.refresh_anim);
        animationDrawable = (AnimationDrawable) mFootImg.getDrawable();
        allListView.getRefreshableView().addFooterView(footView);
		allListView.setAdapter(adapter);
		allListView.setOnRefreshListener(this);
		
		adapter.setZanOnClickListener(new WantKnowListAdapter.ZanOnClickListener() {
			
			@Override
			public void zanOnClick(int i) {

				// A user who is not logged in gets the login screen instead of a praise request.
				if(status.equals("true")){
					clickPraise(i);
				}else{
					Intent intentlogin=new Intent(getActivity(),LoginSeclectActivity.class);
					startActivityForResult(intentlogin, 0);
				}
			}
		});
		
		allListView.setOnScrollListener(new AbsListView.OnScrollListener() {
		            @Override
		            public void onScrollStateChanged(AbsListView view, int scrollState) {
		        		switch (scrollState) {
						// The add button shows only while the list is still and is hidden during
						// touch scrolling and flings.
						case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
							addCommentImgBtn.setVisibility(View.VISIBLE);
							// The check runs only when scrolling stops with the last position
							// visible. That count includes the footer and any header.
							if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
								if (!loadDoneData) {
									 if(!isLoading){      
										 isLoading=true;
										 // Removing before adding keeps a single footer, and puts
										 // it back if a failure or an empty page removed it.
										 allListView.getRefreshableView().removeFooterView(footView);
									     allListView.getRefreshableView().addFooterView(footView);
									     animationDrawable.start();
									     // start is the number of loaded rows, and MaxIndex is the
									     // last row's ID, which the server pages from. With 20 rows
									     // the values are start 20 and the ID of row 19.
									     int cnt= adapter.getCount() - 1;
									     // With an empty adapter no page request is sent, so the
									     // flag and the footer are cleared at once.
									     if(cnt>=0){
										    getIWantKnowList(cnt + 1,((IWantKnowDomain) adapter.getItem(cnt)).getIwantId());
										 } else {
										    isLoading=false;
										    allListView.getRefreshableView().removeFooterView(footView);
										 }
									 }
								} else {
									// 提示用户没有更多的数据了
									ToastUtils.showShort(getActivity(), R.string.tip_mywantknow_no_more);
								}
							}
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
		

		// Cached rows are shown at once, so the list is not blank while the first server page
		// loads.
		List<IWantKnowDomain> iwantknows = IWantKnowManager.getInstance(getActivity()).getFirstPageIwantKnows();
		if(iwantknows!=null && iwantknows.size()!=0){
			adapter.addListFoot(iwantknows);
		}
		// Start 0 with an empty MaxIndex asks for the first page; its rows replace the cached
		// ones.
		getIWantKnowList(0,"");
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
        EventBus.getDefault().unregister(this);
	}
	
	/**
	 * 处理网络异常，ＵＩ上的变化
	 */
	private void handleNetworkException(){
	    // The fragment may already be detached when a response arrives, so nothing is shown then.
	    if (getActivity() != null) {
	        // With no rows, the full error view is shown; otherwise a toast keeps the loaded rows
	        // visible.
	        if(adapter.getCount() == 0){
	            mNetworkExceptionView.setVisible();
	        } else {
	            ToastUtils.showShort(getActivity(), "网络异常");
	        }
	    }
	}
	
    private void getIWantKnowList(int count,String MaxIndex) {
        // Without a stored salt, the salt is fetched first, and the handler carries count so it
        // can resume this page.
        if (TextUtils.isEmpty(Utils.getPublicSalt(getActivity()))) {
            HttpRequestHelper.getInstance().getPublicSalt(new GetPublicSaltAsync(count));
        } else {
            String email = StorageUtils.getStringShareValue(getActivity(),"login_email");
            String token = StorageUtils.getStringShareValue(getActivity(),"login_token");
            // count goes to the handler as start and to the request. The handler uses it to decide
            // between replacing and appending.
            HttpRequestHelper.getInstance().getWantKnowAllList(new GetIWantKnowListResponse(count),link_id,count,token,email,MaxIndex,getActivity());
        }
    }
	class GetIWantKnowListResponse extends AsyncHttpResponseHandler {

	    private int start;

	    public GetIWantKnowListResponse(int start) {
	        this.start = start;
	    }

		@Override
		public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
			// Loading state and the footer are cleared so the next scroll or pull can try again.
			isLoading=false;
	        allListView.onRefreshComplete();
	        allListView.getRefreshableView().removeFooterView(footView);
	        mFootImg.clearAnimation();
            handleNetworkException();
		}
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String response = new String(responseBody);
			LogUtils.loge("GetArticleListRespone", "onSuccess");
			isLoading=false;
	        // This ends the pull header animation whatever the body holds.
	        allListView.onRefreshComplete();
			
	        // 服务端返回此值时需重新获取公共盐值
	        if(response.equals("www.newsdaily.example")){  
	            // The same page is requested again after a fresh salt, using the start this
	            // handler was built with.
	            HttpRequestHelper.getInstance().getPublicSalt(new GetPublicSaltAsync(start));
	        }else{
	            try {
					JSONObject jObj=new JSONObject(response);
					// A body without a comments array throws JSONException and is treated like a
					// network error.
					JSONArray arrayObjs = jObj.getJSONArray("comments");
					List<IWantKnowDomain> list = new ArrayList<IWantKnowDomain>();
					for (int i = 0; i < arrayObjs.length(); i++) 
					{  
					     JSONObject json=arrayObjs.getJSONObject(i);  
					     IWantKnowDomain iWantKnowDomain=buildIWantKnowByJsonObject(json);
					     list.add(iWantKnowDomain);
					    
					}
					handleWantKnowData(list,start);
				} catch (JSONException e) {
					e.printStackTrace();
					handleNetworkException();
				}
				
	        	
	        }
		}
	
	}
	
	private void handleWantKnowData(List<IWantKnowDomain> list, int start) {
		
		// An empty or null list falls to the no-data branch below.
		if(list != null && list.size() != 0){
        	 // A first page clears the adapter and puts the rows at the head, which also resets
        	 // the end-of-data flag. A later page is appended at the foot.
        	 if(start == 0){
        		 loadDoneData = false;
        		 adapter.clear();
        		 adapter.addListHead(list);
        	 }else{
        		 adapter.addListFoot(list);
        	 }
        	 // Subscribers get the new rows. In this class, onEventBackgroundThread writes them to
        	 // the local store.
        	 IWantKnowList iWantKnowList = new IWantKnowList();
        	 iWantKnowList.setList(list);
        	 EventBus.getDefault().post(iWantKnowList);
         } else {//没有新数据
             // An empty first page leaves the rows already shown in place.
             if (start == 0) {
                 if(isRefresh){
                     ToastUtils.showShort(getActivity(), R.string.no_refresh_data);
                 }
             } else {
                 // An empty later page marks the end of the list and drops the footer.
                 loadDoneData = true;
                 ToastUtils.showShort(getActivity(), R.string.tip_mywantknow_no_more);
                 allListView.getRefreshableView().removeFooterView(footView);
             }
         }
	}

	private void setFontInGloble() {
	}
	
	public void onEventMainThread(Exit exit) {
	}
	/**
	 * Redraws the rows so the adapter can apply the new font size.
	 */
	public void onEventMainThread(FontSize fontSize) {
        adapter.notifyDataSetChanged();
    }
	public void onEventMainThread(ReadMode readMode) {
	}
	
	/**
	 * After logout, the praise marks are reset through the adapter.
	 */
	public void onEventMainThread(UserExit userExit) {
		adapter.resetPraiseStatu();
	}
	
	/**
	 * Shows the refresh header and loads the first page as a pull would; it does nothing while
	 * isLoading is set.
	 */
	public void onEventMainThread(MyIWantKonw event) {
		allListView.setRefreshing();
		onRefresh(allListView);
	}
	
	/**
	 * Applies the top list's praise change to this list. Every row with the same ID is flipped and
	 * its count changed by inc, because the loop does not stop at the first match.
	 */
	public void onEventMainThread(WantKnowTopToAll topToAll) {
		String topId=topToAll.getId();
		int inc=topToAll.getInc();
        List<IWantKnowDomain> allList = adapter.getList();
        for (int i = 0; i < allList.size(); i++) {
        	IWantKnowDomain iwantKnowDomain=allList.get(i);
        	if(topId.equals(iwantKnowDomain.getIwantId())){
        		adapter.changePraiseStatu(i, !adapter.getPraiseStatu(i));
        		adapter.changePraiseNum(i, inc);
        	}
        }
	}
	/**
	 * Runs off the main thread, so the database writes do not block the UI.
	 */
	public void onEventBackgroundThread(IWantKnowList iWantKnowList){
		List<IWantKnowDomain> list=iWantKnowList.getList();
		if (list != null && list.size() != 0) {
			for (IWantKnowDomain iWantKnowDomain : list) {
				IWantKnowManager.getInstance(getActivity()).addIWantKnow(iWantKnowDomain);
			}
		}
	}
    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // A pull is ignored while a page or refresh request is in flight. isLoading is cleared
        // by the list and salt response handlers.
        if (!isLoading) {
            isRefresh = true;
            isLoading = true;
            getIWantKnowList(0,"");
        }
    }
	@Override
	public void onClickNetwork() {
		// Hides the error view, puts the footer back, and reloads the first page without checking
		// isLoading.
		mNetworkExceptionView.setGone();
		allListView.getRefreshableView().removeFooterView(footView);
		allListView.getRefreshableView().addFooterView(footView);
		getIWantKnowList(0,"");
	}
	/**
	 * Finds the first row whose ID matches the JSON id and returns whether one was found. Count,
	 * praise state and avatar are written, and the list redrawn, only when at least one of them
	 * differs.
	 */
	private boolean findInListAndUpdate(JSONObject json) {
		boolean needFind = false;
		String iwantKnowId = json.optString("id");
		int praise=Integer.parseInt(json.optString("ding_count"));
		int praiseStatu=json.optInt("isDigg");
		// Any nonzero isDigg counts as praised, and a missing value reads as 0.
		boolean isdingStatu = (praiseStatu==0?false:true);
		String iconStr = json.optString("simple_avatar_id");
		List<IWantKnowDomain> list = adapter.getList();
		for (int i = 0; i < list.size(); i++) {
			IWantKnowDomain model = list.get(i);
			if (!iwantKnowId.equals(model.getIwantId())) {
				continue;
			}
			needFind = true;
			if (praise != model.getIwantPraiseNum() ||
                isdingStatu != model.isPraised() ||
                !iconStr.equals(model.getIwantIcon())) {
				adapter.getList().get(i).setIwantPraiseNum(praise);
				adapter.getList().get(i).setPraised(isdingStatu);
				adapter.getList().get(i).setIwantIcon(iconStr);
				adapter.notifyDataSetChanged();
			}
			break;
		}
		return needFind;
	}	
	
	class GetIWantKnowPriseResponse extends AsyncHttpResponseHandler {

        /**
         * Holds the operation sent with the request: 0 undoes a praise and 1 adds one.
         */
        private int inc;
        /**
         * Holds the row object that was clicked. On success it is looked up again, because its
         * position may have changed.
         */
        private IWantKnowDomain iwant;

        public GetIWantKnowPriseResponse(int operation, IWantKnowDomain iwant) {
            this.inc = operation;
            this.iwant = iwant;
        }

        @Override
		public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
            // The fragment may be detached by the time the response arrives.
            if (getActivity() != null) {
                ToastUtils.showShort(getActivity(), getString(R.string.tip_network_error));
            }
		}
	
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String response = new String(responseBody);
			try {
				JSONObject jsonObject=new JSONObject(response);
				String status = jsonObject.optString("status");
                int praiseStatus = jsonObject.optInt("code");
				if(status.equals("true")){
                    // The UI flips the praise state locally instead of reading it from the
                    // response. The change is then posted so the top list can do the same for this
                    // ID. A row no longer listed after a refresh is left as the refresh showed it.
                    int position = adapter.getList().indexOf(iwant);
                    if (position >= 0) {
                        adapter.changePraiseStatu(position, !adapter.getPraiseStatu(position));//取相反的状态
                        adapter.changePraiseNum(position, inc);
                    }
                    // The event is posted even when the row is gone, so the top list still gets
                    // the change for this ID.
                    WantKnowAllToTop wantKnowAllToTop = new WantKnowAllToTop();
                    wantKnowAllToTop.setId(iwant.getIwantId());
                    wantKnowAllToTop.setInc(inc);
                    EventBus.getDefault().post(wantKnowAllToTop);
                } else {
                    // 已经赞过
                    if (praiseStatus == 3002) {
                        ToastUtils.showShort(getActivity(), getString(R.string.tip_you_has_zan));
                    }
                }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	class GetPublicSaltAsync extends AsyncHttpResponseHandler{
	    private static final String TAG = "GetPublicSaltAsync";
	    private int start;
	    public GetPublicSaltAsync(int start) {
	        this.start = start;
        }
		@Override
		public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
			// Same cleanup as a list failure, because no list request will follow.
			isLoading=false;
	        allListView.onRefreshComplete();
	        allListView.getRefreshableView().removeFooterView(footView);
	        mFootImg.clearAnimation();
            handleNetworkException();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String response = new String(responseBody);
			LogUtils.logi(TAG, "onSuccess == " + response);
			try {
				JSONObject jObj=new JSONObject(response);
				String salt_code = jObj.optString("salt");
				// Only a salt of at least 21 characters is used. The substring covers indices 5
				// through 20, which is 16 characters; for a 30-character salt, that is its 6th to
				// 21st characters. The MD5 of that substring is kept both in the application field
				// and in shared storage.
				if(!TextUtils.isEmpty(salt_code) && salt_code.length() >= 21){
                    salt_code = salt_code.substring(5, 21);
					ZhidaoApplication.publicSalt = MD5Utils.getStringMD5(salt_code);
					StorageUtils.setShareValue(getActivity(), "public_salt", ZhidaoApplication.publicSalt);
					
                    // A first page needs no MaxIndex. A later page takes the ID of row start − 1:
                    // with start 20, that is the ID of row 19.
                    if (start == 0) {
                        getIWantKnowList(start,"");
                    } else {
                        // start is the number of loaded rows, so this uses the same last row ID as
                        // the original page request.
                        getIWantKnowList(start,((IWantKnowDomain) adapter.getItem(start - 1)).getIwantId());
                    }
				} else {
					// A missing or short salt goes through the failure path with a null error,
					// which clears the loading state.
					onFailure(statusCode, headers, responseBody, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
				onFailure(statusCode, headers, responseBody, null);
			}
		}
	    
	}	
	
    /**
     * Fields missing from the JSON become empty strings through optString. A non-numeric
     * ding_count gives a count of 0, and a missing or zero isDigg gives a row that is not praised.
     */
    public IWantKnowDomain buildIWantKnowByJsonObject(JSONObject json){
        IWantKnowDomain iWantKnowDomain = new IWantKnowDomain();
        iWantKnowDomain.setIwantContent(json.optString("comment_content"));
        iWantKnowDomain.setIwantIcon(json.optString("simple_avatar_id"));
        iWantKnowDomain.setIwantId(json.optString("id"));
        iWantKnowDomain.setIwantTime(json.optString("comment_alltime"));
        iWantKnowDomain.setIwantUser(json.optString("user_name"));
        
        String String_iwantPraiseNum = json.optString("ding_count");
        boolean numeric=Utils.isNumeric(String_iwantPraiseNum);
        if(numeric){
	      int iwantPraiseNum = Integer.parseInt(String_iwantPraiseNum);
	      iWantKnowDomain.setIwantPraiseNum(iwantPraiseNum);
        } else {
			  iWantKnowDomain.setIwantPraiseNum(0);
		}
		int praiseStatu = json.optInt("isDigg");
		if(praiseStatu==0){
			  iWantKnowDomain.setPraised(false);
		}else{
			  iWantKnowDomain.setPraised(true);
	    }
		return iWantKnowDomain;
		
    }
}
