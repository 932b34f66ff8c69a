/*
 * Bottom sheet listing SD-card download tasks held by the static
 * SdCardListFragment.sdcardAudioManager. Each method reads that static field again instead of
 * keeping its own copy, and skips the manager's part when it is null. The adapter is built from
 * the manager's task list in onViewCreated, and the host pushes updates through
 * notifyDataSetChanged and notifyItemChanged, which refresh the rows and the start/stop-all title.
 * The title shows the start label only when the manager exists and reports all tasks stopped, and
 * a click runs stopAll or startAll according to the label shown.
 */
package com.dralebex.dralebex.dialog;

import app.ui.list.SdCardFileAdapter;

import download.DownloadProgress;
import download.SdCardAudioManager;

import app.model.CheckedItem;
import app.ui.binding.RecyclerTextBinding;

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

import com.dralebex.dralebex.R;
import com.dralebex.dralebex.fragment.SdCardListFragment;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class DownloadDialog extends BottomSheetDialogFragment implements View.OnClickListener {


    /**
     * Created in onViewCreated and null before then, which is why both notify methods check it.
     */
    private SdCardFileAdapter sdcardDownLoadListAdapter;
    private RecyclerTextBinding binding;
    private String TAG = DownloadDialog.class.getSimpleName();


    /**
     * Refreshes only the progress bar of a row now on screen; rows without a view holder are
     * skipped and get their state when the adapter binds them.
     */
    private void notifyItem(final int pos, DownloadProgress item) {
        if (binding == null) {
            return;
        }
        RecyclerView.ViewHolder vh = binding.recyclerView.findViewHolderForAdapterPosition(pos);
        if (vh == null) {
            return;
        }
        View item1 = vh.itemView;
        ProgressBar progressBar = item1.findViewById(R.id.progress_bar);
        // getProgress is scaled by 100 and truncated, e.g. 0.999 becomes 99.
        int progress = (int) (item.getProgress() * 100);
        progressBar.setProgress(progress);
    }

    private void showDeleteDialog(CheckedItem item) {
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
                // Removal goes to the manager read at click time, which may not be the one present
                // when the dialog opened; the dialog closes even if it is null.
                SdCardAudioManager sdcardAudioManager = SdCardListFragment.sdcardAudioManager;
                if (sdcardAudioManager != null) {
                    sdcardAudioManager.removeTask(item);
                }
                ad.cancel();
            }
        });
        ad.show();
        // The content is swapped in only after show, since showing installs the AlertDialog's own
        // layout; clearing the flag lets the window use the soft keyboard.
        if (ad.getWindow() != null)
            ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        ad.setContentView(view);
    }

    /**
     * Title first, then a full rebind; with no manager or no view the title keeps its current
     * text.
     */
    public void notifyDataSetChanged() {
        SdCardAudioManager sdcardAudioManager = SdCardListFragment.sdcardAudioManager;
        if (binding != null && sdcardAudioManager != null) {
            if (sdcardAudioManager.isAllStopped()) {
                binding.titleText.setText(getString(R.string.download_start_string));
            } else {
                binding.titleText.setText(getString(R.string.download_stop_string));
            }
        }

        if (sdcardDownLoadListAdapter != null)
            sdcardDownLoadListAdapter.notifyDataSetChanged();
    }

    public void notifyItemChanged(DownloadProgress item) {
        SdCardAudioManager sdcardAudioManager = SdCardListFragment.sdcardAudioManager;
        // Title and row updates are independent: a missing manager skips the title, and a missing
        // adapter skips the row.
        if (binding != null && sdcardAudioManager != null) {
            if (sdcardAudioManager.isAllStopped()) {
                binding.titleText.setText(getString(R.string.download_start_string));
            } else {
                binding.titleText.setText(getString(R.string.download_stop_string));
            }
        }
        if (sdcardDownLoadListAdapter != null) {
            // findPosition maps the progress object to its row, and notifyItem does nothing if no
            // holder is bound at that position.
            int pos = sdcardDownLoadListAdapter.findPosition(item);
            notifyItem(pos, item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = RecyclerTextBinding.inflate(inflater, container, false);
        return binding.getRootView();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that notify calls after the view is destroyed leave the UI alone.
        binding = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Makes the container transparent and sizes the sheet to 80% of screen height, e.g. 2000
        // px gives 1600, opening it fully expanded.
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
            params.height = dm.heightPixels * 8 / 10;
            bottomSheet.setLayoutParams(params);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(params.height);
            behavior.setHideable(true);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both labels go to onClick, which tells them apart by view id.
        binding.subtitleText.setOnClickListener(this);
        binding.titleText.setOnClickListener(this);

        SdCardAudioManager sdcardAudioManager = SdCardListFragment.sdcardAudioManager;
        if (sdcardAudioManager != null) {
            // Row taps open the delete confirmation; the rows are whatever getTasks returns at
            // this moment.
            sdcardDownLoadListAdapter = new SdCardFileAdapter(sdcardAudioManager.getTasks(), new SdCardFileAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(CheckedItem item) {
                    showDeleteDialog(item);
                }
            });
        } else {
            // Without a manager the adapter gets null tasks and no listener.
            sdcardDownLoadListAdapter = new SdCardFileAdapter(null, null);
        }


        binding.recyclerView.setAdapter(sdcardDownLoadListAdapter);
        SdCardAudioManager sdcardAudioManager1 = SdCardListFragment.sdcardAudioManager;
        // A missing manager falls through to the else branch, so the title then shows the stop
        // label.
        if (sdcardAudioManager1 != null && sdcardAudioManager1.isAllStopped()) {
            binding.titleText.setText(getString(R.string.download_start_string));
        } else {
            binding.titleText.setText(getString(R.string.download_stop_string));
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.subtitle_text) {
            dismiss();
        } else if (i == R.id.title_text) {
            // Chooses by the label shown; with no manager nothing is started or stopped, but the
            // label still flips.
            String titleText = binding.titleText.getText().toString();
            SdCardAudioManager sdcardAudioManager = SdCardListFragment.sdcardAudioManager;
            if (getString(R.string.download_stop_string).equals(titleText)) {
                if (sdcardAudioManager != null) {
                    sdcardAudioManager.stopAll();
                }
                binding.titleText.setText(getString(R.string.download_start_string));
            } else {
                if (sdcardAudioManager != null) {
                    sdcardAudioManager.startAll();
                }
                binding.titleText.setText(getString(R.string.download_stop_string));
            }
        }
    }

}
