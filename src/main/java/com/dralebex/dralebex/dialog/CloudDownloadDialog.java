/*
 * Bottom sheet listing cloud download tasks. It never starts or stops transfers itself but passes
 * each request to the Callback2 it was given, and the host pushes state changes back through
 * notifyDataSetChanged and notifyItemChanged. The title text also works as a toggle: it shows the
 * start label when every task reports load state 3 and the stop label otherwise, and a click acts
 * on whichever label is showing. A row tap opens a delete confirmation that also goes through the
 * callback. The no-argument constructor leaves callback and data null, so that instance skips
 * every request.
 */
package com.dralebex.dralebex.dialog;

import app.ui.list.TransferListAdapter;
import app.ui.binding.RecyclerTextBinding;
import app.cloud.CloudFile;
import rx.RxViews;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.List;

/**
 * 云端下载任务列表
 */
public class CloudDownloadDialog extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Shared with the caller; allTaskHasStop and the start/stop-all loops both read it, and a null
     * list counts as all stopped.
     */
    private List<CloudFile> data;
    private TransferListAdapter cloudDownLoadListAdapter;
    private RecyclerTextBinding binding;
    /**
     * Receives every start, stop and remove request; when null, those requests do nothing.
     */
    private Callback2 callback;
    private String TAG = CloudDownloadDialog.class.getSimpleName();

    public CloudDownloadDialog() {
    }

    public CloudDownloadDialog(Callback2 callback, List<CloudFile> data) {
        this.callback = callback;
        this.data = data;
    }

    public interface Callback2 {
        /**
         * 请求开始下载
         */
        void onCloudDownloadDialogStart(CloudFile item);

        /**
         * 请求停止下载
         */
        void onCloudDownloadDialogStop(CloudFile item);

        /**
         * 请求删除
         */
        void onCloudDownloadDialogRemove(CloudFile item);
    }

    /**
     * 是不是所有任务状态都是停止状态
     */
    private boolean allTaskHasStop() {
        // Returns false at the first item whose state is not 3; a null or empty list gives true,
        // so the title then shows the start label.
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i).getVerifiedLoadState() != 3) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = RecyclerTextBinding.inflate(inflater, container, false);
        return binding.getRootView();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that notify calls arriving after the view is gone skip their UI work instead
        // of touching a destroyed layout.
        binding = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The cast holds because this class extends BottomSheetDialogFragment, and the dialog
        // exists by onStart, so its window and sheet views can be looked up here.
        BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
        //获取对话框的Window对象
        Window window = dialog.getWindow();
        //将对话框加入的父布局设置成透明
        View frameLayout = window.findViewById(com.google.android.material.R.id.container);
        frameLayout.setBackground(new ColorDrawable(Color.TRANSPARENT));
        View bottomSheet = (FrameLayout) dialog.getDelegate().findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
            // Sheet height is 80% of screen height with integer division, e.g. 2400 px gives 1920;
            // an equal peek height plus STATE_EXPANDED opens the sheet fully at once.
            params.height = dm.heightPixels * 8 / 10;
            bottomSheet.setLayoutParams(params);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(params.height);
            behavior.setHideable(true);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    @SuppressLint("CheckResult")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        binding.subtitleText.setOnClickListener(this);
        // Clicks on both labels arrive through RxViews subscriptions and end in onClick, which
        // tells them apart by view id.
        RxViews.clicks(binding.subtitleText).subscribe(this::onClick);
        RxViews.clicks(binding.titleText).subscribe(this::onClick);

        // Row actions: the primary action asks the callback to stop the item, the secondary asks
        // it to start the item, and a plain tap opens the delete confirmation.
        cloudDownLoadListAdapter = new TransferListAdapter(data, new TransferListAdapter.OnTransferActionListener() {
            @Override
            public void onPrimaryAction(CloudFile item) {
                if (callback != null) {
                    callback.onCloudDownloadDialogStop(item);
                }
            }

            @Override
            public void onSecondaryAction(CloudFile item) {
                if (callback != null) {
                    callback.onCloudDownloadDialogStart(item);
                }
            }

            @Override
            public void onItemClick(CloudFile item) {
                showDeleteDialog(item);
            }
        });

        binding.recyclerView.setAdapter(cloudDownLoadListAdapter);
        System.out.println("全部1：" + allTaskHasStop());
        // The first label mirrors the current task states; onClick later reads this text to choose
        // between stopping and starting all.
        if (allTaskHasStop()) {
            binding.titleText.setText(getString(R.string.download_start_string));
        } else {
            binding.titleText.setText(getString(R.string.download_stop_string));
        }
    }

    /**
     * Updates one row in place without rebinding it; rows not laid out on screen have no view
     * holder and are left for the adapter to bind later.
     */
    private void notifyItem(final int pos, CloudFile cloudFile) {
        if (binding == null) {
            return;
        }
        RecyclerView.ViewHolder vh = binding.recyclerView.findViewHolderForAdapterPosition(pos);
        if (vh == null) {
            return;
        }
        View item = vh.itemView;
        ProgressBar progressBar = item.findViewById(R.id.progress_bar);
        TextView info_text = item.findViewById(R.id.info_text);
        // The fraction is scaled to percent and truncated, e.g. 0.456 becomes 45.
        int progress = (int) (cloudFile.getProgressFraction() * 100);
        progressBar.setProgress(progress);

        // Uses the same state-3 test as the title: state 3 shows start_task, any other state shows
        // stop_task.
        if (cloudFile.getVerifiedLoadState() == 3) {
            info_text.setText(App.getInstance().getString(R.string.start_task));
        } else {
            info_text.setText(App.getInstance().getString(R.string.stop_task));
        }
    }

    private void showDeleteDialog(CloudFile item) {
        // Themed AlertDialog whose whole content is replaced by the custom layout, with only the
        // two-button row visible.
        AlertDialog ad = new AlertDialog.Builder(getContext(), R.style.Theme_trans_AlertDialog).create();
        //用setContentView()方法引用自定义dialog布局
        View view = LayoutInflater.from(getContext()).inflate(R.layout.cus_dialog_layout, null);
        LinearLayout singleBtLayout = (LinearLayout) view.findViewById(R.id.single_bt_layout);
        LinearLayout doubleBtLayout = (LinearLayout) view.findViewById(R.id.double_bt_layout);
        //点击取消按钮
        Button cancelBt = view.findViewById(R.id.cancel_bt);
        Button deleteBt = view.findViewById(R.id.delete_bt);
        TextView title_sd = view.findViewById(R.id.title_sd);
        title_sd.setText(getString(R.string.title_delete_task));
        deleteBt.setText(R.string.delete);
        deleteBt.setTextColor(getResources().getColor(R.color.select_btn_color));
        singleBtLayout.setVisibility(View.GONE);
        doubleBtLayout.setVisibility(View.VISIBLE);
        // The cancel handler gets its dialog from the view tag instead of capturing ad.
        cancelBt.setTag(ad);
        cancelBt.setTextColor(getResources().getColor(R.color.select_btn_color));
        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AlertDialog) v.getTag()).cancel();
            }
        });
        deleteBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal is left to the callback; the dialog closes either way, even with no
                // callback.
                if (callback != null)
                    callback.onCloudDownloadDialogRemove(item);
                ad.cancel();
            }
        });
        // setContentView comes after show because showing installs the AlertDialog's own layout,
        // which would otherwise replace the custom one; clearing FLAG_ALT_FOCUSABLE_IM lets the
        // window work with the soft keyboard.
        ad.show();
        if (ad.getWindow() != null)
            ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        ad.setContentView(view);
    }

    /**
     * Called by the host after the task list changes: rebinds all rows, then recomputes the title
     * if the view still exists.
     */
    public void notifyDataSetChanged() {
        if (cloudDownLoadListAdapter != null)
            cloudDownLoadListAdapter.notifyDataSetChanged();
        if (binding != null) {
            System.out.println("全部2：" + allTaskHasStop());
            if (allTaskHasStop()) {
                binding.titleText.setText(getString(R.string.download_start_string));
            } else {
                binding.titleText.setText(getString(R.string.download_stop_string));
            }
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.subtitle_text) {
            dismiss();
        } else if (i == R.id.title_text) {
            // The action follows the label shown, not the task states, and the label flips at once
            // without waiting for the callback to report new states.
            String titleText = binding.titleText.getText().toString();
            if (getString(R.string.download_stop_string).equals(titleText)) {
                stopAllTask();
                binding.titleText.setText(getString(R.string.download_start_string));
            } else {
                startAllTask();
                binding.titleText.setText(getString(R.string.download_stop_string));
            }
        }
    }


    /**
     * Sends a start request for every item whatever its current state; stopAllTask does the same
     * with stop requests.
     */
    private void startAllTask() {
        if (data != null && callback != null) {
            for (CloudFile item : data) {
                callback.onCloudDownloadDialogStart(item);
            }
        }
    }

    private void stopAllTask() {
        if (data != null && callback != null) {
            for (CloudFile item : data) {
                callback.onCloudDownloadDialogStop(item);
            }
        }
    }

    /**
     * Replaces only this field. The adapter built in onViewCreated holds the earlier reference, so
     * title checks and start/stop-all use the new list but the adapter is not given it here.
     */
    public void setData(List<CloudFile> data) {
        this.data = data;
    }

    /**
     * Finds the row through the adapter and refreshes only that row's progress and text, then
     * recomputes the title from all tasks.
     */
    public void notifyItemChanged(CloudFile item) {
        if (cloudDownLoadListAdapter != null) {
            int pos = cloudDownLoadListAdapter.indexOfItem(item);
            notifyItem(pos, item);
        }
        if (binding != null) {
            System.out.println("全部3：" + allTaskHasStop());
            if (allTaskHasStop()) {
                binding.titleText.setText(getString(R.string.download_start_string));
            } else {
                binding.titleText.setText(getString(R.string.download_stop_string));
            }
        }
    }
}
