// Stand-in for the JsBridge library's handler type (BridgeHandler; JsBridge is served by no
// registry): called with the page's data and a callback for the answer.
package jsbridge;

public interface BridgeHandler {
    void handle(String data, BridgeCallback callback);
}
