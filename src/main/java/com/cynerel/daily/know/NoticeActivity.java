package com.cynerel.daily.know;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.cynerel.daily.know.db.adapter.MessageListAdapter;
import com.cynerel.daily.know.db.helper.MessageManager;
import com.cynerel.daily.know.domain.MessageDomain;
import com.cynerel.daily.know.event.Exit;
import com.cynerel.daily.know.event.FontSize;
import com.cynerel.daily.know.event.MessageList;
import com.cynerel.daily.know.event.ReadMessageList;
import com.cynerel.daily.know.event.ReadMode;
import com.cynerel.daily.know.globle.ZhidaoApplication;
import com.cynerel.daily.know.itface.GlobalInterface;
import com.cynerel.daily.know.utils.HttpRequestHelper;
import com.cynerel.daily.know.utils.LogUtils;
import com.cynerel.daily.know.utils.MD5Utils;
import com.cynerel.daily.know.utils.StorageUtils;
import com.cynerel.daily.know.utils.ToastUtils;
import com.cynerel.daily.know.utils.Utils;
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
 * Lists a user's notification messages. It merges local unread rows with server results and
 * records read state both locally and on the server.
 */
public class NoticeActivity extends Activity implements GlobalInterface, View.OnClickListener,
		PullToRefreshBase.OnRefreshListener<ListView>, PullToRefreshBase.OnLastItemVisibleListener
{
	private static final String TAG = "NoticeActivity";
	private Button backBtn, ignoreBtn;
	private TextView topBarText, saveText;
	private PullToRefreshListView messageListView;
	private MessageListAdapter adapter;
	private View footview, emptyView;
	private ImageView loadingFootImg;
	private AnimationDrawable animationDrawable;
	private String loginStatus;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_notice);
		// Registration here is matched by unregister in onDestroy. Without it, the Exit event
		// could not close this screen and the database events would not be handled.
		EventBus.getDefault().register(this);
		initUI();
		setFontInGloble();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}
	
	private void initUI()
	{
		backBtn = (Button) this.findViewById(R.id.btn_back);
		backBtn.setOnClickListener(this);
		
		ignoreBtn = (Button) this.findViewById(R.id.btn_ignore);
		ignoreBtn.setOnClickListener(this);
		
		topBarText = (TextView) this.findViewById(R.id.tv_top_bar);
		topBarText.setText(this.getResources().getString(R.string.unread));
		
		saveText = (TextView) this.findViewById(R.id.tv_save);
		saveText.setVisibility(View.INVISIBLE);
		
		messageListView = (PullToRefreshListView) this.findViewById(R.id.lv_message);
		
		adapter = new MessageListAdapter(this);
		footview = LayoutInflater.from(this).inflate(R.layout.list_footview, null);
		loadingFootImg = (ImageView) footview.findViewById(R.id.pull_to_refresh_image);
		loadingFootImg.setImageResource(R.drawable.refresh_anim);
		animationDrawable = (AnimationDrawable) loadingFootImg.getDrawable();
		messageListView.getRefreshableView().addFooterView(footview);
		messageListView.setAdapter(adapter);
		
		emptyView = LayoutInflater.from(this).inflate(R.layout.exception_no_message_layout, null);
		messageListView.setEmptyView(emptyView);
		messageListView.setOnRefreshListener(this);
		messageListView.setOnLastItemVisibleListener(this);
		
		loginStatus = StorageUtils.getStringShareValue(NoticeActivity.this, "login_status");
		// Messages are loaded only for a logged-in user. Without a stored salt, the salt is
		// fetched first and the server list follows from its callback; otherwise unread local rows
		// (status 0) are shown at once and then refreshed from the server.
		if (loginStatus.equals("true"))
		{
			if (TextUtils.isEmpty(Utils.getPublicSalt(NoticeActivity.this)))
			{
				HttpRequestHelper.getInstance().getPublicSalt(new GetPublicSaltAsync());
			}
			else
			{
				String user = StorageUtils.getStringShareValue(NoticeActivity.this, "login_email");
				List<MessageDomain> list = MessageManager.getInstance(NoticeActivity.this)
						.getMessageByReadStatuAndUser(0, user);
				if (list != null && list.size() > 0)
				{
					adapter.addListFoot(list);
				}
				getMessageFromSever();
			}
		}
		
		messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Position 0 belongs to the pull-to-refresh header, so list rows start at position
				// 1; the adapter index is one less. The loading footer comes after the last row.
				if (position > adapter.getList().size()) return;
				MessageDomain message = adapter.getList().get(position - 1);
				if (message != null)
				{
					// 跳转
					Intent i = null;
					String type = message.getType();
					String messageId = message.getId();
					String objectId = message.getObjectId();
					if (type.equals("5"))
					{// 不跳转
					
					}
					else if (type.equals("2"))
					{
						i = new Intent(NoticeActivity.this, MainActivity.class);
						i.putExtra("type", 2);
					}
					else if (type.equals("3"))
					{
						i = new Intent(NoticeActivity.this, MainActivity.class);
						i.putExtra("type", 3);
					}
					else if (type.equals("4"))
					{// 文章详情
						i = new Intent(NoticeActivity.this, ArticleDetailActivity.class);
						i.putExtra("articleId", objectId);
						i.putExtra("isPush", true);
						// The article may be opened as if from a push, so it starts in a new task
						// and clears any activities above an existing instance.
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					
					// Only types 2, 3 and 4 open a screen. Type 5 and unknown types stay unread
					// locally and are not reported to the server.
					if (i != null)
					{
						NoticeActivity.this.startActivity(i);
						MessageManager.getInstance(NoticeActivity.this).updateMessageReadStatuById(messageId);
						HttpRequestHelper.getInstance().sendReadMessage(messageId, NoticeActivity.this,
								new SendReadMessageResponse());
					}
				}
			}
		});
	}
	
	private void setFontInGloble()
	{
		topBarText.getPaint().setTypeface(ZhidaoApplication.typeface);
		saveText.getPaint().setTypeface(ZhidaoApplication.typeface);
		backBtn.getPaint().setTypeface(ZhidaoApplication.typeface);
		ignoreBtn.getPaint().setTypeface(ZhidaoApplication.typeface);
	}
	
	private void getMessageFromSever()
	{
		String user = StorageUtils.getStringShareValue(NoticeActivity.this, "login_email");
		String token = StorageUtils.getStringShareValue(NoticeActivity.this, "login_token");
		HttpRequestHelper.getInstance().getMessageList(user, token, this, new GetMessageResponse());
	}
	
	/**
	 * Linear search by message id over the rows currently in the adapter.
	 */
	private boolean findInList(String id)
	{
		List<MessageDomain> list = adapter.getList();
		for (int i = 0; i < list.size(); i++)
		{
			if (id.equals(list.get(i).getId()))
			{
				return true;
			}
		}
		return false;
	}
	
	private void handMessgeResponse(String response)
	{
		// This exact response body is treated as an error reply rather than a JSON array, so the
		// public salt is fetched again, and a successful salt reply then requests the message list
		// once more.
		if (response.equals("www.daily-news.example"))
		{
			// 错的结果返回
			HttpRequestHelper.getInstance().getPublicSalt(new GetPublicSaltAsync());
		}
		else
		{
			try
			{
				JSONArray jsonArray = new JSONArray(response);
				List<MessageDomain> list = new ArrayList<MessageDomain>();
				for (int i = 0; i < jsonArray.length(); i++)
				{
					JSONObject json = jsonArray.getJSONObject(i);
					// Messages whose id is already in the adapter are skipped, so repeated
					// refreshes do not add duplicate rows. The check compares against adapter rows
					// only, not the database.
					if (!findInList(json.optString("id")))
					{
						MessageDomain message = buildMessageByJsonObject(json);
						list.add(message);
					}
				}
				
				if (list != null && list.size() > 0)
				{
					// New messages go to the top of the list. The same list is then posted on the
					// EventBus so onEventBackgroundThread can write it to the database off the
					// main thread.
					adapter.addListHead(list);
					// 存数据库
					MessageList messages = new MessageList();
					messages.setList(list);
					EventBus.getDefault().post(messages);
				}
				else
				{
					ToastUtils.showShort(getApplicationContext(), R.string.tip_no_new_message);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Every message built from the server starts as unread (status 0) and is tagged with the
	 * current login email so per-user queries find it.
	 */
	private MessageDomain buildMessageByJsonObject(JSONObject json)
	{
		String user = StorageUtils.getStringShareValue(NoticeActivity.this, "login_email");
		MessageDomain message = new MessageDomain();
		message.setId(json.optString("id"));
		message.setContent(json.optString("subject"));
		message.setStatu(0);
		message.setTime(json.optString("create_time"));
		message.setType(json.optString("message_type"));
		message.setObjectId(json.optString("object_id"));
		message.setUser(user);
		return message;
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_back:
			this.finish();
			break;
		case R.id.btn_ignore:
			MobclickAgent.onEvent(this, "APP_Click_ClearNotification");
			//将所有消息都标记为已读
			adapter.clear();
			showOrHideCancleBtn();
			String user = StorageUtils.getStringShareValue(NoticeActivity.this, "login_email");
			List<MessageDomain> list = MessageManager.getInstance(NoticeActivity.this).getMessageByReadStatuAndUser(0, user);
			ReadMessageList messages = new ReadMessageList();
			messages.setList(list);
			EventBus.getDefault().post(messages);
			HttpRequestHelper.getInstance()
					.sendReadMessage("", this, new SendReadMessageResponse());
			break;
		}
	}
	
	private void handleNetworkException()
	{
		// No toast is shown once the activity is finishing, because the network callback can
		// arrive after the user has left.
		if (!this.isFinishing()) ToastUtils.showShort(this, this.getString(R.string.tip_network_error));
	}
	
	private void showOrHideCancleBtn()
	{
		if (adapter.getCount() == 0)
		{
			ignoreBtn.setVisibility(View.GONE);
		}
		else
		{
			ignoreBtn.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView)
	{
		// A pull to refresh only starts the animation and requests the server list. The list
		// view's refresh state is reset in GetMessageResponse.
		animationDrawable.start();
		getMessageFromSever();
	}
	@Override
	public void onLastItemVisible()
	{
	}
	
	class GetMessageResponse extends AsyncHttpResponseHandler
	{
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
		{
			// The footer spinner is removed after the first response, success or failure, so it
			// shows only during the initial load.
			messageListView.onRefreshComplete();
			messageListView.getRefreshableView().removeFooterView(footview);
			String response = new String(responseBody);
			handMessgeResponse(response);
			// The ignore button is hidden whenever the adapter is empty after a load.
			showOrHideCancleBtn();
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
		{
			messageListView.onRefreshComplete();
			messageListView.getRefreshableView().removeFooterView(footview);
			loadingFootImg.clearAnimation();
			handleNetworkException();
			showOrHideCancleBtn();
		}
	}
	
	class GetPublicSaltAsync extends AsyncHttpResponseHandler
	{
		private static final String TAG = "GetPublicSaltAsync";
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
		{
			String response = new String(responseBody);
			LogUtils.logi(TAG, "onSuccess == " + response);
			try
			{
				JSONObject json = new JSONObject(response);
				String salt = json.optString("salt");
				if (!TextUtils.isEmpty(salt) && salt.length() >= 21)
				{
					// Only a slice of the server salt is hashed and kept. The in-memory copy and
					// the stored "public_salt" value are written together so later checks through
					// Utils.getPublicSalt see it.
					ZhidaoApplication.publicSalt = MD5Utils.getStringMD5(salt.substring(5, 21));
					StorageUtils.setShareValue(getApplicationContext(), "public_salt",
							ZhidaoApplication.publicSalt);
					// The message list is requested only after a usable salt has been stored. If
					// the salt is empty or short, it ends as a failed salt request.
					getMessageFromSever();
				}
				else
				{
					onFailure(statusCode, headers, responseBody, null);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				onFailure(statusCode, headers, responseBody, null);
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
		{
			messageListView.onRefreshComplete();
			messageListView.getRefreshableView().removeFooterView(footview);
			loadingFootImg.clearAnimation();
			handleNetworkException();
			showOrHideCancleBtn();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	
	@Override
	public void onEventMainThread(Exit exit)
	{
		finish();
	}
	
	@Override
	public void onEventMainThread(ReadMode readMode)
	{
		
	}
	
	@Override
	public void onEventMainThread(FontSize size)
	{
		
	}
	
	/**
	 * This runs on an EventBus background thread, so database inserts do not block the UI. A null
	 * or empty list writes nothing.
	 */
	public void onEventBackgroundThread(MessageList messages)
	{
		List<MessageDomain> list = messages.getList();
		if (list != null && list.size() != 0)
		{
			for (MessageDomain message : list)
			{
				MessageManager.getInstance(this).addMessage(message);
			}
		}
	}
	
	/**
	 * This marks each posted message read in the database on a background thread.
	 */
	public void onEventBackgroundThread(ReadMessageList readmessageList)
	{
		if (readmessageList != null)
		{
			List<MessageDomain> readMessageList = readmessageList.getList();
			for (MessageDomain message : readMessageList)
			{
				MessageManager.getInstance(this).updateMessageReadStatuById(message.getId());
			}
		}
	}
	
	/**
	 * The result of the read report is ignored; the local read state has already been updated
	 * either way.
	 */
	class SendReadMessageResponse extends AsyncHttpResponseHandler
	{
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
		{
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
		{
		}
	}
}
