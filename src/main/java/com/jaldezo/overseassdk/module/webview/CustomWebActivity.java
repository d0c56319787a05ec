/*
 * Hosts an in-app browser. initView finds the views and configures the WebView, then initData
 * loads the URL from the intent's "value" extra and sets or hides the title bar. A BundleData
 * extra, when present, adds request headers to that load. Links tapped in the page load in the
 * same WebView. Both the back key and the back icon close the whole activity instead of stepping
 * back through page history.
 */
package com.jaldezo.overseassdk.module.webview;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldezo.overseassdk.base.MpaasBaseFragmentActivity;
import com.jaldezo.overseassdk.engine.BundleData;

/**
* 自定义内置浏览器
*/

public class CustomWebActivity extends MpaasBaseFragmentActivity {
    private WebView webview;
    private TextView cross_title_txt;
    private ImageView cross_back;

    @Override
    public View getInflater() {
        return getLayoutView("activity_custom_web");
    }

    @Override
    public void initData() {
        // Without any extras nothing is loaded, and the title bar keeps its layout state.
        if(getIntent().getExtras() != null) {
            BundleData bundleData = (BundleData) getIntent().getExtras().getSerializable("BundleData");
            if (bundleData != null) {
                // This loadUrl overload sends the Map from getNewsItems as additional HTTP headers
                // with this first request only. Later link loads in shouldOverrideUrlLoading go
                // out without them.
                webview.loadUrl(getIntent().getStringExtra("value"), bundleData.getNewsItems());
            } else {
                webview.loadUrl(getIntent().getStringExtra("value"));
            }

            String title = getIntent().getStringExtra("title");
            // An empty or missing title hides the back icon as well as the text, leaving the back
            // key as the only way to leave.
            if (TextUtils.isEmpty(title)) {
                cross_back.setVisibility(View.GONE);
                cross_title_txt.setVisibility(View.GONE);
            } else {
                cross_title_txt.setText(title);

            }
        }
    }

    @Override
    public void initView() {
        cross_back = (ImageView) findViewById("cross_back");
        cross_title_txt = (TextView) findViewById("cross_title_txt");
        webview = (WebView) findViewById("webview");
        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true); // 支持缩放
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // File access is turned off for the WebView and for pages loaded from file URLs, while
        // JavaScript stays enabled for loaded pages.
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true); // 支持自动加载图片
        settings.setDefaultTextEncodingName("utf-8");//设置编码格式
        settings.setDatabaseEnabled(true);//开启database storage API功能
        // The webViewClient field is initialized when the activity object is built, so it is
        // already non-null when initView runs.
        webview.setWebViewClient(webViewClient);
        //返回按钮
        cross_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    WebViewClient webViewClient = new WebViewClient() {
        // 页面载入开始时调用
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        // 当所有的请求都结束之后，页面载入完毕时调用
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        // 在当前WebView中打开链接，而不是交给外部浏览器
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true after loading the URL here keeps every navigation inside this WebView
            // instead of handing it to an external browser.
            view.loadUrl(url);
            return true;
        }

        // 加载错误的时候会回调，在其中可做错误处理，比如再请求加载一次，或者提示404的错误页面
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
        }

        // 在加载页面资源时会调用，每一个资源（比如图片）的加载都会调用一次
        @Override
        public void onLoadResource(WebView view, String url) {
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Finishes on back without calling webview.goBack, so pages visited inside the WebView
        // cannot be revisited with the back key.
        if (keyCode == KeyEvent.KEYCODE_BACK) { //点击返回按钮的时候关闭页面
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
