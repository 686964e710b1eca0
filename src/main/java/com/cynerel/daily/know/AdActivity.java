/*
 * Shows a web page inside a full-screen WebView with a custom top bar, taking the page address and
 * title from the intent extras "targetUrl" and "title". onCreate wires the views, applies the
 * app-wide typeface and loads the URL, then sets zoom and JavaScript options. Link clicks are
 * reloaded in the same WebView. The browser button passes the same targetUrl to an external
 * ACTION_VIEW intent, and the back button finishes the activity. onResume and onPause log each
 * visit as a named analytics page.
 */
package com.cynerel.daily.know;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.cynerel.daily.know.event.Exit;
import com.cynerel.daily.know.event.FontSize;
import com.cynerel.daily.know.event.ReadMode;
import com.cynerel.daily.know.globle.ZhidaoApplication;
import com.cynerel.daily.know.itface.GlobalInterface;
import com.umeng.analytics.MobclickAgent;

public class AdActivity extends Activity implements View.OnClickListener,
                    GlobalInterface{
    private static final String TAG = "AdActivity";
    private WebView adWebView;
    private Button backBtn;
    private Button viewOnBrowserBtn;
    private TextView saveText;
    private TextView topBarText;
    /**
     * Kept as a field because onClick reuses it to build the external browser intent.
     */
    private String targetUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView; the title bar is dropped because the layout supplies its
        // own top bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ad);
        backBtn = (Button)findViewById(R.id.btn_back);
        backBtn.setOnClickListener(this);
        topBarText = (TextView)findViewById(R.id.tv_top_bar);
        saveText = (TextView)findViewById(R.id.tv_save);
        // The save label has no click listener on this screen, so it is hidden, though it still
        // gets the typeface below.
        saveText.setVisibility(View.INVISIBLE);
        setFontInGloble();
        topBarText.setText(getIntent().getStringExtra("title"));
        adWebView = (WebView) findViewById(R.id.wb_ad);
        targetUrl = getIntent().getStringExtra("targetUrl");
        adWebView.loadUrl(targetUrl);
        viewOnBrowserBtn = (Button) findViewById(R.id.btn_view_on_browser);
        viewOnBrowserBtn.setOnClickListener(this);
        // Starts at 25 percent scale; with the wide viewport and zoom support below, the page
        // first appears scaled down and the user can enlarge it.
        adWebView.setInitialScale(25);
        WebSettings persetting = adWebView.getSettings();
        persetting.setUseWideViewPort(true);
        persetting.setSupportZoom(true);
        persetting.setJavaScriptEnabled(true);
        // keep link navigation inside this WebView
        adWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Loading the URL here and returning true marks the navigation as handled, so
                    // links open in this view.
                    view.loadUrl(url);
                    return true;
            }
        });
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        
            case R.id.btn_view_on_browser:
                    Uri uri = Uri.parse(targetUrl);
                    Intent it  = new Intent(Intent.ACTION_VIEW,uri);  
                    // Opens targetUrl in whatever app handles ACTION_VIEW for that URI, and this
                    // activity stays on the back stack.
                    startActivity(it);  
                break;
            case R.id.btn_back:
                finish();
                break;
        }

    }
    private void setFontInGloble(){
        backBtn.getPaint().setTypeface(ZhidaoApplication.typeface);
        topBarText.getPaint().setTypeface(ZhidaoApplication.typeface);
        saveText.getPaint().setTypeface(ZhidaoApplication.typeface);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // onPageStart and onPageEnd are paired with onResume and onPause under TAG, so each
        // visible period counts as one page view.
        MobclickAgent.onPageStart(TAG); 
        MobclickAgent.onResume(this); 
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG); 
        MobclickAgent.onPause(this); 
    }
}
