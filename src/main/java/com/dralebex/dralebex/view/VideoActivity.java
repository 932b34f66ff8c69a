/*
 * Plays a local video whose path arrives in the EXTRA_PATH extra, with a MediaController that taps
 * show or hide; an empty path closes the screen at once. A long press, the video view's long-press
 * callback or onMore opens a bottom sheet to share the file or save it to the shared media
 * collection, and vibrates for 100 ms. Saving copies the file into MediaStore as a pending entry,
 * publishes it once written and removes it on failure. onDestroy sets isDestory so tap callbacks
 * return early, and it dismisses any open sheet.
 */
package com.dralebex.dralebex.view;

import app.media.AppUtils;

import app.media.FileUtils;

import rx.RxViews;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.widget.CustomVideoView;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * 播放视频
 */
public class VideoActivity extends BaseActivity implements View.OnLongClickListener, CustomVideoView.EventCallBackListener {
    public static final String EXTRA_PATH = "EXTRA_PATH";
    private Vibrator vibrator;
    private String TAG = VideoActivity.class.getSimpleName() + ">>";
    private String path;
    private CustomVideoView vvPreview;
    private MediaController mediaController;
    private AlertDialog alertDialog;
    /**
     * Set in onDestroy and checked in onClickEventCallBack, which then returns without touching
     * the controller.
     */
    private boolean isDestory = false;
    public void onBack(View view) {
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        initView();
        isDestory = false;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        isDestory = true;
        if (alertDialog != null && alertDialog.isShowing()){
            alertDialog.dismiss();
        }
        alertDialog = null;
        mediaController = null;
    }

    private void initView() {
        vibrator = (Vibrator) getApplication()
            .getSystemService(Context.VIBRATOR_SERVICE);
        vvPreview = (CustomVideoView) findViewById(R.id.vv_preview);
        vvPreview.setOnEventCallBack(this);
        path = getIntent().getStringExtra(EXTRA_PATH);
        vvPreview.setOnLongClickListener(this);
        // A missing or empty path finishes the screen without setting up playback.
        if (!TextUtils.isEmpty(path)) {
            vvPreview.requestFocus();
            mediaController = new MediaController(this);
            vvPreview.setMediaController(mediaController);
            mediaController.setMediaPlayer(vvPreview);
            vvPreview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning false reports the error as not handled by this listener.
                    return false;
                }
            });
            // Playback begins in onResume, not here.
            vvPreview.setVideoPath(path);
        } else {
            finish();
        }
    }

    private static void addToApi29Gallery(Context context, File file) {

        // Before Android 10 the file is copied into the pictures directory and the media scanner
        // is told about the new path. From Android 10 on, the copy goes through MediaStore
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // The directory path is joined to the file name directly, so it must end with a
            // separator.
            File destFile = new File(FileUtils.getPicturesDirPath() + file.getName());
            try (InputStream is = new FileInputStream(file);
                 OutputStream os = new FileOutputStream(destFile)) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) != -1) {
                    os.write(buffer, 0, length);
                }

                // 通知图库更新

                os.flush();
                is.close();
                os.close();
                App.getInstance().sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + destFile.getAbsolutePath())));

                App.showToast(context.getString(R.string.picture_save_success_zh));
                return;
            } catch (IOException e) {
                App.showToast(context.getString(R.string.picture_save_error_zh));
                e.printStackTrace();
                return;
            }
        }
        ContentValues values = new ContentValues();
        // The entry lands under Pictures plus the album name as video/mp4. DATE_ADDED is in
        // seconds and DATE_TAKEN in milliseconds.
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES
            + File.separator + context.getString(R.string.picture_album_name));
        values.put(MediaStore.Images.Media.TITLE, file.getName());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        // IS_PENDING 1 keeps the entry hidden from other apps until the copy completes and it is
        // reset to 0 below.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        Uri external =
            context.getContentResolver().insert(MediaStore.Video.Media.getContentUri("external_primary"), values);

        try (ParcelFileDescriptor pdf = context.getContentResolver().openFileDescriptor(external, "w");
             FileOutputStream os = new FileOutputStream(pdf.getFileDescriptor());
             FileInputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = fis.read(buffer)) > 0) {
                os.write(buffer, 0, read);
            }
            os.close();
            fis.close();
            pdf.close();
            // 通知图库更新
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            context.getContentResolver().update(external, values, null, null);
            App.showToast(context.getString(R.string.picture_save_success_zh));
        } catch (Exception e) {
            // On any failure the partly written entry is deleted, so no broken item is left in the
            // gallery.
            if (external != null) {
                context.getContentResolver().delete(external, null, null);
            }
            App.showToast(context.getString(R.string.picture_save_error_zh));
            e.printStackTrace();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        showShareAndSaveImageDialog();
        vibrate();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing cancels a pending long press, stops playback and hides the controller; onResume
        // starts playback again.
        vvPreview.cancelLongPress();
        vvPreview.pause();
        mediaController.hide();
    }

    @Override
    protected void onResume() {
        super.onResume();
        vvPreview.start();
    }

    private void shareVideo(String filePath) {
        AppUtils.shareFile(this
            , getString(R.string.share_to), "", "", filePath);
    }

    @SuppressLint("CheckResult")
    private void showShareAndSaveImageDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.DialogAlert).create();

        View rootView = LayoutInflater.from(this).inflate(R.layout.dialog_video_share, null);
        TextView shareBtn = (TextView) rootView.findViewById(R.id.bt_share);
        TextView saveBtn = (TextView) rootView.findViewById(R.id.bt_save);
        TextView cancelBtn = (TextView) rootView.findViewById(R.id.bt_cancel);
        cancelBtn.setTag(dialog);
        saveBtn.setTag(dialog);
        shareBtn.setTag(dialog);
        // The save button shows only on Android 10 and later, and only for paths inside this app's
        // Android/data directory. Other files can only be shared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {//>=Android10 visible.
            if (path.contains(String.format(Locale.getDefault(), "Android/data/%s", this.getPackageName()))) {
                saveBtn.setVisibility(View.VISIBLE);
            } else {
                saveBtn.setVisibility(View.GONE);
            }
        } else {
            saveBtn.setVisibility(View.GONE);
        }
        shareBtn.setText(R.string.share_to);

        RxViews.clicks(shareBtn).subscribe(new Consumer<View>() {
            @Override
            public void accept(View v) {
                shareVideo(path);
                dialog.cancel();
            }
        });

        RxViews.clicks(saveBtn).subscribe(new Consumer<View>() {
            @Override
            public void accept(View v) {
                addToApi29Gallery(VideoActivity.this, new File(path));

                // The dialog is recovered from the button's tag and cancelled after saving.
                final AlertDialog alertDialog = (AlertDialog) v.getTag();
                if (alertDialog != null) {
                    alertDialog.cancel();
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog alertDialog = (AlertDialog) v.getTag();
                if (alertDialog != null) {
                    alertDialog.cancel();
                }
            }
        });

        // Touching outside cancels the sheet. The key listener returns false, so keys such as back
        // keep their default handling.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                return false;
            }
        });

        // The window is changed after show: it is pinned to the bottom, stretched to the full
        // screen width in pixels, and then given its content view.
        dialog.show();
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        DisplayMetrics d = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(d); // 获取屏幕尺寸
        lp.width = d.widthPixels;
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.AlertDialogAnim);
        dialog.setContentView(rootView);
        // Kept in the field so onDestroy can dismiss a sheet that is still on screen.
        alertDialog = dialog;
    }

    public void onMore(View view) {
        onLongClick(view);
    }

    private void vibrate() {
        vibrator.vibrate(100);
    }

    @Override
    public void onClickEventCallBack() {
        if (isDestory)
            return;
        // Each tap toggles the controller; when shown this way, it hides itself after 5000 ms.
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            mediaController.show(5000);
        }
    }

    @Override
    public void onLongPressEventCallBack() {
        showShareAndSaveImageDialog();
        vibrate();
    }
}
