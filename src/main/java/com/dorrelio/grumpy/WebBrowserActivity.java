package com.dorrelio.grumpy;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The in-app browser opened by GrumpyActivity.launchExternalBrowser(url, true): shows the "url"
 * extra in a WebView.
 */
public class WebBrowserActivity extends Activity {
    private static final String TAG = "WebBrowserActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        // Pages the url leads to open in this view too, not in another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        String url = getIntent().getStringExtra("url");
        Log.d(TAG, "open " + url);
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
