/*
 * Lets a signed-in user post a short question and passes the server's copy of it to the rest of
 * the app. sendIWantKnow checks the text, then sends it with the stored login name, token and
 * link_id while a progress dialog is shown. PostIWantKnowResponse closes the dialog and either
 * shows the server's message or hands the reply to handleResponse. handleResponse turns the first
 * entry of "comments" into an IWantKnowDomain, posts it on EventBus as MyIWantKonw, sets RESULT_OK
 * and finishes. The activity stays registered on EventBus from onCreate to onDestroy, so an Exit
 * event closes it.
 */
package com.cynerel.daily.know;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cynerel.daily.know.domain.IWantKnowDomain;
import com.cynerel.daily.know.event.Exit;
import com.cynerel.daily.know.event.FontSize;
import com.cynerel.daily.know.event.MyIWantKonw;
import com.cynerel.daily.know.event.ReadMode;
import com.cynerel.daily.know.globle.ZhidaoApplication;
import com.cynerel.daily.know.itface.GlobalInterface;
import com.cynerel.daily.know.utils.HttpRequestHelper;
import com.cynerel.daily.know.utils.StorageUtils;
import com.cynerel.daily.know.utils.ToastUtils;
import com.cynerel.daily.know.view.CustomProgressDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AddIWantKnowActivity extends Activity implements View.OnClickListener,GlobalInterface{
    private static final String TAG = "AddIWantKnowActivity";
    private ImageButton cancleImgBtn,sendImgBtn;
    private EditText wantkownEditText;
    private CustomProgressDialog progressDialog;
    /**
     * Replaced in onCreate by the stored "iwantnow_link_id" value, so this starting value is only
     * seen before onCreate runs.
     */
    public String link_id = "202316";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_iwantknow);
        link_id = StorageUtils.getIwantknowValue(this,"iwantnow_link_id");
        // Paired with the unregister in onDestroy; any Exit event that arrives in between closes
        // this screen.
        EventBus.getDefault().register(this);
        initUI();
        setFontInGloble();
    }
    private void initUI(){
        cancleImgBtn = (ImageButton) findViewById(R.id.imgBtn_cancle);
        sendImgBtn = (ImageButton) findViewById(R.id.imgBtn_send);
        cancleImgBtn.setOnClickListener(this);
        sendImgBtn.setOnClickListener(this);
        wantkownEditText = (EditText) findViewById(R.id.et_iwantknow);
        wantkownEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done on the keyboard submits the same way as the send button; returning
                // false leaves the keyboard's default handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendIWantKnow();
                };
                return false;
            }
            
        });
        progressDialog = new CustomProgressDialog(this);
    }
    private void setFontInGloble(){
        wantkownEditText.getPaint().setTypeface(ZhidaoApplication.typeface);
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
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBtn_cancle:
                // Cancelling reports RESULT_CANCELED to the caller, unlike the RESULT_OK set after
                // a successful post.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.imgBtn_send:
                sendIWantKnow();
                break;
        }

    }
    
    private void sendIWantKnow(){
        String comment = wantkownEditText.getText().toString();
        // The checks run in order: empty text first, then fewer than 5 characters. Each failure
        // only shows a toast and sends nothing.
        if(TextUtils.isEmpty(comment)){
            ToastUtils.showShort(getApplicationContext(),getString(R.string.tip_please_input_content));
        }else if(comment.length() < 5){
            ToastUtils.showShort(getApplicationContext(), getResources().getString(R.string.tip_input_five_word));
        }else{
            RequestParams params = new RequestParams();
            params.put("user", StorageUtils.getStringShareValue(getApplicationContext(), "login_name"));
            params.put("token", StorageUtils.getStringShareValue(getApplicationContext(), "login_token"));
            params.put("link_id", link_id);
            params.put("comment_content", comment.trim());
            // Shown before the request; each callback of PostIWantKnowResponse closes it, on
            // failure and on success alike.
            progressDialog.show();
            HttpRequestHelper.getInstance().postIwantKnow(new PostIWantKnowResponse(), params);
        }
    }
    private class PostIWantKnowResponse extends AsyncHttpResponseHandler {
        @Override
        public void onFailure(int statusCode, Header[] headers,
                byte[] responseBody, Throwable error) {
            dismissDialog();
            ToastUtils.showShort(AddIWantKnowActivity.this, getString(R.string.tip_network_error));
        }
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // The dialog is closed before parsing, so a reply that cannot be parsed still leaves
            // the screen usable, with an error toast.
            String value = new String(responseBody);
            dismissDialog();
            try {
                JSONObject object = new JSONObject(value);
                // a "status" field signals an error reply
                if(object.has("status")){
                    ToastUtils.showShort(AddIWantKnowActivity.this,object.optString("message"));
                }else{
                    handleResponse(object);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtils.showShort(AddIWantKnowActivity.this, getString(R.string.tip_network_error));
            }
        }
    }
    private void handleResponse(JSONObject response){
        IWantKnowDomain iwant =  buildJsonObject(response);
        // The event carries whatever buildJsonObject returned, including null when the reply has
        // no readable first comment.
        MyIWantKonw iwantNow = new MyIWantKonw();
        iwantNow.setIwant(iwant);
        EventBus.getDefault().post(iwantNow);
        setResult(RESULT_OK);
        finish();
    }
    private IWantKnowDomain buildJsonObject(JSONObject jsonObject){
        IWantKnowDomain iwantKnow = null;
        try {
            // Only the first element of "comments" is read. A missing or empty array throws
            // JSONException, and the method then returns null.
            JSONObject iwantObject = jsonObject.getJSONArray("comments").getJSONObject(0);
            iwantKnow = new IWantKnowDomain();
            iwantKnow.setIwantId(iwantObject.optString("id"));
            iwantKnow.setIwantContent(iwantObject.optString("comment_content"));
            iwantKnow.setIwantIcon(iwantObject.optString("simple_avatar_id"));
            // A newly posted item starts with zero praises. Its user id comes from local storage
            // under "id", not from the reply.
            iwantKnow.setIwantPraiseNum(0);
            iwantKnow.setIwantTime(iwantObject.optString("comment_alltime"));
            iwantKnow.setIwantUser(iwantObject.optString("user_name"));
            iwantKnow.setIwantUserId(StorageUtils.getStringShareValue(this, "id"));
        } catch (JSONException e) {
            e.printStackTrace();
            iwantKnow = null;
        }
        return iwantKnow;
    }
    private void dismissDialog(){
        progressDialog.dismiss();
    }
    @Override
    public void onEventMainThread(Exit exit) {
        finish(); 
    }

    @Override
    public void onEventMainThread(FontSize font) {
        
    }

    @Override
    public void onEventMainThread(ReadMode mode) {
        
    }

}
