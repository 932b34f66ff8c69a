/*
 * Shows one device's cloud audio list with download, playback, share and delete actions. Refresh
 * and load-more set the page and ask ApiManager for that page, and the reply arrives later as a
 * broadcast. mReceiver merges the reply with existing Aria download tasks and with the host's
 * current play tag, then replaces or appends adapter rows. Adapter callbacks create, resume or
 * stop Aria downloads, and their progress returns through the listener proxy into running and
 * taskComplete. The receiver and the Aria registration exist only between onCreateView and
 * onDestroyView.
 */
package com.dralebex.dralebex.fragment;

import app.api.ApiManager;
import app.media.AppUtils;
import app.media.FileUtils;
import app.model.CycleRange;
import app.ui.binding.FragmentCloudListBinding;
import app.ui.list.DownloadAdapter;
import swipe.ButtonLabel;
import swipe.ItemTouchHelperCallback;
import audio.AudioPlayHost;
import app.cloud.CloudAudioItem;
import rx.RxViews;

import android.annotation.SuppressLint;
import android.app.Activity;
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.AriaConfig;
import com.arialyy.aria.core.common.AbsEntity;
import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.core.task.DownloadTask;
import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.dialog.FileOperateDialog;
import com.dralebex.dralebex.view.AudioPlayActivity;
import com.dralebex.dralebex.view.ContinuePayActivity;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class CloudListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, DownloadAdapter.DownloadListener, FileOperateDialog.CloudOperateListener {
    /**
     * Request code for ContinuePayActivity; onActivityResult checks it together with RESULT_OK
     * before it finishes the host activity.
     */
    public static final int CODE_CONTINUE_PAY = 10;

    /**
     * Read from the fragment arguments in onCreateView and dereferenced in onViewCreated, so the
     * arguments must carry this entry.
     */
    private CycleRange audioPerInfo = null;
    private FragmentCloudListBinding mBinding;
    private DownloadAdapter cloudFileListAdapter;
    private String uid = "";
    /**
     * Page index sent to getDeviceAudioList: page 0 replaces the list and any other page appends
     * to it. It starts at -1, so a first onLoadMoreList call asks for page 0, which also replaces.
     */
    private int page = -1;
    /**
     * Registered in onCreateView and unregistered in onDestroyView; it handles the list and delete
     * replies that the API layer broadcasts.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String message = intent.getStringExtra("message");
            if (action != null) {
                switch (action) {
                    case "com.dralebex.dralebex.api.ACTION_GET_DEVICE_ADUIO_LIST":
                        // The spinner is stopped for every outcome, including errors and an
                        // expired token.
                        mBinding.refreshLayout.setRefreshing(false);
                        if ("success".equals(message)) {
                            List<CloudAudioItem> cloudFileInfoList = (List<CloudAudioItem>) intent.getSerializableExtra("CloudFileList");
                            //查询下载任务
                            List<AbsEntity> tasks = Aria.download(this).getTotalTaskList();
                            for (int i = 0; i < tasks.size(); i++) {//遍历下载任务 ,同步列表中的下载任务

                                for (int j = 0; j < cloudFileInfoList.size(); j++) {

                                    // A task key is the download URL, because downLoadFile loads
                                    // by that key. The first matching row takes the task percent
                                    // and gets status 2 at 100 percent, otherwise status 3.
                                    // Example: a task at 40 percent sets progress 40 and status 3.
                                    if (tasks.get(i).getKey().equals(cloudFileInfoList.get(j).getUrl())) {
                                        cloudFileInfoList.get(j).setProgress(tasks.get(i).getPercent());
                                        int status;
                                        if (tasks.get(i).getPercent() == 100) {
                                            status = 2;
                                        } else {
                                            status = 3;

                                        }
                                        cloudFileInfoList.get(j).setStatus(status);
                                        break;
                                    }

                                }

                            }

                            // This pass runs after the download pass, so the row whose URL equals
                            // the host's play tag ends with status 4 even when it also has a task.
                            if (getActivity() instanceof AudioPlayHost) {
                                String cloudKey = ((AudioPlayHost) getActivity()).getPlayTag();
                                if (!TextUtils.isEmpty(cloudKey)) {
                                    for (int i = 0; i < cloudFileInfoList.size(); i++) {

                                        if (cloudKey.equals(cloudFileInfoList.get(i).getUrl())) {
                                            cloudFileInfoList.get(i).setStatus(4);
                                            break;
                                        }
                                    }
                                }
                            }
                            // A refresh at page 0 replaces every row, while later pages are
                            // appended.
                            if (page == 0) {
                                cloudFileListAdapter.replaceItems(cloudFileInfoList);

                            } else {
                                cloudFileListAdapter.addItems(cloudFileInfoList);
                            }


                        } else if ("invalid token".equals(message)) {
                            // An expired token shows a toast and closes the host activity.
                            App.showToast(getString(R.string.act_lg_token_tip));
                            getActivity().finish();
                        } else {
                            App.showToast(getString(R.string.act_lg_net_work_error));
                        }

                        break;
                    case "com.dralebex.dralebex.api.ACTION_DEL_DEVICE_ADUIO":
                        if ("success".equals(message)) {
                            App.showToast(getString(R.string.act_wifi_success));
                            // The broadcast carries the deleted ids, and only those rows are
                            // removed, only on success.
                            List ids = (List) intent.getSerializableExtra("ids");
                            cloudFileListAdapter.removeByIds(ids);
                        } else if ("invalid token".equals(message)) {
                            App.showToast(getString(R.string.act_lg_token_tip));
                            getActivity().finish();
                        } else {
                            App.showToast(getString(R.string.act_wifi_failure));
                        }

                        break;
                }
            }
        }

    };

    public CloudListFragment() {

    }

    @Override
    public void downLoadFile(String key, String path) {

        // Creates an Aria task keyed by the URL, with max speed 512, that writes to path. The row
        // is marked pending at once instead of waiting for the first running callback.
        Aria.download(this)
                .setMaxSpeed(512).load(key)
                .setFilePath(path)
                .create();
        cloudFileListAdapter.markPending(key);
    }

    @Override
    public void itemClick(CloudAudioItem audioItem) {
        // The dialog reports the chosen action back through operate.
        FileOperateDialog operateDialog = FileOperateDialog.newInstance(audioItem);
        operateDialog.setCloudFileOperate(this);
        operateDialog.show(getChildFragmentManager(), FileOperateDialog.class.getSimpleName());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for CODE_CONTINUE_PAY closes the host; any other result leaves the
        // list in place.
        if (requestCode == CODE_CONTINUE_PAY && resultCode == Activity.RESULT_OK) {
            if (getActivity() != null) {
                getActivity().finish();
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBinding = FragmentCloudListBinding.inflate(inflater, container, false);
        // requireArguments throws when the fragment has no arguments, so it must be created with
        // both entries.
        audioPerInfo = (CycleRange) requireArguments().getSerializable("AduioPerInfo");
        uid = requireArguments().getString("uid");
        // Pairs with unRegister in onDestroyView; the proxy's running and complete callbacks are
        // routed to this fragment while it is registered.
        Aria.download(this).register();
        AriaConfig.getInstance().getAConfig().setLogLevel(8);
        // On API 33 and above the receiver is registered with RECEIVER_NOT_EXPORTED, so other
        // apps' broadcasts cannot reach it; older versions take no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(mReceiver, getFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mReceiver, getFilter());
        }

        return mBinding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the onCreateView registrations before mBinding is cleared, so no further
        // broadcast reaches a receiver that reads the binding.
        getActivity().unregisterReceiver(mReceiver);
        Aria.download(this).unRegister();
        mBinding = null;
    }

    @Override
    public void onLoadMoreList() {
        // getData reads page, so the increment has to come first.
        page++;
        getData();
    }

    @Override
    public void onRefresh() {
        // Resets paging so that the reply replaces the adapter contents.
        page = 0;
        getData();
    }

    @SuppressLint("CheckResult")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initSwipe();
        // Example: a cycle time of 30 gives the label, a full-width colon, then "30" and the
        // days suffix (the cycle is in days).
        mBinding.tvCount.setText(String.format(Locale.getDefault(), "%s：%d%s", getString(R.string.audio_count), audioPerInfo.getCycleTime(), getString(R.string.time_sec)));
        mBinding.tvDateRange.setText(String.format(Locale.getDefault(), "%s：%s", getString(R.string.date_range), audioPerInfo.getDateRange()));
        mBinding.refreshLayout.setOnRefreshListener(this);
        // Each click on btnPay opens ContinuePayActivity for a result with type 0 and this uid;
        // the result returns under CODE_CONTINUE_PAY.
        RxViews.clicks(mBinding.btnPay).subscribe(new Consumer<View>() {
            @Override
            public void accept(View view) {
                Intent intent = new Intent(getContext(), ContinuePayActivity.class);
                intent.putExtra("type", 0);
                intent.putExtra("uid", uid);
                startActivityForResult(intent, CODE_CONTINUE_PAY);
            }
        });
    }

    @Override
    public void operate(int action, CloudAudioItem audioItem) {
        // Action 1 shares; every other value deletes.
        if (action == 1) {
            shareAudio(audioItem);
        } else {
            deleteCloudAudio(audioItem);
        }
    }


    @Override
    public void play(String key, String path) {
        // A path ending in wav, in any case, opens AudioPlayActivity; for example "clip.WAV" goes
        // there. Other paths go to FileUtils.openFile, and only when that returns false does the
        // host play them.
        if (!TextUtils.isEmpty(path) && path.toLowerCase().endsWith("wav")) {
            Intent intent = new Intent(getActivity(), AudioPlayActivity.class);
            intent.putExtra("EXTRA_PATH", path);
            startActivity(intent);
        } else if (!FileUtils.openFile(getActivity(), new File(path))) {
            if (getActivity() instanceof AudioPlayHost) {
                ((AudioPlayHost) getActivity()).playVoice(key, path, 0);
            }
        }
    }

    protected void running(DownloadTask task) {
        // Marks the row pending on every progress callback, then writes the percent, so the row
        // stays in its running state while data arrives.
        cloudFileListAdapter.markPending(task.getKey());
        cloudFileListAdapter.updateProgress(task.getKey(), task.getPercent());

    }

    @Override
    public void start(String key) {

        // One key may match several stored entities, and each is resumed by its id. A null result
        // returns before the row is marked.
        List<DownloadEntity> entities = Aria.download(this).getDownloadEntity(key);
        if (entities == null) {
            return;
        }
        for (DownloadEntity entity : entities) {
            Aria.download(this).load(entity.getId()).resume();
        }

        cloudFileListAdapter.markPending(key);
    }

    @Override
    public void stop(String key) {
        //全部停止下载的任务
        List<DownloadEntity> entities = Aria.download(this).getDownloadEntity(key);
        if (entities == null) {
            return;
        }
        // Stops every entity stored under the key, then marks the row failed in the adapter.
        for (DownloadEntity entity : entities) {
            Aria.download(this).load(entity.getId()).stop();
        }
        cloudFileListAdapter.markFailed(key);
    }

    public void stopPlay(String key, String path) {
        if (getActivity() instanceof AudioPlayHost) {
            ((AudioPlayHost) getActivity()).stopVoice(key, path, 0);
        }
    }

    void taskComplete(DownloadTask task) {
        // Writes the final percent before the completed mark, so the row ends with both.
        cloudFileListAdapter.updateProgress(task.getKey(), task.getPercent());
        cloudFileListAdapter.markCompleted(task.getKey());

    }

    /**
     * Does nothing while the adapter is null, that is, before initSwipe has run in onViewCreated.
     */
    public void updateAdapterPlayState(String uuid, boolean isPlay) {
        if (cloudFileListAdapter != null) {
            cloudFileListAdapter.markActive(uuid, isPlay);
        }
    }


    private void deleteCloudAudio(CloudAudioItem item) {
        // Stops playback of the item first. The row is removed only later, when the delete
        // broadcast reports success.
        stopPlay(item.getUrl(), item.getPath());
        ApiManager.getInstance().deleteAudio(item.getId());
    }

    private void getData() {
        // Requests 20 items for the current page; the result comes back as the list broadcast
        // rather than as a return value.
        ApiManager.getInstance().getDeviceAudioList(uid, 20, page, 0L, 2000000000L);
    }

    private IntentFilter getFilter() {
        IntentFilter intentFilter = new IntentFilter();
        // Both actions must match the strings in mReceiver's switch, or those replies are never
        // delivered.
        intentFilter.addAction("com.dralebex.dralebex.api.ACTION_GET_DEVICE_ADUIO_LIST");
        intentFilter.addAction("com.dralebex.dralebex.api.ACTION_DEL_DEVICE_ADUIO");

        return intentFilter;
    }

    private void initSwipe() {

        ItemTouchHelperCallback swipeItemTouchHandle = new ItemTouchHelperCallback(false, new ItemTouchHelperCallback.SwipeCallback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

                return 1;

            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

            }

            @Override
            public void onButtonClick(ItemTouchHelperCallback itemTouchHelper, RecyclerView.ViewHolder viewHolder, ButtonLabel label) {
                super.onButtonClick(itemTouchHelper, viewHolder, label);

                // The position is read at click time, and the label picks the action: the
                // adapter's alertLabel deletes, and any other label shares.
                int position = viewHolder.getAdapterPosition();

                if (label == cloudFileListAdapter.alertLabel) {
                    deleteCloudAudio(cloudFileListAdapter.getItem(position));
                } else {
                    shareAudio(cloudFileListAdapter.getItem(position));
                }


                // Closes the open swipe menu after either action.
                itemTouchHelper.close();
            }
        });
        swipeItemTouchHandle.attachToRecyclerView(mBinding.recyclerView);
        // Default item params are full width with wrap-content height, so rows span the list.
        mBinding.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()) {
            @Override
            public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        // The adapter is created only here, so the receiver and the download callbacks that use
        // cloudFileListAdapter depend on onViewCreated having run.
        cloudFileListAdapter = new DownloadAdapter(this);
        mBinding.recyclerView.setAdapter(cloudFileListAdapter);

    }

    private void shareAudio(CloudAudioItem audioItem) {
        // Shares the file at the item's local path, with the share hint as the title text.
        AppUtils.shareFile(getContext(), getString(R.string.audio_share_hint), "", "", audioItem.getPath());
    }
}
