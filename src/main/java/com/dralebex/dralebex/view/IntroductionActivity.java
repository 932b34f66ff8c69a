/*
 * Shows a help page in a WebView loaded from the "url" intent extra, with a progress bar, an error
 * view that retries on tap, and pull-to-refresh that reloads. onCreate runs initView, which finds
 * the views and configures the WebView, then initEvent, which wires the listeners, then loadWeb.
 * The isError and isSuccess flags are shared by the WebViewClient and WebChromeClient callbacks,
 * and initStatus resets them before every load. A ViewPager builds one WebView per entry of path,
 * and a dot indicator follows its scrolling.
 */
package com.dralebex.dralebex.view;

import app.media.Logger;

import rx.RxViews;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dralebex.dralebex.R;
import com.dralebex.dralebex.widget.ViewPagerIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * 展示帮助文档页面
 */
public class IntroductionActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * 圆点指示器  展示引导页当前所在的页数
     */
    private ViewPagerIndicator indicator;
    /**
     * 装载web引导页内容的容器
     */
    private ViewPager vpHelp;
    /**
     * 当前页面的标题
     */
    private TextView tvTitle;
    /**
     * 返回
     */
    private Button btnBack;
    /**
     * 跳过功能
     */
    private TextView tvSkip;
    /**
     * web页内容
     */
    private WebView wbData;
    /**
     * 进度条
     */
    private ProgressBar pbLoading;
    /**
     * 错误视图
     */
    private LinearLayout ltError;
    /**
     * 适配器
     */
    private WebPagerAdapter adapter;
    /**
     * 下拉刷新控件
     */
    private SwipeRefreshLayout srlHelp;
    /**
     * 引导页的web地址
     */
    private List<String> path = new ArrayList<>();
    private String TAG = "Introduction>>";
    /**
     * 加载网络是否出现错误
     */
    private boolean isError = false;
    /**
     * 加载网页是否成功
     */
    private boolean isSuccess = false;
    /**
     * URL加载地址
     */
    private String url = "";

    /**
     * initView must already have found these views. The subscriptions returned for the three click
     * streams are not kept, hence the CheckResult suppression.
     */
    @SuppressLint("CheckResult")
    private void initEvent() {
        // 注册viewpage滑动监听器
        vpHelp.addOnPageChangeListener(this);
        // 点击事件
        RxViews.clicks(btnBack).subscribe(this::onClick);
        RxViews.clicks(tvSkip).subscribe(this::onClick);
        RxViews.clicks(ltError).subscribe(this::onClick);
        //网页加载的回调
        wbData.setWebChromeClient(webChromeClient);
        // Both clients must be set before loadWeb, or the first load's start, progress, finish and
        // error callbacks would not update the views.
        wbData.setWebViewClient(webViewClient);
        // 注册下拉刷新监听器
        srlHelp.setOnRefreshListener(this);
    }

    /**
     * 重置初始状态值
     */
    private void initStatus() {
        // Without this reset, a previous error would keep the page hidden on a retry, and either
        // flag would block progress updates.
        isSuccess = false;
        isError = false;
    }

    /**
     * viewpage页面选中监听器
     */
    @Override
    public void onPageSelected(int position) {

    }

    private void initView() {
        url = getIntent().getStringExtra("url");
        indicator = (ViewPagerIndicator) findViewById(R.id.indicator_help);
        vpHelp = (ViewPager) findViewById(R.id.vp_help);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        btnBack = (Button) findViewById(R.id.btn_back);
        tvSkip = (TextView) findViewById(R.id.tv_skip);
        wbData = findViewById(R.id.webView);
        pbLoading = (ProgressBar) findViewById(R.id.pb_wb_loading);
        ltError = (LinearLayout) findViewById(R.id.lt_error);
        srlHelp = (SwipeRefreshLayout) findViewById(R.id.srl_help);
        tvTitle.setText(R.string.text_navigation);
        adapter = new WebPagerAdapter();
        // The pager shows one page per entry of path, since getCount returns its size.
        vpHelp.setAdapter(adapter);
        //webview配置信息
        initWebView();

    }

    /**
     * JavaScript and DOM storage are on, and a wide viewport with overview mode zooms the page out
     * to the screen width. LOAD_NO_CACHE makes every load and refresh fetch from the network.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        WebSettings settings = wbData.getSettings();
        settings.setJavaScriptEnabled(true);  //允许使用js
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadWithOverviewMode(true);
        settings.setPluginState(WebSettings.PluginState.ON);//允许插件
        settings.setLoadsImagesAutomatically(true);  //允许使用img标签访问网络图片
        settings.setUseWideViewPort(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 设置网页布局类型：
        // 1.LayoutAlgorithm.NARROW_COLUMNS ：适应内容大小
        // 2.LayoutAlgorithm.SINGLE_COLUMN:适应屏幕，内容将自动缩放
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // 设置默认的字体大小 (1~72, 默认16)
        settings.setDefaultFontSize(20);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(false); // 启用或禁止WebView访问文件数据
        settings.setGeolocationEnabled(true);  //启用地理定位，设置地理定位数据库路径
        settings.setGeolocationDatabasePath("/data/data/org.itri.html5webview/databases/");
        wbData.requestFocus();  //触屏事件传递给WebView时
        wbData.loadData("", "text/html", "UTF-8");
    }

    /**
     * 加载web页面
     */
    private void loadWeb() {
        initStatus();
        // The same url is loaded on first start, on pull-to-refresh and on a tap on the error
        // view.
        wbData.loadUrl(url);
    }

    @Override
    public void onClick(View view) {
        // Back and skip both close the activity. A tap on the error view retries, and
        // onPageStarted then hides that view again.
        switch (view.getId()) {
            case R.id.btn_back:
            case R.id.tv_skip:
                finish();
                break;
            case R.id.lt_error:
                loadWeb();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: initView needs the layout, initEvent needs the views it found, and
        // loadWeb needs the installed clients.
        setContentView(R.layout.activity_introduction);
        initView();
        initEvent();
        loadWeb();

    }

    /**
     * The pager items are the WebViews themselves: instantiateItem adds one to the container and
     * returns it, isViewFromObject matches by identity, and destroyItem removes that view.
     */
    private class WebPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return path.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Each page gets a new WebView with only the three settings of the one-argument
            // initWebView, not the main WebView's full setup.
            WebView webView = new WebView(IntroductionActivity.this);
            initWebView(webView);
            webView.loadUrl(path.get(position));
            container.addView(webView);
            return webView;
        }
    }

    /**
     * viewpage滑动监听器
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Passes the page index and fractional offset so the indicator can track the swipe;
        // position 1 with offset 0.5 is halfway between the second and third pages.
        indicator.updateScroll(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.logInfo(TAG, "shouldOverrideUrlLoading: " + url);
            // The default returns false, so each navigation is logged and then loaded inside this
            // WebView.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.logInfo(TAG, "onPageStarted: " + url);
            if (url.equals(url)) {
                ltError.setVisibility(View.GONE);
                wbData.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (url.equals(url)) {
                // The page is marked successful only if no main-frame error was recorded for this
                // load. isSuccess then stops further progress updates.
                if (!isError) {
                    wbData.setVisibility(View.VISIBLE);
                    isSuccess = true;
                }
                pbLoading.setVisibility(View.GONE);
            }
            // This runs outside the check, so the refresh spinner is cleared whenever a load ends.
            srlHelp.setRefreshing(false);
            Logger.logInfo(TAG, "onPageFinished: " + url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Logger.logDebug(TAG, "onReceivedError: " + error.toString());
            // Only main-frame failures switch to the error view. A failing image or script leaves
            // an otherwise loaded page visible.
            if (request.isForMainFrame()) {
                isError = true;
                wbData.setVisibility(View.GONE);
                pbLoading.setVisibility(View.GONE);
                ltError.setVisibility(View.VISIBLE);
            }
            srlHelp.setRefreshing(false);
        }


    };
    /**
     * 加载web页面相关设置
     */
    private WebChromeClient webChromeClient = new WebChromeClient() {
        // Late progress callbacks are ignored once the load has succeeded or failed, so the hidden
        // bar is not updated.
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // 设置webview进度条
            if (!isSuccess && !isError) {
                pbLoading.setProgress(newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        // Replaces the page's alert with a non-cancelable native dialog. result.confirm() runs at
        // once, so the script continues without waiting for the button. Returning true tells the
        // WebView the alert was handled here.
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            AlertDialog.Builder localBuilder = new AlertDialog.Builder(view.getContext());
            localBuilder.setMessage(message).setPositiveButton(getString(R.string.confirm), null);
            localBuilder.setCancelable(false);
            localBuilder.create().show();

            result.confirm();
            return true;
        }
    };

    @Override
    public void onRefresh() {
        loadWeb();
    }

    private void initWebView(WebView webView) {
        // 设置js可以直接打开窗口，如window.open()，默认为false
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // 是否允许执行js，默认为false。设置true时，会提醒可能造成XSS漏洞
        webView.getSettings().setJavaScriptEnabled(true);
        // 设置是否允许访问文件数据
        webView.getSettings().setAllowFileAccess(false);
    }


}
