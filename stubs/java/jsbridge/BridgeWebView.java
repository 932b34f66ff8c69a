// Stand-in for the JsBridge library's BridgeWebView: a WebView whose page calls native handlers
// through window.WebViewJavascriptBridge.callHandler(name, data, responseCallback). The script
// that defines that object is added by BridgeWebViewClient when a page finishes loading; it hands
// calls to a JavaScript interface here, and answers come back through evaluateJavascript.
package jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {
    static final String INTERFACE_NAME = "NativeBridge";
    private final Map<String, BridgeHandler> handlers = new HashMap<>();

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public BridgeWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void callHandler(String name, String data, final String callbackId) {
                final BridgeHandler handler;
                synchronized (handlers) {
                    handler = handlers.get(name);
                }
                if (handler == null) {
                    return;
                }
                handler.handle(data, new BridgeCallback() {
                    @Override
                    public void onResult(final String response) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                evaluateJavascript("WebViewJavascriptBridge._answer(" + JSONObject.quote(callbackId) + ","
                                        + JSONObject.quote(response) + ")", null);
                            }
                        });
                    }
                });
            }
        }, INTERFACE_NAME);
    }

    public void registerHandler(String name, BridgeHandler handler) {
        synchronized (handlers) {
            handlers.put(name, handler);
        }
    }
}
