/*
 * Collects a feedback text and a contact email, checks both, and submits them with device info
 * through HttpRequestHelper.getFeedback. GetFeedbackResponse reads the JSON reply: when "status"
 * is "true" it clears the form and closes the screen, and otherwise it shows a failure toast. The
 * progress dialog is shown before the request and dismissed in each response path and again in
 * onDestroy. The shared Exit event also closes the screen.
 */
package com.cynerel.daily.know;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cynerel.daily.know.event.Exit;
import com.cynerel.daily.know.event.FontSize;
import com.cynerel.daily.know.event.ReadMode;
import com.cynerel.daily.know.globle.ZhidaoApplication;
import com.cynerel.daily.know.itface.GlobalInterface;
import com.cynerel.daily.know.utils.HttpRequestHelper;
import com.cynerel.daily.know.utils.LogUtils;
import com.cynerel.daily.know.utils.ToastUtils;
import com.cynerel.daily.know.utils.Utils;
import com.cynerel.daily.know.view.CustomProgressDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends Activity implements GlobalInterface, View.OnClickListener {
    
    private static final String TAG = "FeedbackActivity";
    private EditText feedbackEdit;
    private EditText emailEdit;
    private TextView topBarText;
    
    private TextView commitText;
    
    private Button backBtn;
    
    private CustomProgressDialog progressDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate but still before setContentView, which is the order the
        // platform requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_feedback);
        // Registered so the Exit event can close this screen; onDestroy unregisters it.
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
    
    private void initUI() {
        backBtn = (Button) findViewById(R.id.btn_back);
        topBarText = (TextView) findViewById(R.id.tv_top_bar);
        commitText = (TextView) findViewById(R.id.tv_save);
        
        backBtn.setOnClickListener(this);
        
        topBarText.setText(getString(R.string.feed_back));
        // The top bar's save text view is relabelled as the commit action and, through onClick,
        // triggers sendFeedback.
        commitText.setText(getString(R.string.commit));
        commitText.setOnClickListener(this);
        
        feedbackEdit = (EditText) findViewById(R.id.et_feedback);
        emailEdit = (EditText) findViewById(R.id.et_contact_email);
        
        progressDialog = new CustomProgressDialog(this);
    }
    
    private void setFontInGloble() {
        topBarText.getPaint().setTypeface(ZhidaoApplication.typeface);
        commitText.getPaint().setTypeface(ZhidaoApplication.typeface);
        feedbackEdit.getPaint().setTypeface(ZhidaoApplication.typeface);
        emailEdit.getPaint().setTypeface(ZhidaoApplication.typeface);
        backBtn.getPaint().setTypeface(ZhidaoApplication.typeface);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            
            case R.id.tv_save:
                sendFeedback();
                break;
            
            default:
                break;
        }
    }
    
    /**
     * Checks run in order (empty content, empty email, malformed email), and only the first one
     * that fails shows a toast. The text is not trimmed, so content made only of spaces passes.
     */
    private void sendFeedback() {
        String content = feedbackEdit.getText().toString();
        String email = emailEdit.getText().toString();
        
        if (TextUtils.isEmpty(content)) {
            ToastUtils.showShort(this, getString(R.string.tip_feedback_cotent_empty));
        } else if (TextUtils.isEmpty(email)) {
            ToastUtils.showShort(this, getString(R.string.tip_feedback_email_empty));
        } else if (!Utils.checkCorrectEmail(email)) {
            ToastUtils.showShort(this, getString(R.string.tip_feedback_email_wrong));
        } else {
            showProgressDialog();
            String deviceInfo = Utils.getDeviceInfo(this);
            LogUtils.logi("device info", deviceInfo);
            // The first argument is the fixed string "android_ireader", sent as it is with every
            // request.
            HttpRequestHelper.getInstance().getFeedback("android_ireader", email, content, deviceInfo,
                    new GetFeedbackResponse());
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
        // Also dismissed here, so the dialog does not stay attached to a window that is going away
        // while a request is still running.
        dismissDialog();
        EventBus.getDefault().unregister(this);
    }
    
    @Override
    public void onEventMainThread(Exit event) {
        finish();
    }
    
    @Override
    public void onEventMainThread(FontSize event) {
        
    }
    
    @Override
    public void onEventMainThread(ReadMode event) {
        
    }
    
    /**
     * Reports the outcome of one feedback submission; network failure, a rejected reply and an
     * unreadable reply all show the same failure toast.
     */
    private class GetFeedbackResponse extends AsyncHttpResponseHandler {
        
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            dismissDialog();
            ToastUtils.showShort(FeedbackActivity.this, getString(R.string.tip_feedback_fail));
        }
        
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            String response = new String(responseBody);
            LogUtils.logi("feedback response:", response);
            try {
                JSONObject json = new JSONObject(response);
                // Only the exact string "true" counts as success; a missing "status" reads as an
                // empty string and leads to the failure toast.
                if (json.optString("status").equals("true")) {
                    feedbackEdit.setText("");
                    emailEdit.setText("");
                    ToastUtils.showShort(FeedbackActivity.this, getString(R.string.tip_feedback_success));
                    // finish runs before dismissDialog below, but the dialog is still dismissed
                    // later in this same callback.
                    finish();
                } else {
                    ToastUtils.showShort(FeedbackActivity.this, getString(R.string.tip_feedback_fail));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A reply that is not valid JSON is treated as a failed submission.
                ToastUtils.showShort(FeedbackActivity.this, getString(R.string.tip_feedback_fail));
            }
            dismissDialog();
        }
        
    }
    
}
