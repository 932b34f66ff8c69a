/*
 * Hosts the main screen: a ViewPager of device, message and mine fragments, with a three-tab
 * bottom bar kept in step with the selected page. Tab taps, swipes, an app broadcast and
 * push-notification intents lead to refreshBottomBar, which resets the bar, highlights one tab and
 * moves the pager. Startup registers the receiver, starts push, and builds the views and listeners
 * before it routes the launch intent. It then asks for overlay permission, resumes queued
 * Mp4Manager work or deletes the JPEG cache directory on a background thread, and starts cache
 * cleanup. Back presses go to the registered fragment first, then to the back stack, then to a
 * double-press exit check, and onDestroy unregisters the receiver and releases shared managers.
 */
package com.dralebex.dralebex;

import rx.RxViews;

import model.PushInfo;

import app.api.ApiManager;
import app.download.CacheCleaner;
import app.media.AppUtils;
import app.media.FileUtils;
import app.media.Logger;
import app.media.Mp4Manager;
import app.media.OverlayPermissionHelper;
import app.media.PermissionChecker;
import app.media.PushTokenManager;
import app.message.MessageManager;
import app.push.PushManager;
import message.date.MessageDateManager;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dralebex.dralebex.dialog.AlertDialogFragment;
import com.dralebex.dralebex.fragment.BackHandlerFragment;
import com.dralebex.dralebex.fragment.DeviceFragment;
import com.dralebex.dralebex.fragment.MessageFragment;
import com.dralebex.dralebex.fragment.MineFragment;
import com.dralebex.dralebex.view.BaseActivity;
import com.dralebex.dralebex.view.LiveViewBaseActivity;
import com.dralebex.dralebex.view.LoginActivity;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 主页Activity
 */
public class MainActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, BackHandlerFragment.BackHandledInterface {
    /**
     * Action that mReceiver rebroadcasts across the app when it receives the go-to-message action.
     */
    public static final String ACTION_MAIN_GO_MESSAGE_CLOUD_STORAGE = "com.dralebex.dralebex.api.ACTION_MAIN_GO_MESSAGE_CLOUD_STORAGE";
    /**
     * Broadcast by checkEntrance whenever a push routes the user to the message page instead of
     * the live view.
     */
    public static final String ACTION_NEED_TO_REFRESH = "com.dralebex.dralebex.api.ACTION_NEED_TO_REFRESH";
    /**
     * Window in milliseconds within which a second back press exits; it is also the delay after
     * which the first press is forgotten.
     */
    private static long HEADWAY = 2000;
    /**
     * Page order is fixed by initView: index 0 is device, 1 is message and 2 is mine, matching the
     * tab positions used by refreshBottomBar.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private ViewPager viewPager;
    private MainPagerAdapter adapter;
    private LinearLayout ltDev;
    private LinearLayout ltLive;
    private LinearLayout ltMine;
    private TextView tvDev;
    private TextView tvLive;
    private TextView tvMine;
    private ImageView ivDev;
    private ImageView ivLive;
    private ImageView ivMine;
    private String TAG = "MainActivity >>>";
    private BackHandlerFragment mBackHanderFragment;

    /**
     * Registered in onCreate and unregistered in onDestroy. Its filter holds only the
     * go-to-message action, so the forwarded broadcast does not loop back here.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.dralebex.dralebex.api.ACTION_MAIN_GO_MESSAGE":
                    //转发广播
                    App.getInstance().sendBroadcast(new Intent(ACTION_MAIN_GO_MESSAGE_CLOUD_STORAGE));
                    refreshBottomBar(1);
                    break;
            }
        }
    };
    /**
     * Time of the first back press in a pending pair; 0 means no press is pending.
     */
    private long firstBackMs = 0;
    /**
     * Created when the activity is constructed, so the reset runnable posted by isTwicePress runs
     * on the main thread.
     */
    private Handler mHandler = new Handler();

    /**
     * 包装广播过滤器
     */
    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dralebex.dralebex.api.ACTION_MAIN_GO_MESSAGE");
        return filter;
    }

    /**
     * Routes an intent that carries a PushInfo extra; any other intent, including one without the
     * extra, leaves the screen unchanged.
     */
    private void checkEntrance(Intent intent) {
        intent.getIntExtra("TYPE_PUSH_CLICKED", -1);
        Serializable data = intent.getSerializableExtra("pushInfo");
        // A missing timestamp defaults to -1, which makes range larger than the current time, so
        // the one-minute check below sends such pushes to the message page.
        long notifyTime = intent.getLongExtra("notify_time", -1L);
        long current = System.currentTimeMillis();
        long range = current - notifyTime;
        Logger.logDebug(TAG, "checkEntrance: " + current + ">>" + notifyTime +
                ">>" + range);
        // Example: notified at 1000 ms and handled at 61500 ms gives range 60500, which is over
        // 60000, so a type "1" or "100" push opens the message page, not the live view.
        if (data instanceof PushInfo) {
            PushInfo pushInfo = (PushInfo) data;
            String msgType = pushInfo.getType();
            switch (msgType){
                case "1":
                case "100":{
                    if (range > 60000) {
                        //超过1分钟，不跳转直播界面，跳转到消息界面
                        sendBroadcast(new Intent("com.dralebex.dralebex.api.ACTION_NEED_CHANGE_PAGE"));
                        sendBroadcast(new Intent(ACTION_NEED_TO_REFRESH));
                        // The page change listener is already attached by this point, so
                        // onPageSelected refreshes the bottom bar to tab 1.
                        viewPager.setCurrentItem(1);
                        return;
                    }
                    //自动打开直播界面
                    LiveViewBaseActivity.gotoLiveActivity(this, pushInfo.getDeviceId(), pushInfo.getGuid(), 1, 0, pushInfo);
                    break;
                }
                default:{
                    sendBroadcast(new Intent("com.dralebex.dralebex.api.ACTION_NEED_CHANGE_PAGE"));
                    sendBroadcast(new Intent(ACTION_NEED_TO_REFRESH));
                    viewPager.setCurrentItem(1);
                    break;
                }
            }
        }
    }

    /**
     * Pending work is read only when storage permission is granted. The not_support_j2v flag in
     * the "config" preferences returns early, which also skips the CacheCleaner below.
     */
    private void checkJpegData() {
        if (PermissionChecker.hasStoragePermission(this)) {
            SharedPreferences sp = App.getInstance().getApplicationContext()
                    .getSharedPreferences("config", Context.MODE_PRIVATE);
            boolean notSupportJ2V = sp.getBoolean("not_support_j2v", false);
            if (notSupportJ2V) {
                return;
            }
            //检测缓存jpeg文件夹
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<Map<String, Object>> dataList = Mp4Manager.loadWorkList(MainActivity.this);
                    if (dataList != null && dataList.size() > 0) {
                        Mp4Manager mp4Manager = new Mp4Manager(dataList, MainActivity.this);
                        mp4Manager.startNextWork();
                        return;
                    }
                    //文件夹为空，删除文件
                    String filePath = FileUtils.getJpegCacheDirPath();
                    File file = new File(filePath);
                    AppUtils.deleteFile(file);
                }
            }).start();
        }
        // Without storage permission this is the only step taken.
        CacheCleaner cacheCleaner = new CacheCleaner(this);
        cacheCleaner.start();
    }

    /**
     * 显示权限未授权提示
     */
    private void showOverlayPermissionDialog() {
        // Shown only on API levels above P and only while the app cannot draw overlays. The dialog
        // is not cancelable, so the user must pick a button.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && !Settings.canDrawOverlays(MainActivity.this)) {
            new AlertDialogFragment.Builder()
                    .setTitle(getString(R.string.TIP_TITLE))
                    .setMessage(getString(R.string.pic_permiss_ask))
                    .setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            // Opens the system overlay settings for this package; request code 0
                            // is passed to startActivityForResult.
                            startActivityForResult(intent, 0);
                            dialog.cancel();
                        }
                    })
                    .setCancelable(false)
                    .build()
                    .show(getSupportFragmentManager(), "dialog");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The receiver is registered before any view exists. Its onReceive runs on the main
        // thread, after onCreate finishes.
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Tiramisu on, the not-exported flag limits delivery to broadcasts from within
            // this app.
            registerReceiver(mReceiver, getFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, getFilter());
        }
        setContentView(R.layout.main_layout);
        PushManager.startPush(App.getInstance());
        // initView must come before initEvent and checkEntrance, because both use viewPager and
        // the tab layouts it looks up.
        initView();
        initEvent();
        checkEntrance(getIntent());
        ApiManager.getInstance().getUserInfo(LoginActivity.getLoginToken());
        //检测悬浮窗权限
        if (!OverlayPermissionHelper.hasPermission(this)) {
            // Both buttons end with cancel, and the cancel listener chains into
            // showOverlayPermissionDialog, so the second overlay check follows this dialog.
            new AlertDialogFragment.Builder()
                    .setTitle(getString(R.string.SYS_MSG))
                    .setMessage(getString(R.string.overlay_permission))
                    .setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            OverlayPermissionHelper.requestPermission(MainActivity.this);
                            dialog.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showOverlayPermissionDialog();
                        }
                    })
                    .build()
                    .show(getSupportFragmentManager(), "dialog");
        } else {
            showOverlayPermissionDialog();
        }
        // Runs after the dialogs are shown; the dialogs do not block it.
        checkJpegData();
        PushTokenManager.getInstance().enqueue(2);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Looks up the bar views, fills fragments by position, reusing restored instances where they
     * exist, and selects tab 0. The page listener is not attached yet, so this first selection
     * does not go through onPageSelected.
     */
    private void initView() {
        ltDev = findViewById(R.id.lt_dev);
        ltLive = findViewById(R.id.lt_live);
        ltMine = findViewById(R.id.lt_mine);

        tvDev = findViewById(R.id.tv_dev);
        tvLive = findViewById(R.id.tv_live);
        tvMine = findViewById(R.id.tv_mine);

        ivDev = findViewById(R.id.iv_dev);
        ivLive = findViewById(R.id.iv_live);
        ivMine = findViewById(R.id.iv_mine);

        viewPager = findViewById(R.id.viewpager);
        fragments.add(getFragmentByTag(viewPager.getId(), 0));
        fragments.add(getFragmentByTag(viewPager.getId(), 1));
        fragments.add(getFragmentByTag(viewPager.getId(), 2));
        adapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        refreshBottomBar(0);
    }

    /**
     * Each tab layout's click stream feeds onClick, which maps the view id to a page index.
     */
    @SuppressLint("CheckResult")
    private void initEvent() {
        RxViews.clicks(ltDev).subscribe(this::onClick);
        RxViews.clicks(ltLive).subscribe(this::onClick);
        RxViews.clicks(ltMine).subscribe(this::onClick);
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkEntrance(intent);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        System.out.println(TAG + "onPageSelected >>position=" + position);
        refreshBottomBar(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lt_dev:
                refreshBottomBar(0);
                break;
            case R.id.lt_live:
                refreshBottomBar(1);
                break;
            case R.id.lt_mine:
                refreshBottomBar(2);
                break;
            default:
                break;
        }
    }

    /**
     * Resets all three tabs to their default icon and color, highlights the tab for pos, then
     * moves the pager. Positions outside 0 to 2 leave every tab in the default state.
     */
    private void refreshBottomBar(int pos) {
        initBottomBar();
        switch (pos) {
            case 0:
                ivDev.setBackgroundResource(R.drawable.dev_n);
                tvDev.setTextColor(getResources().getColor(R.color.iconP));
                break;
            case 1:
                ivLive.setBackgroundResource(R.drawable.message_p);
                tvLive.setTextColor(getResources().getColor(R.color.iconP));
                break;
            case 2:
                ivMine.setBackgroundResource(R.drawable.mine_p);
                tvMine.setTextColor(getResources().getColor(R.color.iconP));
                break;
            default:
                break;
        }
        viewPager.setCurrentItem(pos);
    }

    private void initBottomBar() {
        ivDev.setBackgroundResource(R.drawable.dev_d);
        ivLive.setBackgroundResource(R.drawable.message_d);
        ivMine.setBackgroundResource(R.drawable.mine_d);
        tvDev.setTextColor(getResources().getColor(R.color.app_bar_bg));
        tvLive.setTextColor(getResources().getColor(R.color.app_bar_bg));
        tvMine.setTextColor(getResources().getColor(R.color.app_bar_bg));
    }

    /**
     * FragmentPagerAdapter tags the fragments it adds as "android:switcher:<viewId>:<position>".
     * After the activity is recreated, the manager restores them under those tags, so they are
     * reused here, not duplicated. Position 0 builds a DeviceFragment, 1 a MessageFragment, and
     * any other value a MineFragment.
     */
    public Fragment getFragmentByTag(int viewId, int positon) {
        Fragment fragement = getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewId + ":" + positon);
        if (fragement != null) {
            return fragement;
        } else {
            switch (positon) {
                case 0:
                    fragement = new DeviceFragment();
                    break;
                case 1:
                    fragement = new MessageFragment();
                    break;
                default:
                    fragement = new MineFragment();
                    break;
            }
            return fragement;
        }
    }

    @Override
    public void onBackPressed() {
        // A registered fragment that returns true consumes the press.
        if (mBackHanderFragment != null && mBackHanderFragment.onBackPressed()) {
            // Fragment handled
            return;
        } else {
            // Fragment not handled
            int backStackCnt = getSupportFragmentManager().getBackStackEntryCount();
            // With an empty back stack, the first press shows the exit toast and only a second
            // press within HEADWAY finishes the activity; otherwise the top back stack entry is
            // popped.
            if (backStackCnt == 0) {
                if (isTwicePress()) {
                    super.onBackPressed();
                } else {
                    App.showToast(getString(R.string.ExitApp));
                }
            } else {
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    /**
     * The first call records the time and schedules a reset after HEADWAY. A later call returns
     * true if it comes within HEADWAY. Example: first press at 0 ms, second at 1500 ms gives
     * period 1500, which is at most 2000, so the app exits; after the reset at 2000 ms the next
     * press starts a new pair.
     */
    private boolean isTwicePress() {
        if (firstBackMs == 0) {
            firstBackMs = System.currentTimeMillis();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    firstBackMs = 0;
                }
            }, HEADWAY);
            return false;
        } else {
            long period = System.currentTimeMillis() - firstBackMs;
            return period <= HEADWAY;
        }
    }

    @Override
    public void setSelectedFragment(BackHandlerFragment selectedFragment) {
        this.mBackHanderFragment = selectedFragment;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OverlayPermissionHelper.cleanup();
        MessageDateManager.release();
        MessageManager.clearInstance();
        // Pairs with the registration in onCreate.
        unregisterReceiver(mReceiver);
    }

    /**
     * Serves the prebuilt fragments list, so the page count is the three entries added in
     * initView. getItem is used only for pages the FragmentManager does not already hold under
     * their tag.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {
        public MainPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
