/*
 * Hosts three pager pages (server messages, cloud files, local album) and drives cloud-file
 * downloads through Aria. Tab clicks and two broadcast actions all switch pages by calling
 * doAnimation, which recolours the tabs and slides an indicator, and then vp.setCurrentItem. The
 * keyModels list holds the files tracked as downloads; the create, start, stop and remove methods
 * change Aria tasks, set each file's load state, and then refresh the CloudFragment page and the
 * download dialog. Aria's running and completion events arrive through the listener proxy and are
 * matched back to keyModels by URL.
 */
package com.dralebex.dralebex.fragment;

import app.cloud.CloudFile;
import app.download.DownloadManager;
import rx.RxViews;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.AriaConfig;
import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.core.task.DownloadTask;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.adapter.ViewPagerFragmentAdapter;
import com.dralebex.dralebex.dialog.CloudDownloadDialog;

import java.util.ArrayList;
import java.util.List;

public class MessageFragment extends Fragment implements View.OnClickListener, CloudDownloadDialog.Callback2 {
    /**
     * Broadcast action that makes the pager show page 0; the receiver also handles a cloud-storage
     * action that shows page 1.
     */
    public static final String ACTION_NEED_CHANGE_PAGE = "com.dralebex.dralebex.api.ACTION_NEED_CHANGE_PAGE";
    private String TAG = "MessageFragment>>";
    private ViewPager vp;
    private View vAnim;
    private List<Fragment> fragments = new ArrayList<>();
    private ImageView ivLoad;
    private TextView tvAlarmLog;
    private TextView tvAlbum;
    private TextView tvCloud;
    /**
     * Files tracked as downloads: entries are added on create or resume, kept unique by cloud file
     * id, found by URL, and removed on cancel or completion; the same list is handed to the
     * download dialog.
     */
    private List<CloudFile> keyModels = new ArrayList<>();
    private CloudDownloadDialog downloadDialog = null;

    /**
     * Last value passed to setUserVisibleHint, forwarded to each page so the children know whether
     * the parent is showing.
     */
    private boolean isFragmentCanView = false;

    public MessageFragment() {
    }

    /**
     * This can run before onCreateView fills fragments, hence the size check; the casts assume
     * initView's page order of 0 ServerMessageFragment, 1 CloudFragment, 2 LocalAlbumFragment.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isFragmentCanView = isVisibleToUser;
        if (fragments.size() > 0) {
            ((ServerMessageFragment) fragments.get(0)).setParentFragmentCanView(isFragmentCanView);
            ((CloudFragment) fragments.get(1)).setParentFragmentCanView(isFragmentCanView);
            ((LocalAlbumFragment) fragments.get(2)).setParentFragmentCanView(isFragmentCanView);
        }
        // Hiding this fragment stops the shared DownloadManager and clears its stored user id.
        if (!isVisibleToUser) {
            DownloadManager.getInstance().stop(true, false, 11);
            DownloadManager.getInstance().clearUserId();
        }
    }

    /**
     * The receiver and Aria are registered here and released in onDestroyView, so each creation of
     * the view is matched by one release.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_message, container, false);
        // The flag overload exists only from API 33; older releases use the plain overload.
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(mReceiver, getFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mReceiver, getFilter());
        }
        // Lets Aria deliver this fragment's task events, which reach running and taskComplete
        // through the listener proxy.
        Aria.download(this).register();
        AriaConfig.getInstance().getAConfig().setLogLevel(3);
        initView(view);
        initEvent();
        return view;
    }

    @SuppressLint("CheckResult")
    private void initEvent() {
        // Clicks go through RxViews into onClick, which tells the four views apart by id.
        RxViews.clicks(tvAlarmLog).subscribe(this::onClick);
        RxViews.clicks(tvAlbum).subscribe(this::onClick);
        RxViews.clicks(tvCloud).subscribe(this::onClick);
        RxViews.clicks(ivLoad).subscribe(this::onClick);
    }

    private void initView(View view) {
        vp = view.findViewById(R.id.vp);
        tvAlarmLog = view.findViewById(R.id.tv_alarm_log);
        ivLoad = view.findViewById(R.id.iv_load);
        tvAlbum = view.findViewById(R.id.tv_album);
        tvCloud = view.findViewById(R.id.tv_cloud);
        vAnim = view.findViewById(R.id.v_anim);
        // Cleared first because onCreateView can run again after the view is destroyed, and the
        // adapter and index casts expect exactly three pages.
        fragments.clear();
        fragments.add(getFragmentByTag(MessageFragment.this, vp.getId(), 0));
        fragments.add(getFragmentByTag(MessageFragment.this, vp.getId(), 1));
        fragments.add(getFragmentByTag(MessageFragment.this, vp.getId(), 2));
        // With three pages, a limit of 2 keeps every page alive whichever one is shown, so the
        // child fragments reached by index stay in memory.
        vp.setOffscreenPageLimit(2);
        vp.setAdapter(new ViewPagerFragmentAdapter(getChildFragmentManager(), fragments));
        // Sets the tab colours and icon visibility at once; the indicator position is computed
        // again in the posted task.
        doAnimation(tvAlarmLog, 0);
        // Posted so the indicator is placed for whichever page the pager actually holds once the
        // views are attached and their screen positions can be read.
        vp.post(new Runnable() {
            @Override
            public void run() {
                if (vp.getCurrentItem() == 0) {
                    doAnimation(tvAlarmLog, 0);
                } else if (vp.getCurrentItem() == 1) {
                    doAnimation(tvCloud, 1);
                } else if (vp.getCurrentItem() == 2) {
                    doAnimation(tvAlbum, 2);
                }
            }
        });
        ((ServerMessageFragment) fragments.get(0)).setParentFragmentCanView(isFragmentCanView);
        ((CloudFragment) fragments.get(1)).setParentFragmentCanView(isFragmentCanView);
        ((LocalAlbumFragment) fragments.get(2)).setParentFragmentCanView(isFragmentCanView);
    }

    /**
     * Builds the tag "android:switcher:<pagerId>:<position>", the name androidx
     * FragmentPagerAdapter gives its pages, so a page the child FragmentManager already holds is
     * reused; otherwise a new one is made, and any position other than 0 or 1 yields a
     * LocalAlbumFragment.
     */
    public Fragment getFragmentByTag(Fragment fragment, int id, int position) {
        String name = "android:switcher:" + id + ":" + position;
        FragmentManager manager = fragment.getChildFragmentManager();
        Fragment fragment1 = manager.findFragmentByTag(name);
        if (fragment1 == null) {
            if (position == 0) {
                fragment1 = new ServerMessageFragment();
                return fragment1;
            } else if (position == 1) {
                fragment1 = new CloudFragment();
                return fragment1;
            } else {
                fragment1 = new LocalAlbumFragment();
                return fragment1;
            }
        } else {
            return fragment1;
        }
    }

    /**
     * Both actions handled by mReceiver; on API 33 and above it is registered as not exported, so
     * only this app's broadcasts reach it there.
     */
    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NEED_CHANGE_PAGE);
        filter.addAction("com.dralebex.dralebex.api.ACTION_MAIN_GO_MESSAGE_CLOUD_STORAGE");
        return filter;
    }

    /**
     * Each handled action updates the tabs first and then the pager, the same order the tab clicks
     * use; any other action is ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case ACTION_NEED_CHANGE_PAGE:
                    doAnimation(tvAlarmLog, 0);
                    vp.setCurrentItem(0);
                    break;
                case "com.dralebex.dralebex.api.ACTION_MAIN_GO_MESSAGE_CLOUD_STORAGE":
                    doAnimation(tvCloud,1);
                    vp.setCurrentItem(1);
                    break;
            }
        }
    };

    /**
     * The download icon opens the download dialog; each tab selects its page: alarm log 0, cloud
     * 1, album 2.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_load:
                showLoadManagerDialog();
                break;
            case R.id.tv_alarm_log:
                doAnimation(tvAlarmLog, 0);
                vp.setCurrentItem(0);

                break;
            case R.id.tv_album:
                doAnimation(tvAlbum, 2);
                vp.setCurrentItem(2);

                break;
            case R.id.tv_cloud:
                doAnimation(tvCloud, 1);
                vp.setCurrentItem(1);

                break;
        }
    }

    //显示加载管理的Dialog
    private void showLoadManagerDialog() {
        // One dialog is kept and reused with the current keyModels; show is skipped when it is
        // already added, since adding the same fragment twice makes the FragmentManager throw.
        if (downloadDialog == null) {
            downloadDialog = new CloudDownloadDialog(this, keyModels);
        } else {
            downloadDialog.setData(keyModels);
        }
        if (!downloadDialog.isAdded()) {
            downloadDialog.show(getChildFragmentManager(), CloudDownloadDialog.class.getSimpleName());
        }
    }

    /**
     * Highlights the tab for position, shows the download icon only on the cloud page, and slides
     * vAnim by the tab's horizontal screen distance from tvAlarmLog.
     */
    private void doAnimation(View tv, int position) {
        int[] location = new int[2];
        tvAlarmLog.getLocationOnScreen(location);

        int[] locationTv = new int[2];
        tv.getLocationOnScreen(locationTv);

        // Example: tvAlarmLog at x=40 and tvCloud at x=400 give transX 360, while tvAlarmLog
        // itself gives 0; a tab to the left of tvAlarmLog would give a negative value, which is
        // clamped to 0.
        int transX = locationTv[0] - location[0];
        if (transX < 0) {
            transX = 0;
        }
        if (position == 0) {
            tvAlarmLog.setTextColor(getResources().getColor(R.color.main_orange));
            tvCloud.setTextColor(getResources().getColor(R.color.main_black));
            tvAlbum.setTextColor(getResources().getColor(R.color.main_black));
            ivLoad.setVisibility(View.INVISIBLE);
        } else if (position == 1) {
            tvAlarmLog.setTextColor(getResources().getColor(R.color.main_black));
            tvCloud.setTextColor(getResources().getColor(R.color.main_orange));
            tvAlbum.setTextColor(getResources().getColor(R.color.main_black));
            ivLoad.setVisibility(View.VISIBLE);
        } else {
            tvAlarmLog.setTextColor(getResources().getColor(R.color.main_black));
            tvCloud.setTextColor(getResources().getColor(R.color.main_black));
            tvAlbum.setTextColor(getResources().getColor(R.color.main_orange));
            ivLoad.setVisibility(View.INVISIBLE);
        }
        // Tabs are disabled while the indicator moves and re-enabled when the animation ends, so a
        // click cannot start a second slide midway.
        vAnim.animate()
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        setViewEnable(false);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setViewEnable(true);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                })
                .translationX(transX)
                .start();
    }

    /**
     * Only the three tab texts are toggled; the download icon keeps its enabled state.
     */
    private void setViewEnable(boolean enable) {
        tvAlarmLog.setEnabled(enable);
        tvAlbum.setEnabled(enable);
        tvCloud.setEnabled(enable);
    }

    /**
     * Releases the receiver and Aria registrations made in onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(mReceiver);
        Aria.download(this).unRegister();
    }

    @Override
    public void onCloudDownloadDialogRemove(CloudFile keyModel) {
        removeLoadFile(keyModel);
    }

    /**
     * 移除一个文件
     *
     * @param keyModel key
     */
    public void removeLoadFile(CloudFile keyModel) {
        // Aria may hold several entities for one URL, and each is cancelled; when no entity list
        // comes back, the file's state, list entry and dialog stay unchanged.
        List<DownloadEntity> downloadEntitys = Aria.download(this).getDownloadEntity(keyModel.getUrl());
        if (downloadEntitys != null) {
            for (DownloadEntity entity : downloadEntitys) {
                Aria.download(this)
                        .load(entity.getId())
                        .ignoreCheckPermissions()
                        .cancel(true);
            }
            // State 0 and zero progress are written before CloudFragment and the dialog are
            // refreshed, so both redraw the file with the reset values.
            keyModel.setLoadState(0);
            keyModel.setProgress(0);
            ((CloudFragment) fragments.get(1)).notifyItem(keyModel);
            removeKeyModel(keyModel);
            if (downloadDialog != null && downloadDialog.isAdded()) {
                downloadDialog.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCloudDownloadDialogStop(CloudFile keyModel) {
        stopLoadFile(keyModel);
    }

    /**
     * 停止一个文件的下载
     *
     * @param keyModel key
     */
    public boolean stopLoadFile(CloudFile keyModel) {
        // Stops every Aria entity for the file's URL; it returns false and changes nothing when
        // Aria gives no entity list.
        List<DownloadEntity> downloadEntitys = Aria.download(this).getDownloadEntity(keyModel.getUrl());
        if (downloadEntitys != null) {
            for (DownloadEntity entity : downloadEntitys) {
                Aria.download(this)
                        .load(entity.getId())
                        .ignoreCheckPermissions()
                        .stop();
            }
            // Marks the file with state 3 before redrawing its row in the dialog and the cloud
            // page.
            keyModel.setLoadState(3);
            if (downloadDialog != null && downloadDialog.isAdded()) {
                downloadDialog.notifyItemChanged(keyModel);
            }
            ((CloudFragment) fragments.get(1)).notifyItem(keyModel);
            return true;
        }
        return false;
    }

    @Override
    public void onCloudDownloadDialogStart(CloudFile keyModel) {
        startLoadFile(keyModel);
    }

    /**
     * 开始一个文件的下载
     *
     * @param keyModel key
     */
    public boolean startLoadFile(CloudFile keyModel) {
        // Resumes the existing Aria entities for the URL, so this restarts only files that already
        // have a task; with no entity list it returns false and changes nothing.
        List<DownloadEntity> downloadEntitys = Aria.download(this).getDownloadEntity(keyModel.getUrl());
        if (downloadEntitys == null) {
            return false;
        }
        for (DownloadEntity entity : downloadEntitys) {
            Aria.download(this)
                    .load(entity.getId())
                    .ignoreCheckPermissions()
                    .resume();
        }
        keyModel.setLoadState(1);
        if (downloadDialog != null && downloadDialog.isAdded()) {
            downloadDialog.notifyItemChanged(keyModel);
        }
        ((CloudFragment) fragments.get(1)).notifyItem(keyModel);
        // Adding does nothing when a file with the same cloud file id is already tracked.
        addKeyModel(keyModel);
        return true;
    }

    /**
     * 下载一个文件
     *
     * @param keyModel key
     */
    public void downLoadFile(CloudFile keyModel) {
        // Creates a new Aria task for the URL, saving to the file's local path with the speed cap
        // of 512 passed to Aria; the file is then tracked so that later task events can be matched
        // to it by URL.
        Aria.download(this)
                .setMaxSpeed(512)
                .load(keyModel.getUrl())
                .ignoreCheckPermissions()
                .setFilePath(keyModel.getLocalPath())
                .create();
        addKeyModel(keyModel);
        if (downloadDialog != null && downloadDialog.isAdded()) {
            downloadDialog.notifyDataSetChanged();
        }
        keyModel.setLoadState(1);
        ((CloudFragment) fragments.get(1)).notifyItem(keyModel);
    }

    private void removeKeyModel(CloudFile keyModel) {
        if (keyModel == null) {
            return;
        }
        // Removes by the list's equals match; a null key, as taskComplete passes when the URL is
        // not tracked, is ignored above.
        keyModels.remove(keyModel);
    }

    private void addKeyModel(CloudFile keyModel) {
        if (keyModel != null) {
            // Linear scan that keeps one entry per cloud file id: a matching id returns early, so
            // repeated starts leave the list unchanged.
            for (int i = 0; i < keyModels.size(); i++) {
                if (keyModel.getCloudFilesId() == keyModels.get(i).getCloudFilesId()) {
                    return;
                }
            }
            this.keyModels.add(keyModel);
        }
    }

    /**
     * Finds a tracked file whose URL equals the given task key; returns null for an empty key or
     * when nothing matches.
     */
    private CloudFile getKeyModel(String keyStr) {
        if (TextUtils.isEmpty(keyStr)) {
            return null;
        }
        for (int i = 0; i < keyModels.size(); i++) {
            if (keyStr.equals(keyModels.get(i).getUrl())) {
                return keyModels.get(i);
            }
        }
        return null;
    }

    /**
     * Reached through the listener proxy when Aria finishes a task: forwards timestamp, key and
     * percent to the cloud page, then drops the file from keyModels and refreshes the dialog list.
     */
    void taskComplete(DownloadTask task) {
        CloudFile keyModel = getKeyModel(task.getKey());
        if (keyModel != null) {
            ((CloudFragment) fragments.get(1)).taskComplete(keyModel.getTimeStamp(), task.getKey(), task.getPercent());
        }
        removeKeyModel(keyModel);
        if (downloadDialog != null && downloadDialog.isAdded()) {
            downloadDialog.notifyDataSetChanged();
        }
    }

    /**
     * Reached through the listener proxy for each progress event; forwards a tracked file's
     * timestamp, key and percent to the cloud page, then refreshes its row in the dialog when the
     * dialog is showing.
     */
    protected void running(DownloadTask task) {
        CloudFile keyModel = getKeyModel(task.getKey());
        if (keyModel != null) {
            // a stopped download gets no progress updates
            if (keyModel.getVerifiedLoadState() == 3){
                return;
            }
            ((CloudFragment) fragments.get(1)).running(keyModel.getTimeStamp(), task.getKey(), task.getPercent());
        }
        if (downloadDialog != null && downloadDialog.isAdded()) {
            downloadDialog.notifyItemChanged(keyModel);
        }
    }

}
