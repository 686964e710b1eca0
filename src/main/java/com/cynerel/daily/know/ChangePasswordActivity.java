/*
 * Changes the signed-in user's password after checking the input on the device, then updates the
 * stored credentials to match. changePassword runs a chain of checks: all three fields filled, new
 * password 6 to 32 characters, confirmation equal, and current password matching the stored hash.
 * Only then does it call HttpRequestHelper with the stored login email and the new password. The
 * email and new password are kept in fields because GetChangePasswordResponse runs later, and
 * handleChangePwdResponse needs them to rebuild the login token and password hash. The progress
 * dialog shown before the request is closed on every response path, and EventBus registration
 * lasts from onCreate to onDestroy so an Exit event finishes the screen.
 */
package com.cynerel.daily.know;

import android.annotation.SuppressLint;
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
import com.cynerel.daily.know.utils.MD5Utils;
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

public class ChangePasswordActivity extends Activity implements GlobalInterface,View.OnClickListener {
    private static final String TAG = "ChangePasswordActivity";
    private TextView topBarText;
    private Button backBtn;
    private TextView saveText;
    private CleanEditText currentPwdText,newPwdText,confirmNewPwdText;
    private CustomProgressDialog progressDialog;
    /**
     * Set by changePassword and read by handleChangePwdResponse once the asynchronous reply
     * arrives, so it must hold the value that was sent.
     */
    private String newPassword;
    /**
     * The login email the request was sent for; it is also the prefix of the stored password hash.
     */
    private String user;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_change_password);
        EventBus.getDefault().register(this);  
        initUI();
        setFontInGloble();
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
    private void initUI(){
        topBarText = ((TextView)findViewById(R.id.tv_top_bar));
        topBarText.setText(getResources().getString(R.string.change_password));
        backBtn = (Button) findViewById(R.id.btn_back);
        backBtn.setOnClickListener(this);
        saveText = (TextView) findViewById(R.id.tv_save);
        saveText.setOnClickListener(this);
        currentPwdText = (CleanEditText) findViewById(R.id.et_current_pwd);
        newPwdText = (CleanEditText) findViewById(R.id.et_new_pwd);
        confirmNewPwdText = (CleanEditText) findViewById(R.id.et_confirm);
        confirmNewPwdText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done on the confirm field submits the same way as the save label;
                // returning false keeps the keyboard's default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    changePassword();
                };
                return false;
            }
        });
        progressDialog = new CustomProgressDialog(this);
    }
    private void setFontInGloble(){
        topBarText.getPaint().setTypeface(ZhidaoApplication.typeface);
        saveText.getPaint().setTypeface(ZhidaoApplication.typeface);
        currentPwdText.getPaint().setTypeface(ZhidaoApplication.typeface);
        newPwdText.getPaint().setTypeface(ZhidaoApplication.typeface);
        confirmNewPwdText.getPaint().setTypeface(ZhidaoApplication.typeface);
        backBtn.getPaint().setTypeface(ZhidaoApplication.typeface);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        
            case R.id.btn_back:
                finish();
                break;
            
            case R.id.tv_save:
                changePassword();
                break;
        }

    }

    @SuppressLint("NewApi")
    private void changePassword(){
        String currentPwd = currentPwdText.getText().toString();
        newPassword = newPwdText.getText().toString();
        String confirmPwd = confirmNewPwdText.getText().toString();
        if(TextUtils.isEmpty(currentPwd)){
            ToastUtils.showShort(this, getString(R.string.tip_input_current_pwd));
        }else if(TextUtils.isEmpty(newPassword)){
            ToastUtils.showShort(this, getString(R.string.tip_input_new_pwd));
        }else if(TextUtils.isEmpty(confirmPwd)){
            ToastUtils.showShort(this, getString(R.string.tip_confirm_new_pwd)); 
        }else if(newPassword.length() < 6){
            ToastUtils.showShort(this,getString(R.string.tip_pwd_can_not_less_than_six));
        }else if(newPassword.length() > 32){
            ToastUtils.showShort(this,getString(R.string.tip_more_than_32_letter));
        }else if(!newPassword.equals(confirmPwd)){
            ToastUtils.showShort(this,getString(R.string.tip_pwd_not_match));
        }else if(!MD5Utils.getStringMD5(StorageUtils.getStringShareValue(this, "login_email") + currentPwd).equals(StorageUtils.getStringShareValue(getApplicationContext(), "login_possword"))){
            ToastUtils.showShort(getApplicationContext(), getString(R.string.tip_current_pwd_wrong));
        }else if(!newPassword.equals(currentPwd)){
            progressDialog.show();
            user = StorageUtils.getStringShareValue(this, "login_email");
            HttpRequestHelper.getInstance().getChangePassword(this,user,newPassword,new GetChangePasswordResponse());
        }else{
            // unchanged password: nothing to send
            ToastUtils.showShort(this,getString(R.string.tip_update_pwd_success));
            finish();
        }
    }
    private class GetChangePasswordResponse extends AsyncHttpResponseHandler {
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                Throwable error) {
            dismissDialog();
            ToastUtils.showShort(ChangePasswordActivity.this,getString(R.string.tip_update_pwd_fail));
        }

        @SuppressLint("NewApi")
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // Nothing is dismissed here, because handleChangePwdResponse closes the dialog on each
            // of its paths.
            String value = new String(responseBody);
            handleChangePwdResponse(value);
        }
    }
    private void handleChangePwdResponse(String value){
        try {
            JSONObject obj = new JSONObject(value);
            String status = obj.optString("status");
            // optString returns an empty string when "status" is absent, so a missing field counts
            // as failure, as does any value other than "true".
            if(status.equals("true")){
                ToastUtils.showShort(this, getString(R.string.tip_update_pwd_success));
                // 获取旧的salt
                final String oldLoginSalt = StorageUtils.getStringShareValue(this, "login_salt");
                // 用新密码重新计算token
                final String token = Utils.getLoginToken(user, newPassword, oldLoginSalt);
                // The token and hash are rewritten together, so later requests authenticate with
                // the new token and the current-password check in changePassword accepts the new
                // password.
                StorageUtils.setShareValue(this, "login_token", token);
                // Uses the same email-plus-password MD5 format that changePassword compares
                // against, so the next change must enter this new password as the current one.
                StorageUtils.setShareValue(this,"login_possword", MD5Utils.getStringMD5(user + newPassword));
                dismissDialog();
                finish();
                // Returns early so the shared dismissDialog at the end does not run again after
                // finish.
                return;
            }else{
                ToastUtils.showShort(this, getString(R.string.tip_update_pwd_fail));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showShort(this, getString(R.string.tip_update_pwd_fail));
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
        finish();
    }

    @Override
    public void onEventMainThread(FontSize font) {

    }

    @Override
    public void onEventMainThread(ReadMode mode) {

    }
}
