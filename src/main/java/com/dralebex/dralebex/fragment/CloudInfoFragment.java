/*
 * Shows one date's cloud records in a list inside a parent CloudFragment pager and drives their
 * downloads. MessagePresenter fetches pages for the date held in time and calls back through the
 * CloudInfoView methods, which fill a lazily created RecordAdapter after merging progress from the
 * Aria download queue. Taps on a row go through adapterInterface to downLoadVideo, which picks
 * download, stop, resume or playback from the item's load state and hands the transfer itself to
 * the parent fragment. The parent pushes progress back through running, taskComplete and
 * notifyItem, and long-press deletion goes through the presenter to onDeleteMessage.
 */
package com.dralebex.dralebex.fragment;

import app.ui.binding.CloudInfoBinding;

import contract.CloudInfoView;

import app.cloud.CloudFile;

import app.media.Logger;
import app.media.PermissionChecker;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.list.PlaceholderAdapter;
import app.ui.list.RecordActionListener;
import app.ui.list.RecordAdapter;

import app.presenter.MessagePresenter;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.common.AbsEntity;
import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.view.AudioPlayActivity;

import java.util.ArrayList;
import java.util.List;

public class CloudInfoFragment extends Fragment implements CloudInfoView {
    /**
     * Tag for the log lines written by this fragment.
     */
    private final String TAG = CloudInfoFragment.class.getSimpleName();

    private CloudInfoBinding binding;
    private MessagePresenter presenter;
    public static final String ARGUMENT_TIME = "time";
    public static final String ARGUMENT_TOTAL = "total";
    public static final String ARGUMENT_INDEX = "index";
    private int index;
    /**
     * Null until the first page of data arrives, and the list shows a PlaceholderAdapter until
     * then. It is kept across onDestroyView, so a recreated view gets the same items back.
     */
    private RecordAdapter cloudEventsAdapter = null;
    /**
     * Date key from ARGUMENT_TIME. It is sent with every refresh and load-more request and
     * identifies this page to the parent.
     */
    private String time;

    /**
     * Built in onViewCreated and given to every RecordAdapter this fragment creates.
     */
    private RecordActionListener<CloudFile> adapterInterface;
    public static CloudInfoFragment getFragmentByTag(Fragment fragment, int viewPagerId, int position) {
        // Tag under which a FragmentPagerAdapter registers its pages
        CloudInfoFragment fragmentByTag = (CloudInfoFragment) fragment.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + viewPagerId + ":" + position);
        // Reuses the page the pager already created at this position; otherwise returns a fresh
        // instance with no arguments set.
        return fragmentByTag == null ? new CloudInfoFragment() : fragmentByTag;
    }

    // Applies progress and load state of tasks already known to the downloader
    private void cheackLoadState(List<CloudFile> list) {
        // Matches each task's key against item URLs, and the break means only the first list entry
        // with that URL is updated. Example: a task at 40 percent sets progress 40 and state 3,
        // and a task at 100 sets state 2, the state downLoadVideo treats as playable.
        List<AbsEntity> totalTaskList = Aria.download(this).getTotalTaskList();
        for (int i = 0; i < totalTaskList.size(); i++) {
            for (int j = 0; j < list.size(); j++) {
                if (!TextUtils.isEmpty(list.get(j).getUrl())
                        && totalTaskList.get(i).getKey().equals(list.get(j).getUrl())) {
                    list.get(j).setProgress(totalTaskList.get(i).getPercent());
                    if (totalTaskList.get(i).getPercent() == 100) {
                        list.get(j).setLoadState(2);
                    } else {
                        list.get(j).setLoadState(3);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needs arguments from the creator, because time and index are read from them here.
        binding = CloudInfoBinding.inflate(inflater, container, false);
        time = getArguments().getString(ARGUMENT_TIME);
        getArguments().getInt(ARGUMENT_TOTAL, 0);
        index = getArguments().getInt(ARGUMENT_INDEX);
        // The presenter is created for each view and dropped in onDestroyView, which is why every
        // later use checks it for null.
        presenter = new MessagePresenter(this);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initAdapterInterface();
        // With change animations off, rows do not cross-fade each time a progress update rebinds
        // them.
        if (binding.recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) binding.recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        binding.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (presenter != null) {
                    presenter.refresh(time);
                }
            }
        });
        // A view recreated after onDestroyView gets the kept adapter and its items back instead of
        // the placeholder.
        if (cloudEventsAdapter != null) {
            binding.recyclerView.setAdapter(cloudEventsAdapter);
        } else {
            binding.recyclerView.setAdapter(new PlaceholderAdapter());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            // Detaches this view from the presenter before dropping the presenter. The binding
            // goes with the view, but the adapter field is kept.
            presenter.clearView();
            presenter = null;
        }
        binding = null;
    }

    /**
     * Left empty because refreshData turns the spinner on itself before it asks the presenter.
     */
    @Override
    public void showRefreshStatus() {
    }

    @Override
    public void dissmissRefreshStatus() {
        binding.swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Returns without a request when the view is gone. Otherwise it shows the swipe spinner, which
     * dissmissRefreshStatus turns off later.
     */
    public void refreshData() {
        if (binding == null) return;
        binding.swipeRefreshLayout.setRefreshing(true);
        if (presenter != null) {
            presenter.refresh(time);
        }
    }

    /**
     * Sends the same request as refreshData, but with no spinner and no view check.
     */
    public void refreshDataNoAnimation() {
        if (presenter != null) {
            presenter.refresh(time);
        }
    }

    @Override
    public void showRefreshData(List<CloudFile> list, int localNum) {
        // A null list is treated as empty, so a refresh with no data replaces the items with
        // nothing.
        if (list == null) {
            list = new ArrayList<>();
        }
        cheackLoadState(list);
        if (cloudEventsAdapter == null) {
            cloudEventsAdapter = new RecordAdapter(adapterInterface);
            cloudEventsAdapter.replaceItems(list, localNum);
            binding.recyclerView.setAdapter(cloudEventsAdapter);
        } else {
            cloudEventsAdapter.replaceItems(list, localNum);
        }
        // Only a positive localNum is logged and reported to the parent, along with this page's
        // date.
        if (localNum > 0) {
            Logger.logInfo(TAG, "localNum" + localNum);
            Fragment parentFragment = getParentFragment();
            if (parentFragment instanceof CloudFragment) {
                ((CloudFragment) parentFragment).cloudRefreshUpdateState(time, localNum);
            }
        }
    }

    @Override
    public void showLoadMoreData(List<CloudFile> list) {
        // Load-more results are appended instead of replacing the list, and a null list adds
        // nothing.
        if (list == null) {
            list = new ArrayList<>();
        }
        cheackLoadState(list);
        if (cloudEventsAdapter == null) {
            cloudEventsAdapter = new RecordAdapter(adapterInterface);
            cloudEventsAdapter.addItems(list);
            binding.recyclerView.setAdapter(cloudEventsAdapter);
        } else {
            cloudEventsAdapter.addItems(list);
        }
    }

    @Override
    public void noticeUpdateParentFragment(String time) {
        // Passes a date change from the presenter on to the parent pager.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof CloudFragment) {
            ((CloudFragment) parentFragment).updateFragmentDateInfo(time);
        }
    }

    @Override
    public void onDeleteMessage(boolean success, long cloudFilesId) {
        // On success the row is removed locally and the presenter is told, with this page's date.
        // On failure only a toast is shown and the list stays as it is.
        if (success) {
            if (cloudEventsAdapter != null) {
                cloudEventsAdapter.removeById(cloudFilesId);
            }
            if (presenter != null) {
                presenter.updateParentFragment(time, cloudFilesId);
            }
        } else {
            App.showToast(getString(R.string.delete_failed));
        }
    }

    /**
     * Used for items in state 3. The row is marked pending only when the parent reports that the
     * task started.
     */
    public void startLoadFile(CloudFile cloudFile) {
        if (getParentFragment() instanceof CloudFragment) {
            if (((CloudFragment) getParentFragment()).startLoadFile(cloudFile)) {
                cloudEventsAdapter.markPending(cloudFile.getUrl());
            }
        }
    }

    /**
     * Used for items in state 1. The row is marked failed by URL only when the parent confirms the
     * stop.
     */
    public void stopLoadFile(CloudFile cloudFile) {
        if (getParentFragment() instanceof CloudFragment) {
            if (((CloudFragment) getParentFragment()).stopLoadFile(cloudFile)) {
                cloudEventsAdapter.markFailed(cloudFile.getUrl());
            }
        }
    }

    public void downLoadFile(CloudFile cloudFile) {
        // On legacy storage without storage permission this asks for it (request code 1) and
        // returns, so the user has to tap again after granting.
        if ((Build.VERSION.SDK_INT < 29 || Environment.isExternalStorageLegacy())
                && !PermissionChecker.hasStoragePermission(getContext())) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return;
        }
        // Unlike startLoadFile, this marks the row pending without waiting for a result from the
        // parent.
        if (getParentFragment() instanceof CloudFragment) {
            ((CloudFragment) getParentFragment()).downLoadFile(cloudFile);
            cloudEventsAdapter.markPending(cloudFile.getUrl());
        }
    }

    public void notifyItem(CloudFile cloudFile) {
        if (cloudEventsAdapter == null) return;
        cloudEventsAdapter.refreshItem(cloudFile);
    }

    /**
     * Each progress callback marks the row pending again before it updates the percentage, both
     * keyed by URL.
     */
    public void running(String url, int progress) {
        if (cloudEventsAdapter == null) return;
        cloudEventsAdapter.markPending(url);
        cloudEventsAdapter.updateProgress(url, progress);
    }

    /**
     * Progress is set before the row is marked completed, so the final value shows together with
     * the completed state.
     */
    public void taskComplete(String url, int progress) {
        if (cloudEventsAdapter == null) return;
        cloudEventsAdapter.updateProgress(url, progress);
        cloudEventsAdapter.markCompleted(url);
    }

    private void initAdapterInterface() {
        adapterInterface = new RecordActionListener<CloudFile>() {
            @Override
            public void onFileSelected(String selectedFilePath) {
            }

            @Override
            public void onActionClick(int position) {
                // Scoped storage (API 29 or later without legacy mode) needs no storage
                // permission. Otherwise the first tap only requests WRITE_EXTERNAL_STORAGE, and
                // the user has to tap again.
                if (Build.VERSION.SDK_INT >= 29 && !Environment.isExternalStorageLegacy()) {
                    if (cloudEventsAdapter != null) {
                        CloudFile item = cloudEventsAdapter.getItem(position);
                        downLoadVideo(item);
                    }
                } else {
                    if (!PermissionChecker.hasStoragePermission(getContext())) {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    } else {
                        if (cloudEventsAdapter != null) {
                            CloudFile item = cloudEventsAdapter.getItem(position);
                            downLoadVideo(item);
                        }
                    }
                }

            }

            @Override
            public void onItemClick(int position) {
                // A row tap opens playback only for items in state 2. On legacy storage without
                // the permission, the tap does nothing.
                if (Build.VERSION.SDK_INT >= 29 && !Environment.isExternalStorageLegacy()) {
                    if (cloudEventsAdapter != null) {
                        CloudFile item = cloudEventsAdapter.getItem(position);
                        if (item.getVerifiedLoadState() == 2) {
                            gotoAudioPlay(item.getLocalPath());
                        }
                    }
                } else if (PermissionChecker.hasStoragePermission(getContext())) {
                    if (cloudEventsAdapter != null) {
                        CloudFile item = cloudEventsAdapter.getItem(position);
                        if (item.getVerifiedLoadState() == 2) {
                            gotoAudioPlay(item.getLocalPath());
                        }
                    }
                }

            }

            @Override
            public void onLoadMore() {
                // This is the only call site of loadMore here, so loadMore runs through the
                // adapter's listener.
                loadMore();
            }

            @Override
            public void onItemLongClick(CloudFile item) {
                onLongPress(item);
            }
        };
    }

    private void downLoadVideo(CloudFile item) {
        // Null items and items with no URL are ignored.
        if (item == null) {
            return;
        }
        if (TextUtils.isEmpty(item.getUrl())) {
            System.out.println("空的");
            return;
        }
        // getExpTime is compared in seconds. Example: with expTime 1700 and now 1700 the item
        // counts as expired and cannot be downloaded, but an item already in state 2 still plays.
        long now = System.currentTimeMillis() / 1000;
        if (now >= item.getExpTime() && item.getVerifiedLoadState() != 2) {
            App.showToast(getString(R.string.damke_expired_tip));
            return;
        }
        // States map to actions: 0 starts a download, 1 stops a running one, 2 plays the local
        // file and 3 resumes. Any other value does nothing.
        int verifiedLoadState = item.getVerifiedLoadState();
        if (verifiedLoadState == 0) {
            downLoadFile(item);
        } else if (verifiedLoadState == 1) {
            stopLoadFile(item);
        } else if (verifiedLoadState == 2) {
            gotoAudioPlay(item.getLocalPath());
        } else if (verifiedLoadState == 3) {
            startLoadFile(item);
        }
    }

    public void scrollToTop() {
        if (binding == null) {
            return;
        }
        binding.recyclerView.smoothScrollToPosition(0);
    }

    public void loadMore() {
        if (presenter != null) {
            // Passes the adapter's current last item, so the adapter has to exist before this is
            // called.
            presenter.loadMore(time, cloudEventsAdapter.getLastItem());
        }
    }

    private void gotoAudioPlay(String localPath) {
        Intent intent = new Intent(getActivity(), AudioPlayActivity.class);
        intent.putExtra("EXTRA_PATH", localPath);
        startActivity(intent);
    }

    private void onLongPress(CloudFile item) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.BottomDialog)
                .create();
        // Inflated with a null parent because the dialog window supplies the container.
        View view = getLayoutInflater().inflate(R.layout.common_dialog, null);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        Button btnCancel = view.findViewById(R.id.btn_cancel);
        Button btnConfirm = view.findViewById(R.id.btn_ok);
        tvTitle.setText(R.string.confirm_to_delete_message);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes right away, and the outcome of the delete is handled in
                // onDeleteMessage.
                if (presenter != null) {
                    presenter.deleteMessage(item.getCloudFilesId());
                }
                dialog.cancel();
            }
        });
        dialog.show();
        // The custom layout is set after show() because AlertDialog builds its default content the
        // first time it is shown, which would replace a view set earlier.
        dialog.setContentView(view);
    }
}
