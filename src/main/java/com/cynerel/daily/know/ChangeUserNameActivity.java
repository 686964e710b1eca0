/*
 * Lets the user change the account's nickname and sends it to the server together with the stored
 * avatar id. changeNickName checks the entry in a fixed order, then starts the request with
 * GetChangeNickNameResponse as its handler while a progress dialog is shown.
 * handleChangeUserNameResponse saves the nickname locally under "nick_name" only when the reply's
 * status is "true". EventBus registration spans onCreate to onDestroy, so an Exit event closes the
 * screen.
 */
package com.cynerel.daily.know;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.cynerel.daily.know.event.Exit;
import com.cynerel.daily.know.event.FontSize;
import com.cynerel.daily.know.event.ReadMode;
import com.cynerel.daily.know.globle.ZhidaoApplication;
import com.cynerel.daily.know.itface.GlobalInterface;
import com.cynerel.daily.know.utils.HttpRequestHelper;
import com.cynerel.daily.know.utils.StorageUtils;
import com.cynerel.daily.know.utils.ToastUtils;
import com.cynerel.daily.know.utils.Utils;
import com.cynerel.daily.know.view.CleanEditText;
import com.cynerel.daily.know.view.CustomProgressDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeUserNameActivity extends Activity implements GlobalInterface,View.OnClickListener{
    private static final String TAG = "null";
    private TextView topBarText;
    private Button backBtn;
    /**
     * Holds the submitted nickname until handleChangeUserNameResponse saves it on success.
     */
    private String nickName;
    private CustomProgressDialog progressDialog;
    private TextView saveText;
    private CleanEditText nameEditText;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_change_username);
        EventBus.getDefault().register(this);
        initUI();
        setFontInGloble();
    }
    private void initUI(){
        topBarText = ((TextView)findViewById(R.id.tv_top_bar));
        topBarText.setText(getResources().getString(R.string.change_username));
        backBtn = (Button) findViewById(R.id.btn_back);
        backBtn.setOnClickListener(this);
        saveText = (TextView) findViewById(R.id.tv_save);
        saveText.setOnClickListener(this);
        nameEditText = (CleanEditText) findViewById(R.id.et_changename);
        // The stored nickname is set as the hint rather than as text, so saving without typing
        // fails the empty check.
        nameEditText.setHint(StorageUtils.getStringShareValue(this,"nick_name"));
        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done on the keyboard saves the same way as the save label; returning
                // false keeps the keyboard's default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    changeNickName();
                };
                return false;
            }
        });
        progressDialog = new CustomProgressDialog(this);
    }
    private void setFontInGloble(){
        topBarText.getPaint().setTypeface(ZhidaoApplication.typeface);
        saveText.getPaint().setTypeface(ZhidaoApplication.typeface);
        nameEditText.getPaint().setTypeface(ZhidaoApplication.typeface);
        backBtn.getPaint().setTypeface(ZhidaoApplication.typeface);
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
    public void onClick(View v) {
        switch (v.getId()) {
        
            case R.id.btn_back:
                finish();
                break;
            
            case R.id.tv_save:
                changeNickName();
                break;
        }

    }
    private void changeNickName(){
        nickName = nameEditText.getText().toString();
        // The rules apply in order: not empty, no space character, at most 10 characters, and
        // Utils.hasCrossSciptRisk must report false. For example, "ab cd" fails the space rule
        // before its length is checked.
        if(TextUtils.isEmpty(nickName)){
            ToastUtils.showShort(this, getString(R.string.tip_nick_can_not_be_empty));
        }else if(nickName.contains(" ")){
            ToastUtils.showShort(this, getString(R.string.tip_nick_can_not_contain_empty));
        }else if(nickName.length() > 10){
            ToastUtils.showShort(this, getString(R.string.tip_nick_can_not_large_than_ten));
        }else if(Utils.hasCrossSciptRisk(nickName)){
            ToastUtils.showShort(this, getString(R.string.tip_nick_name_wrong));
        }else{
            // The stored "head_icon" value is passed through Utils.getSimpleAvatarId, so the
            // request carries the avatar id along with the new nickname.
            String avatarId = StorageUtils.getStringShareValue(this, "head_icon");
            progressDialog.show();
            HttpRequestHelper.getInstance().getStoreUser(this,nickName,Utils.getSimpleAvatarId(avatarId),new GetChangeNickNameResponse());
        }
    }
    private class GetChangeNickNameResponse extends AsyncHttpResponseHandler {
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                Throwable error) {
            dismissDialog();
            // A failure that has a body shows the raw server text; without a body, the generic
            // failure message is shown.
            ToastUtils.showShort(ChangeUserNameActivity.this,
                    responseBody != null ? new String(responseBody) : getString(R.string.tip_update_nick_name_fail));
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            String value = new String(responseBody);
            handleChangeUserNameResponse(value);
        }
    }
    private void handleChangeUserNameResponse(String value){
        try {
            JSONObject obj = new JSONObject(value);
            // A missing "status" becomes an empty string, which counts as failure, as does any
            // value other than "true".
            String status = obj.optString("status");
            if(status.equals("true")){
                ToastUtils.showShort(this, getString(R.string.tip_update_nick_name_success));
                // The local copy is updated only after the server confirms the change.
                StorageUtils.setShareValue(this, "nick_name", nickName);
                dismissDialog();
                finish();
                // Skips the trailing dismissDialog, which already ran just above.
                return;
            }else{
                ToastUtils.showShort(this, getString(R.string.tip_update_nick_name_fail));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showShort(this, getString(R.string.tip_update_nick_name_fail));
        }
        dismissDialog();
    }
    private void dismissDialog(){
        progressDialog.dismiss();
    }
    @Override  
    protected void onDestroy() {  
        super.onDestroy();  
        EventBus.getDefault().unregister(this);  
    }  
    @Override
    public void onEventMainThread(Exit exit) {
        // Exit closes this screen; FontSize and ReadMode events are ignored.
        finish(); 
    }

    @Override
    public void onEventMainThread(FontSize font) {
        
    }

    @Override
    public void onEventMainThread(ReadMode mode) {
        
    }
}
