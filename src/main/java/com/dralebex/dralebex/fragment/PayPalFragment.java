package com.dralebex.dralebex.fragment;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.dralebex.dralebex.R;
import com.dralebex.dralebex.view.LoginActivity;

import app.api.ServerConfig;

/**
 * Cloud-storage purchase page for the device in the "uid" argument: the region's PayPal web page,
 * which creates and pays the order itself.
 */
public class PayPalFragment extends Fragment {

    /**
     * The payment page for a plan of the given type on the device uid, signed in with the current
     * token. The region's payment URL already ends with "?".
     */
    public static String getPayPalWebUrl(String type, String uid) {
        return ServerConfig.getPaymentUrl()
                + "type=" + Uri.encode(type)
                + "&uid=" + Uri.encode(uid)
                + "&token=" + Uri.encode(LoginActivity.getLoginToken());
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_paypal, container, false);
        WebView webView = view.findViewById(R.id.paypal_web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getPayPalWebUrl("1", requireArguments().getString("uid")));
        return view;
    }
}
