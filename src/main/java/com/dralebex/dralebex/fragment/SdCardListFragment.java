/*
 * Shows a paged list of audio files held on a remote device, driven by commands that arrive on a
 * listener registered with LiveAudioActivity's client. Requests leave through
 * LiveAudioActivity.avClientManager.send, and replies come back in onCommand. That method fills
 * the adapter (replacing on page 0, appending otherwise), removes deleted rows, updates the usage
 * text and hands file data to the shared static SdCardAudioManager. The manager reports download
 * progress through the Callback methods, which redraw single rows, the download dialog and the
 * badge count. Delete requests are matched to their results by order through deleteQueue.
 */
package com.dralebex.dralebex.fragment;

import app.ui.list.AudioListAdapter;
import binding.FragmentSdCardListBinding;
import app.api.AvClient;
import audio.AudioPlayHost;
import download.DownloadProgress;
import download.ListRequest;
import download.SdCardAudioManager;
import app.model.CheckedItem;
import app.model.UsageStats;
import rx.RxViews;
import swipe.ButtonLabel;
import swipe.ItemTouchHelperCallback;
import ui.FloatingIconView;
import app.media.AppUtils;
import app.media.FileUtils;
import app.media.PermissionChecker;
import util.PointFEvaluator;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dralebex.dralebex.R;
import com.dralebex.dralebex.dialog.DownloadDialog;
import com.dralebex.dralebex.dialog.FileOperateDialog;
import com.dralebex.dralebex.view.AudioPlayActivity;
import com.dralebex.dralebex.view.LiveAudioActivity;
import com.dralebex.dralebex.view.Storage2Activity;
import com.dralebex.dralebex.widget.LoadView;
import com.renvovio.api.JavaToC;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

public class SdCardListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AudioListAdapter.AudioActionListener,
        View.OnClickListener, FileOperateDialog.SdCardOperateListener, SdCardAudioManager.Callback {
    /**
     * Set in onCreateView and cleared in onDestroyView; showNum checks it for null because manager
     * callbacks can arrive outside that window.
     */
    private FragmentSdCardListBinding mBinding;

    /**
     * Read from the "uid" argument and handed to the shared manager as its owner uid in
     * onViewCreated.
     */
    private String uid = "";
    private AudioListAdapter sdcardFileListAdapter;
    /**
     * When true, the header is hidden, itemClick opens the dialog only for records the user owns,
     * and the adapter is built in its share mode.
     */
    private boolean shareUser = false;

    /**
     * Zero-based page index: onRefresh sets it to 0, onLoadMoreList increments it, and a 229 reply
     * replaces the list only when it is 0.
     */
    private int page = -1;
    /**
     * FIFO of records whose delete request was sent; each byte of a 233 reply consumes exactly one
     * entry, so results must come back in the order the requests were queued.
     */
    private final Queue<DownloadProgress> deleteQueue = new LinkedList<>();
    /**
     * Created on first use and then reused, so only one download dialog instance exists per
     * fragment.
     */
    private DownloadDialog downloadDialog = null;

    /**
     * Static, so it is shared by every instance of this fragment and outlives each view.
     */
    public static SdCardAudioManager sdcardAudioManager;

    /**
     * Registered in onCreateView and removed in onDestroyView; onCommand dispatches on the command
     * code i and ignores codes it does not list.
     */
    private final AvClient.ConnectionListener avClientCallback = new AvClient.ConnectionListener() {
        @Override
        public void onStatus(String status, int connectState) {

        }

        @Override
        public void onCommand(String id, int i, byte[] bytes, Object extra) {
            switch (i) {
                // storage usage
                case 141:
                    if (bytes != null && bytes.length > 0) {
                        // The native call fills outList with three values, which become the three
                        // UsageStats constructor arguments in the same order.
                        long[] outList = new long[3];
                        byte[] outBuffer = new byte[1];
                        JavaToC.ctrlJava2c(i, outBuffer, outList, bytes, bytes.length);

                        UsageStats usageStats = new UsageStats((int)outList[0], (int)outList[1], (int)outList[2]);
                        double percent = usageStats.getUsedPercent();

                        // The percentage is floored before formatting, so 99.7 shows "99%"; plain
                        // %.0f would round it up to "100%".
                        mBinding.progressText.setText(String.format(Locale.getDefault(), "%.0f%%", Math.floor(percent)));
                    }

                    break;
                // file list
                case 229:
                    // The spinner stops on any list reply, even an empty one.
                    mBinding.swipeRefresh.setRefreshing(false);

                    final List<DownloadProgress> downloadFiles = DownloadProgress.parseList(bytes, id);
                    // If currently playing, mark playing status
                    if (getActivity() instanceof AudioPlayHost) {
                        // Only the first record whose id equals the host's play tag gets status 4;
                        // the break skips the rest.
                        String playTag = ((AudioPlayHost) getActivity()).getPlayTag();
                        if (!TextUtils.isEmpty(playTag)) {
                            for (int j = 0; j < downloadFiles.size(); j++) {
                                if (downloadFiles.get(j).getId().equals(playTag)) {
                                    downloadFiles.get(j).setStatus(4);
                                    break;
                                }
                            }
                        }
                    }

                    // Page 0 (a refresh) replaces the adapter contents; any later page appends
                    // below the existing rows.
                    if (page == 0) {
                        sdcardFileListAdapter.setRecords(downloadFiles);
                    } else {
                        sdcardFileListAdapter.appendRecords(downloadFiles);
                    }
                    break;
                // delete result, one byte per queued file
                case 233:
                    if (bytes != null && bytes.length > 0) {
                        // Each byte pairs with the next queued record: 1 removes that record from
                        // the adapter, and any other value only drops it from the queue. For
                        // example, queue [A, B] with reply {1, 0} removes A from the list, while B
                        // stays listed.
                        for (byte b : bytes) {
                            final int errorCode = b;
                            if (errorCode == 1) {
                                DownloadProgress record = deleteQueue.poll();
                                sdcardFileListAdapter.removeRecord(record);
                                continue;
                            }
                            deleteQueue.poll();
                        }
                    }
                    break;
                case 143:
                    // The first byte is read unsigned, and the value stays -1 when the payload is
                    // empty; only 1 triggers a full refresh from page 0.
                    int errorCode = -1;
                    if (bytes != null && bytes.length > 0) {
                        errorCode = bytes[0] & 0xFF;
                    }

                    if (errorCode == 1) {
                        SdCardListFragment.this.onRefresh();
                    }
                    break;
                // file data
                case 231:
                    // Incoming file data is forwarded only once the shared manager exists;
                    // otherwise it is dropped.
                    if (bytes != null && sdcardAudioManager != null) {
                        sdcardAudioManager.handleReceivedData(bytes);
                    }
                    break;
            }
        }
    };


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The listener is added before the binding exists, and its handlers write to mBinding,
        // which is assigned a line later.
        LiveAudioActivity.addAvClientCallBack(avClientCallback);

        mBinding = FragmentSdCardListBinding.inflate(inflater, container, false);
        // requireArguments throws if the fragment has no arguments; getString returns null when
        // the "uid" key is absent.
        this.uid = requireArguments().getString("uid");
        this.shareUser = requireArguments().getBoolean("shareUser");

        return mBinding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here pairs with the registration in onCreateView, and clearing the manager
        // callback stops it calling back into this destroyed view.
        LiveAudioActivity.removeAvClientCallBack(avClientCallback);
        if (sdcardAudioManager != null) {
            sdcardAudioManager.setCallback(null);
        }
        mBinding = null;
    }

    @SuppressLint("CheckResult")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Runs first because it creates the adapter and layout manager that the rest of the
        // fragment uses.
        initSwipe();
        if (this.shareUser) {
            mBinding.headerLayout.setVisibility(View.GONE);
        } else {
            mBinding.headerLayout.setVisibility(View.VISIBLE);
        }

        // The usage text starts from the caller's value and is replaced when a 141 reply arrives.
        final float progress = requireArguments().getFloat("progress");
        mBinding.progressText.setText(String.format(Locale.getDefault(), "%.0f%%", Math.floor(progress)));

        mBinding.swipeRefresh.setOnRefreshListener(this);
        // Both header and action clicks go to onClick, which tells them apart by view id.
        RxViews.clicks(mBinding.headerLayout).subscribe(this::onClick);
        RxViews.clicks(mBinding.actionImage).subscribe(this::onClick);

        // The manager is static and outlives this fragment. Its owner uid and callback are
        // re-pointed at whichever view was created last.
        if (sdcardAudioManager == null) {
            // The manager is only created once; later views reuse the instance and re-point its
            // owner uid and callback at themselves.
            sdcardAudioManager = SdCardAudioManager.getInstance();
        }
        sdcardAudioManager.setOwnerUid(uid);
        sdcardAudioManager.setCallback(this);

    }

    private void initSwipe() {
        // Swipe buttons: the adapter's errorText label deletes the row, and any other label shares
        // its file; the swipe is closed afterwards.
        ItemTouchHelperCallback mCallback = new ItemTouchHelperCallback(false, new ItemTouchHelperCallback.SwipeCallback() {
            @Override
            public void onButtonClick(ItemTouchHelperCallback itemTouchHelperCallback, RecyclerView.ViewHolder viewHolder, ButtonLabel buttonLabel) {
                super.onButtonClick(itemTouchHelperCallback, viewHolder, buttonLabel);

                final int pos = viewHolder.getAdapterPosition();
                if (buttonLabel == sdcardFileListAdapter.errorText) {
                    deleteCloudAudio(sdcardFileListAdapter.getRecord(pos));
                } else {
                    shareAudio(sdcardFileListAdapter.getRecord(pos));
                }
                itemTouchHelperCallback.close();
            }


            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return 1;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

            }
        });
        mCallback.attachToRecyclerView(mBinding.recyclerView);
        // Overrides the default item params so rows fill the list width and wrap their content
        // height.
        mBinding.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()) {
            @Override
            public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            }
        });
        sdcardFileListAdapter = new AudioListAdapter(this, this.shareUser);
        mBinding.recyclerView.setAdapter(sdcardFileListAdapter);
    }

    @Override
    public void downLoadFile(View view, DownloadProgress record) {
        // Without storage permission it only asks for it (request code 1) and returns, so the user
        // must tap again after granting.
        if (!PermissionChecker.hasStoragePermission(getContext())) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return;
        }

        // Nothing happens while the record is already downloading; otherwise a checked item
        // resumes and an unchecked or unknown one is stopped.
        if (sdcardAudioManager != null && !sdcardAudioManager.isDownloading(record)) {
            CheckedItem checkedItem = sdcardAudioManager.getCheckedItem(record);
            if (checkedItem != null && checkedItem.isChecked()) {
                sdcardAudioManager.resumeDownload(record);
            } else {
                sdcardAudioManager.stopDownload(record);
            }

        }
    }

    @Override
    public void itemClick(DownloadProgress record) {
        if (record == null) return;
        // Non-share users get the dialog for every record, while share users get it only for
        // records they own.
        if (!this.shareUser || record.isOwner()) {
            FileOperateDialog fileOperateDialog = FileOperateDialog.newInstance(record, shareUser);
            fileOperateDialog.setSdCardFileOperate(this);
            fileOperateDialog.show(getChildFragmentManager(), FileOperateDialog.class.getSimpleName());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_image:
                showLoadManagerDialog();
                break;
            case R.id.header_layout:
                if (getActivity() instanceof Storage2Activity) {
                    ((Storage2Activity) getActivity()).switchFragment(SdCardFragment.class.getSimpleName());
                }
                break;
        }

    }

    private void showLoadManagerDialog() {
        // The isAdded check keeps repeated taps from showing the same dialog twice.
        if (downloadDialog == null) {
            downloadDialog = new DownloadDialog();
        }
        if (!downloadDialog.isAdded()) {
            downloadDialog.show(getChildFragmentManager(), DownloadDialog.class.getCanonicalName());
        }
    }

    @Override
    public void operate(int operate, DownloadProgress downloadProgress) {
        // Operation 1 shares the file; every other value deletes it.
        if (operate == 1) {
            shareAudio(downloadProgress);
        } else {
            deleteCloudAudio(downloadProgress);
        }
    }

    private void deleteCloudAudio(DownloadProgress player) {
        // With no client manager nothing is queued or sent, so the queue stays aligned with the
        // requests actually sent.
        if (LiveAudioActivity.avClientManager != null) {
            byte[] request = player.getDeleteRequest();
            // The record is queued before sending so that its result byte finds it at the queue
            // head; playback of the file is stopped first.
            deleteQueue.add(player);
            stopPlay(player.getId(), player.getFilePath());

            LiveAudioActivity.avClientManager.send(1000, request, request.length);
        }
    }


    private void shareAudio(DownloadProgress player) {
        AppUtils.shareFile(getContext(), getString(R.string.share_to), "", "", player.getFilePath());
    }

    @Override
    public void stopDownLoadFile(DownloadProgress record) {
        if (sdcardAudioManager != null) {
            sdcardAudioManager.stopDownload(record);
        }
    }

    public void updateAdapterPlayState(String fileName, boolean play) {
        if (sdcardFileListAdapter != null) {
            sdcardFileListAdapter.setDownloadStatus(fileName, play);
        }
    }

    @Override
    public void onRefresh() {
        // Also called after a 143 reply whose first byte is 1.
        page = 0;
        getData();
    }

    @Override
    public void onLoadMoreList() {
        page++;
        getData();
    }

    private void getData() {
        // When the manager holds a cached list no request is sent; the spinner is stopped only for
        // a refresh.
        if (sdcardAudioManager != null && sdcardAudioManager.hasCachedList()) {
            if (page == 0) {
                mBinding.swipeRefresh.setRefreshing(false);
            }
            return;
        }
        if (LiveAudioActivity.avClientManager != null) {
            // The request carries page * 20 and 20, so page 2 sends ListRequest(40, 20).
            final ListRequest listRequest = new ListRequest(page * 20, 20);
            byte[] request = listRequest.toBytes();
            LiveAudioActivity.avClientManager.send(1000, request, request.length);
        }
    }

    @Override
    public void onDownloadOver(DownloadProgress downloadProgress) {
        // indexOfId may return a negative index; notifyItem skips it.
        int pos = sdcardFileListAdapter.indexOfId(downloadProgress.getId());
        notifyItem(pos, downloadProgress);

        if (downloadDialog != null) {
            downloadDialog.notifyDataSetChanged();
        }
        if (sdcardAudioManager != null) {
            // The badge shows the manager's downloaded count after every finished download.
            showNum(sdcardAudioManager.getDownloadedCount());
        }
    }

    @Override
    public void onLoadDataBack(DownloadProgress downloadProgress) {
        int pos = sdcardFileListAdapter.indexOfId(downloadProgress.getId());
        notifyItem(pos, downloadProgress);
        if (downloadDialog != null) {
            downloadDialog.notifyItemChanged(downloadProgress);
        }
        if (sdcardAudioManager != null) {
            showNum(sdcardAudioManager.getDownloadedCount());
        }
    }

    @Override
    public void onStartLoad() {
        // A load start changes many rows at once, so both the dialog and the list redraw fully.
        if (downloadDialog != null) {
            downloadDialog.notifyDataSetChanged();
        }
        if (sdcardFileListAdapter != null) {
            sdcardFileListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStopLoad() {
        // The same full redraw as onStartLoad, this time after loading stops.
        if (downloadDialog != null) {
            downloadDialog.notifyDataSetChanged();
        }
        if (sdcardFileListAdapter != null) {
            sdcardFileListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemRemove(DownloadProgress downloadProgress) {
        if (downloadDialog != null) {
            downloadDialog.notifyDataSetChanged();
        }
        // The dialog redraws in full, while the list updates only the affected row's load view.
        int pos = sdcardFileListAdapter.indexOfId(downloadProgress.getId());
        notifyItem(pos, downloadProgress);

        if (sdcardAudioManager != null) {
            showNum(sdcardAudioManager.getDownloadedCount());
        }
    }

    @Override
    public void onDownloadFileChanged(DownloadProgress lastFile, DownloadProgress currentFile) {

    }

    private void notifyItem(int pos, DownloadProgress downloadProgress) {
        // Only rows with a bound view holder are updated directly; rows without one are skipped.
        if (pos >= 0 && mBinding.recyclerView.findViewHolderForAdapterPosition(pos) != null) {
            LoadView loadView = mBinding.recyclerView.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.load_view);
            if (loadView != null) {
                loadView.setModeAndProgress(downloadProgress.getStatus(), downloadProgress.getProgress());
            }
        }
    }

    /**
     * show new file Num in audio
     */
    public void showNum(int num) {
        if (mBinding != null) {
            if (num > 0) {
                // Counts above nine collapse, so 12 shows "9+" and 5 shows "5"; zero or less hides
                // the badge and restores the plain icon.
                String showNum = num > 9 ? "9+" : String.valueOf(num);
                mBinding.actionImage.setImageResource(R.mipmap.ic_action_badge);
                mBinding.badgeText.setText(showNum);
                mBinding.badgeText.setVisibility(View.VISIBLE);
            } else {
                mBinding.actionImage.setImageResource(R.mipmap.ic_action);
                mBinding.badgeText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Flies a small icon from v to the action image. The y values are taken relative to the
     * recycler view's top in window coordinates.
     */
    private void showAnimation(final View v) {
        if (v == null || getContext() == null) {
            return;
        }
        // Fly a small icon from the given view to the download button
        int[] start_location = new int[2];
        int[] end_location = new int[2];
        int[] rl_chat_location = new int[2];
        v.getLocationInWindow(start_location);
        mBinding.actionImage.getLocationInWindow(end_location);
        mBinding.recyclerView.getLocationInWindow(rl_chat_location);

        PointF startF = new PointF();
        PointF endF = new PointF();
        PointF controlF = new PointF();

        startF.x = start_location[0];
        startF.y = start_location[1] - rl_chat_location[1];

        // Centres the icon horizontally on the action image: with end x 900, width 96 and icon
        // size 48, the result is 900 + 48 - 24 = 924.
        endF.x = end_location[0] + mBinding.actionImage.getWidth() / 2 - getResources().getDimensionPixelSize(R.dimen.flying_icon_size) / 2;
        endF.y = end_location[1] - rl_chat_location[1];

        // The control point takes the end's x and the start's y, which bends the path before it
        // falls toward the button.
        controlF.x = endF.x;
        controlF.y = startF.y;

        final FloatingIconView fakeView = new FloatingIconView(getContext());
        mBinding.animationLayer.addView(fakeView);
        fakeView.setImageResource(R.drawable.ic_flying_file);
        fakeView.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.flying_icon_size);
        fakeView.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.flying_icon_size);
        fakeView.setVisibility(View.VISIBLE);

        // ObjectAnimator sets the "mPointF" property through a setMPointF setter on
        // FloatingIconView, taking its values from PointFEvaluator built with the control point.
        final ObjectAnimator floatObjAnim = ObjectAnimator.ofObject(fakeView, "mPointF", new PointFEvaluator(controlF), startF, endF);
        floatObjAnim.setInterpolator(new AccelerateInterpolator());

        floatObjAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                fakeView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Android also calls onAnimationEnd after a cancel, so the temporary icon is
                // removed from the layer in both cases.
                fakeView.setVisibility(View.GONE);

                mBinding.animationLayer.removeView(fakeView);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        floatObjAnim.setDuration(800);
        floatObjAnim.start();
    }

    @Override
    public void play(String name, String filePath) {
        // Paths ending in "wav" (checked case-insensitively) open AudioPlayActivity; other paths
        // try FileUtils.openFile and fall back to the host's playVoice when that returns false.
        if (!TextUtils.isEmpty(filePath) && filePath.toLowerCase().endsWith("wav")) {
            final Intent intent = new Intent(getActivity(), AudioPlayActivity.class);
            intent.putExtra("EXTRA_PATH", filePath);
            startActivity(intent);
        } else if (!FileUtils.openFile(getActivity(), new File(filePath))) {

            if (getActivity() instanceof AudioPlayHost) {
                ((AudioPlayHost) getActivity()).playVoice(name, filePath, 1);
            }
        }
    }

    public void stopPlay(String name, String filePath) {
        // The host is asked to stop the file only when the activity implements AudioPlayHost;
        // otherwise nothing happens.
        if (getActivity() != null && getActivity() instanceof AudioPlayHost) {
            ((AudioPlayHost) getActivity()).stopVoice(name, filePath, 1);
        }
    }
}
