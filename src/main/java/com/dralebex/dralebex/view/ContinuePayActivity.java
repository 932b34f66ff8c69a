/*
 * Shows a payment or renewal page for the "uid" extra inside an AgentWeb-hosted BridgeWebView. The
 * "type" extra picks the mode and whether a link to the order list is shown. The page reports its
 * outcome through the "webNativeCallback" JS handler. On success, a renewal returns RESULT_OK and
 * a payment opens OrderActivity, and both then close this screen. The action button closes the
 * screen, and the web view is destroyed with the activity.
 */
package com.dralebex.dralebex.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.fragment.PayPalFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebViewClient;

import jsbridge.BridgeCallback;
import jsbridge.BridgeHandler;
import jsbridge.BridgeWebView;
import jsbridge.BridgeWebViewClient;

import io.reactivex.functions.Consumer;

import app.ui.binding.ButtonCardBinding;
import rx.RxViews;

public class ContinuePayActivity extends BaseActivity {

    /**
     * TYPE_RENEWAL or TYPE_PAY, read from the "type" extra. A missing extra gives 0, which is
     * TYPE_RENEWAL.
     */
    private int type;
    private String uid;

    public static final int TYPE_RENEWAL = 0;
    public static final int TYPE_PAY = 1;
    private ButtonCardBinding binding;
    private BridgeWebView mBridgeWebView;

    /**
     * Wraps a BridgeWebViewClient so the JS bridge sees page finishes and can claim URL loads. The
     * inner client captures mBridgeWebView when this method runs, so the view must be assigned
     * first.
     */
    private WebViewClient getWebViewClient() {
        WebViewClient webViewClient = new WebViewClient() {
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
            public boolean shouldOverrideUrlLoading(WebView view, String s) {
                return client.shouldOverrideUrlLoading(view, s);
            }

            // The newer overload hands the URL string to the bridge first. If the bridge does not
            // claim it, default handling applies.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                if (client.shouldOverrideUrlLoading(view, url.toString())) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
        };
        return webViewClient;
    }

    private void gotoOrderActivity() {
        Intent intent = new Intent(this, OrderActivity.class);
        startActivity(intent);
    }

    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ButtonCardBinding.inflate(getLayoutInflater());
        setContentView(binding.getRootView());
        type = getIntent().getIntExtra("type", 0);
        uid = getIntent().getStringExtra("uid");
        // Renewal hides the order link and clears its listener. Payment shows the link and opens
        // OrderActivity on click.
        if (type == TYPE_RENEWAL) {
            binding.detailText.setText(R.string.continue_pay);
            binding.labelText.setVisibility(View.GONE);
            binding.labelText.setOnClickListener(null);
        } else {
            binding.detailText.setText(R.string.card_payment);
            binding.labelText.setVisibility(View.VISIBLE);
            binding.labelText.setText(R.string.view_my_order);
            RxViews.clicks(binding.labelText).subscribe(new Consumer<View>() {
                @Override
                public void accept(View view) {
                    gotoOrderActivity();
                }
            });
        }

        // Without a uid no page is loaded and no bridge handler is registered, so only the close
        // button does anything.
        if (!TextUtils.isEmpty(uid)) {
            String url = PayPalFragment.getPayPalWebUrl("1", uid);
            System.out.println("地址：" + url);
            // Created before getWebViewClient() is called in the chain below, because the bridge
            // client needs this instance.
            mBridgeWebView = new BridgeWebView(this);
            // -1 for both LayoutParams dimensions is MATCH_PARENT, so the page fills footerLayout.
            AgentWeb.with(this)
                    .setAgentWebParent(binding.footerLayout, new LinearLayout.LayoutParams(-1, -1)).useDefaultIndicator(getResources().getColor(R.color.colorAccent))
                    .setWebViewClient(getWebViewClient())
                    .setWebView(mBridgeWebView)
                    .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                    .createAgentWeb()
                    .ready()
                    .go(url);
            mBridgeWebView.registerHandler("webNativeCallback", new BridgeHandler() {
                @Override
                public void handle(String data, BridgeCallback callback) {
                    // Posting to the view runs the result handling on the UI thread, where toasts
                    // and finish() are done.
                    binding.footerLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            JsonParser jsonParser = new JsonParser();
                            // Expects data to be a JSON object holding a string "message" field.
                            JsonObject object = jsonParser.parse(data).getAsJsonObject();
                            String message = object.get("message").getAsString();
                            if (message.equals("success")) {
                                if (type == TYPE_RENEWAL) {
                                    setResult(RESULT_OK);
                                    finish();
                                } else {
                                    gotoOrderActivity();
                                    finish();
                                }
                            } else {
                                App.showToast(getString(R.string.pay_fail));
                            }
                            // The page is always answered with "success" followed by the raw data,
                            // even after the failure toast.
                            callback.onResult("success" + data);
                        }
                    });
                }
            });
        }

        binding.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The web view is destroyed before super.onDestroy runs.
        if (mBridgeWebView != null) {
            mBridgeWebView.destroy();
        }
        super.onDestroy();
        binding = null;
    }
}
