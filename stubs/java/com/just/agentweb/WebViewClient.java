// Stand-in for AgentWeb's com.just.agentweb.WebViewClient (AgentWeb is served by no registry):
// the platform WebViewClient, as the AgentWeb builder takes it.
package com.just.agentweb;

public class WebViewClient extends android.webkit.WebViewClient {
}
