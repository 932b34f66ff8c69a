package com.dralebex.dralebex.view;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dralebex.dralebex.R;

import app.api.ServerConfig;

/**
 * Feedback / help web page. Extras: "webUrl" (the page; the feedback page when absent) and "type"
 * (the feedback category, passed on to the page).
 */
public class FeedBackActivity extends BaseActivity {
    public static final int TYPE_FEEDBACK_OTHER = 3;

    private static final String FEEDBACK_URL = "http://params.example/app/index.html";

    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        String url = getIntent().getStringExtra("webUrl");
        if (url == null) {
            url = ServerConfig.host(FEEDBACK_URL);
        }
        int type = getIntent().getIntExtra("type", TYPE_FEEDBACK_OTHER);
        webView = findViewById(R.id.feedback_web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(Uri.parse(url).buildUpon()
                .appendQueryParameter("type", String.valueOf(type)).build().toString());
    }

    @Override
    public void onBackPressed() {
        // Back goes back within the page first.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
