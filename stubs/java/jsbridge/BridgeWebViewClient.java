// Stand-in for the JsBridge library's BridgeWebViewClient: defines window.WebViewJavascriptBridge
// in each loaded page. The stand-in carries no messages in URLs, so it consumes none.
package jsbridge;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
    private static final String SCRIPT = "if(!window.WebViewJavascriptBridge){var n=0,cbs={};"
            + "window.WebViewJavascriptBridge={callHandler:function(name,data,cb){var id='cb'+(n++);"
            + "if(cb){cbs[id]=cb;}" + BridgeWebView.INTERFACE_NAME + ".callHandler(name,"
            + "typeof data==='string'?data:JSON.stringify(data),id);},"
            + "_answer:function(id,data){var cb=cbs[id];delete cbs[id];if(cb){cb(data);}}};"
            + "document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));}";
    private final BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        webView.evaluateJavascript(SCRIPT, null);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}
