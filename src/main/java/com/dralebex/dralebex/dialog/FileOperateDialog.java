/*
 * Bottom-sheet dialog that offers delete, share and cancel for one item, which is either a cloud
 * audio item or a DownloadProgress entry. The factory method chosen decides which item field is
 * filled. onCreateView hides buttons from that item's active state and the shareUser flag. A tap
 * on delete or share dismisses the sheet, then passes a TYPE_ constant and the held item to
 * whichever listener setters were called. onStart makes the container transparent and opens the
 * sheet expanded.
 */
package com.dralebex.dralebex.dialog;

import download.DownloadProgress;
import app.cloud.CloudAudioItem;
import databinding.FileOperateBinding;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.dralebex.dralebex.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class FileOperateDialog<T> extends BottomSheetDialogFragment implements View.OnClickListener {
    /**
     * Action codes passed as the first argument of both listener interfaces: TYPE_DELETE for the
     * delete button, TYPE_SHARE for the share button.
     */
    public static final int TYPE_DELETE = 0;
    public static final int TYPE_SHARE = 1;

    /**
     * Each factory method fills one of cloudFile and audioFileResp and leaves the other null; the
     * public no-argument constructor leaves both null.
     */
    private CloudAudioItem cloudFile;
    private DownloadProgress audioFileResp;

    /**
     * When true, onCreateView hides the delete and extra buttons, so this user cannot delete.
     */
    private boolean shareUser = false;

    private CloudOperateListener cloudFileOperate;
    private SdCardOperateListener sdCardFileOperate;

    public FileOperateDialog() {
    }

    private FileOperateDialog(CloudAudioItem cloudFile) {
        this.cloudFile = cloudFile;
        audioFileResp = null;
    }

    private FileOperateDialog(DownloadProgress audioFileResp, boolean shareUser) {
        cloudFile = null;
        this.shareUser = shareUser;
        this.audioFileResp = audioFileResp;
    }

    public static FileOperateDialog newInstance(CloudAudioItem cloudFile) {
        return new FileOperateDialog(cloudFile);
    }

    public static FileOperateDialog newInstance(DownloadProgress audioFileResp, boolean shareUser) {
        return new FileOperateDialog(audioFileResp, shareUser);
    }

    private FileOperateBinding binding;

    @Override
    public void onClick(View v) {
        // Every action button dismisses first, then reports. Both listeners are called if both are
        // set, and the one whose item was not supplied gets null; a dialog built from a
        // DownloadProgress, for example, passes a null cloudFile to a set CloudOperateListener.
        switch (v.getId()) {
            case R.id.cancelButton:
                dismiss();
                break;
            case R.id.deleteButton:
                dismiss();
                if (cloudFileOperate != null) {
                    cloudFileOperate.operate(TYPE_DELETE, cloudFile);
                }
                if (sdCardFileOperate != null) {
                    sdCardFileOperate.operate(TYPE_DELETE, audioFileResp);
                }
                break;
            case R.id.shareButton:
                dismiss();
                if (cloudFileOperate != null) {
                    cloudFileOperate.operate(TYPE_SHARE, cloudFile);
                }
                if (sdCardFileOperate != null) {
                    sdCardFileOperate.operate(TYPE_SHARE, audioFileResp);
                }
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The visibility rules add up: an inactive item hides share and extra, and shareUser hides
        // delete and extra. An inactive item opened by a share user therefore leaves only cancel.
        binding = FileOperateBinding.inflate(inflater, container, false);
        if (cloudFile != null) {
            if (!cloudFile.isActive()) {
                binding.shareButton.setVisibility(View.GONE);
                binding.extraButton.setVisibility(View.GONE);
            }
        }
        if (audioFileResp != null) {
            if (!audioFileResp.isActive()) {
                binding.shareButton.setVisibility(View.GONE);
                binding.extraButton.setVisibility(View.GONE);
            }
        }
        if (shareUser) {
            binding.deleteButton.setVisibility(View.GONE);
            binding.extraButton.setVisibility(View.GONE);
        }
        // Only share, cancel and delete register this dialog as their listener, matching the three
        // ids onClick handles.
        binding.shareButton.setOnClickListener(this);
        binding.cancelButton.setOnClickListener(this);
        binding.deleteButton.setOnClickListener(this);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment outlives its view, so the binding is dropped here to release the view
        // hierarchy.
        binding = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // BottomSheetDialogFragment creates a BottomSheetDialog, so this cast holds; by onStart
        // the dialog has already been created.
        BottomSheetDialog d = (BottomSheetDialog) getDialog();
        // Clearing the container background leaves only the inflated layout's own background
        // visible.
        d.getWindow()
                .findViewById(R.id.container)
                .setBackground(new ColorDrawable(Color.TRANSPARENT));
        FrameLayout bottomSheet = d.getDelegate().findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
            bottomSheet.setLayoutParams(layoutParams);
            // Opens the sheet fully expanded instead of at its collapsed peek height.
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    public interface CloudOperateListener {
        void operate(int type, CloudAudioItem cloudFile);
    }

    public void setCloudFileOperate(CloudOperateListener cloudFileOperate) {
        this.cloudFileOperate = cloudFileOperate;
    }

    public interface SdCardOperateListener {
        void operate(int type, DownloadProgress audioFileResp);
    }

    public void setSdCardFileOperate(SdCardOperateListener sdCardFileOperate) {
        this.sdCardFileOperate = sdCardFileOperate;
    }
}
