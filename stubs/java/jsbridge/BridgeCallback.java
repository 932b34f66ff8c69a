// Stand-in for the JsBridge library's callback type (CallBackFunction): sends the answer back to
// the page.
package jsbridge;

public interface BridgeCallback {
    void onResult(String data);
}
