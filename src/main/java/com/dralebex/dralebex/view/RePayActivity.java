/*
 * Opens the "url" extra in a BridgeWebView hosted by AgentWeb inside the footer layout. The page
 * reports back through the "webNativeCallback" handler. A "success" message closes the screen, and
 * any other message shows a failure toast. The action button closes the screen at any time.
 */
package com.dralebex.dralebex.view;

import app.ui.binding.ButtonCardFrameBinding;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebViewClient;

import jsbridge.BridgeCallback;
import jsbridge.BridgeHandler;
import jsbridge.BridgeWebView;
import jsbridge.BridgeWebViewClient;

public class RePayActivity extends BaseActivity {

    private BridgeWebView mBridgeWebView;
    private ButtonCardFrameBinding binding = null;

    /**
     * 创建 WebViewClient
     */
    private WebViewClient getWebViewClient() {
        return new WebViewClient() {
            BridgeWebViewClient client = new BridgeWebViewClient(mBridgeWebView);

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                client.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // URLs the bridge consumes stop here; all others fall through to AgentWeb's
                // default handling.
                if (client.shouldOverrideUrlLoading(view, request.getUrl().toString())) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return client.shouldOverrideUrlLoading(view, url);
            }
        };
    }

    /**
     * 初始化 View
     */
    private void initView() {
        binding.detailText.setText(R.string.order_contract);
        binding.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RePayActivity.this.finish();
            }
        });
        String url = getIntent().getStringExtra("url");
        // Must exist before getWebViewClient runs in the builder chain below, since that client
        // captures this field.
        mBridgeWebView = new BridgeWebView(RePayActivity.this);

        AgentWeb.with(this)
                .setAgentWebParent(binding.footerLayout, new LinearLayout.LayoutParams(-1, -1))
                .useDefaultIndicator(getResources().getColor(R.color.agentweb_default_primary))
                .setWebViewClient(getWebViewClient())
                .setWebView(mBridgeWebView)
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                .createAgentWeb()
                .ready()
                .go(url);

        mBridgeWebView.registerHandler("webNativeCallback", new BridgeHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                // Posting onto the view runs the finish and the toast on the main thread. For
                // example, data {"message":"success"} finishes the screen and answers with
                // "success" followed by the raw data.
                binding.footerLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        JsonObject jsonObject = new JsonParser().parse(data).getAsJsonObject();
                        String status = jsonObject.get("message").getAsString();
                        if (status.equals("success")) {
                            RePayActivity.this.finish();
                        } else {
                            App.showToast(getString(R.string.operation_failed));
                        }
                        callback.onResult("success" + data);
                    }
                });

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ButtonCardFrameBinding.inflate(getLayoutInflater());
        setContentView(binding.getRootView());

        initView();
    }

    @Override
    protected void onDestroy() {
        // The web view is destroyed before super.onDestroy, and the binding is dropped afterwards.
        mBridgeWebView.destroy();
        super.onDestroy();
        binding = null;
    }
}
