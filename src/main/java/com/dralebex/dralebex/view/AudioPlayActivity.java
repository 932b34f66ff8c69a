/*
 * Plays the audio file named by the "EXTRA_PATH" intent extra and keeps a scrollable wheel in step
 * with it, where wheel item n stands for n * time milliseconds. A MediaPlayer is prepared
 * asynchronously, and onPrepared records the duration and starts playback only if the activity is
 * resumed. While playing, a main-looper Handler posts MSG_RUN every time ms to move the wheel and
 * the elapsed-time text to the player position. Wheel gestures and the ±15 s buttons seek the
 * player the other way. The fields seekPosition, playOver and wheelviewOnTouch are shared between
 * the tick, the wheel callbacks and the buttons. A bottom dialog shares the file, or on Android Q
 * and later copies an app-specific file into MediaStore music.
 */
package com.dralebex.dralebex.view;

import app.model.MediaFile;
import app.media.AppUtils;
import app.ui.binding.AudioPlayerBinding;
import rx.RxViews;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.widget.AudioWheelView;
import com.renvovio.ns.NS;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class AudioPlayActivity extends RxAppCompatActivity implements View.OnClickListener,
        MediaPlayer.OnPreparedListener, AudioWheelView.OnWheelItemSelectedListener, MediaPlayer.OnCompletionListener {

    private String path;

    private AudioPlayerBinding binding;

    private MediaPlayer mediaPlayer;

    /**
     * Stays null if onCreate returns early on an empty path; startRun ignores calls while it is
     * null.
     */
    private Handler handler = null;

    private AlertDialog alertDialog;

    /**
     * Player position read right after the last seek, or -1; the tick compares it with the current
     * position to see whether the player has moved since that seek.
     */
    private int seekPosition = -1;

    private final int MSG_RUN = 0;

    /**
     * -1 until onPrepared stores the real length in ms; it is the upper clamp for the forward
     * skip.
     */
    private int duration = -1;

    /**
     * Milliseconds per wheel item and also the tick period; onCreate sets it to 40.
     */
    private int time;

    /**
     * True while a finger is on the wheel, so the tick does not drag the wheel away from the user.
     */
    private boolean wheelviewOnTouch = false;

    /**
     * Set on completion and cleared when playback starts; while set, the tick and
     * onWheelItemChanged leave the time text alone.
     */
    private boolean playOver = false;

    private final int SIZE = 25;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack: {
                finish();
            }
            break;
            case R.id.ivShare: {
                // 分享或者保存音频
                showShareAndSaveImageDialog();
            }
            break;
            case R.id.ivPlay: {
                if (null != mediaPlayer) {
                    if (mediaPlayer.isPlaying()) {
                        setVideoPlay(false);
                    } else {
                        setVideoPlay(true);
                    }
                }
            }
            break;
            case R.id.tvNextView: {
                if (null != mediaPlayer) {
                    // Pause before seeking and resume afterwards only if it was playing, so a
                    // paused player stays paused.
                    boolean isplay = mediaPlayer.isPlaying();
                    if (isplay) {
                        mediaPlayer.pause();
                    }
                    // Skip 15 s forward, clamped to the duration: at 50000 ms with duration 60000,
                    // 65000 is clamped to 60000 and the wheel goes to item 60000 / 40 = 1500.
                    int nextPosition = mediaPlayer.getCurrentPosition() + 15000;
                    nextPosition = nextPosition > duration ? duration : nextPosition;
                    mediaPlayer.seekTo(nextPosition);
                    // Stores where the player landed so the tick can tell whether it has advanced
                    // yet.
                    seekPosition = mediaPlayer.getCurrentPosition();
                    if (isplay) {
                        setVideoPlay(true);
                    }
                    binding.artistView.setText(MediaFile.formatDuration(nextPosition));
                    binding.wheelView.setSelectedItem(nextPosition / time);
                }
            }
            break;
            case R.id.tvPreView: {
                if (null != mediaPlayer) {
                    boolean isplay = mediaPlayer.isPlaying();
                    if (isplay) {
                        mediaPlayer.pause();
                    }
                    // Skip 15 s back, clamped at zero: at 10000 ms the target of -5000 becomes 0
                    // and the wheel goes to item 0.
                    int nextPosition = mediaPlayer.getCurrentPosition() - 15000;
                    nextPosition = nextPosition < 0 ? 0 : nextPosition;
                    mediaPlayer.seekTo(nextPosition);
                    seekPosition = mediaPlayer.getCurrentPosition();
                    if (isplay) {
                        setVideoPlay(true);
                    }
                    binding.artistView.setText(MediaFile.formatDuration(nextPosition));
                    binding.wheelView.setSelectedItem(nextPosition / time);
                }
            }
            break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Pausing through setVideoPlay also stops the tick; the wheel goes to the last item and
        // the elapsed text copies the total shown in titleView.
        setVideoPlay(false);
        playOver = true;
        binding.wheelView.setSelectedItem(duration / time);
        binding.artistView.setText(binding.titleView.getText());
    }

    @Override
    @SuppressLint("CheckResult")
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        binding = AudioPlayerBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        path = getIntent().getStringExtra("EXTRA_PATH");
        // With no path, no player, handler or click wiring is created, so the buttons do nothing.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        RxViews.clicks(binding.ivBack).subscribe(this::onClick);
        RxViews.clicks(binding.tvPreView).subscribe(this::onClick);
        RxViews.clicks(binding.ivShare).subscribe(this::onClick);
        RxViews.clicks(binding.tvNextView).subscribe(this::onClick);
        RxViews.clicks(binding.ivPlay).subscribe(this::onClick);
        // The int array returned for the path becomes the wheel items.
        int[] processWav = NS.processWav(path, SIZE);
        time = 40;
        binding.wheelView.setItems(processWav);
        binding.wheelView.setSelectedItem(0);
        binding.wheelView.setOnWheelItemSelectedListener(this);
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            // Preparation runs in the background; playback starts only in onPrepared.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
        } catch (IOException e) {
            // If setDataSource fails, the error is only logged and onPrepared never fires.
            e.printStackTrace();
        }
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (binding == null) {
                    return false;
                }
                // The tick follows the player only when playback has not finished, the wheel is
                // not touched and the wheel is not scrolling; otherwise it just reschedules
                // itself.
                if (!playOver && !wheelviewOnTouch && !binding.wheelView.isScrolling()) {
                    int position = mediaPlayer.getCurrentPosition();
                    // The position still equals the post-seek value, so the player has not moved
                    // yet. The wheel is stepped one item by hand and the next tick comes sooner
                    // (40 - 6 = 34 ms). For example, after a seek to 4000 (item 100), the next
                    // tick shows item 101 and 4040 ms.
                    if (seekPosition == position) {
                        int item = binding.wheelView.getSelectedPosition() + 1;
                        binding.wheelView.setSelectedItem(item);
                        binding.artistView.setText(MediaFile.formatDuration((long) item * time));
                        startRun(time - 6);
                        return false;
                    } else {
                        // The player has moved past the seek point, so manual stepping stops.
                        seekPosition = -1;
                    }
                    binding.wheelView.setSelectedItem(position / time);
                    binding.artistView.setText(MediaFile.formatDuration(position));
                }
                // Reschedules itself, so ticks continue until stopRun or onDestroy removes
                // MSG_RUN.
                startRun();
                return false;
            }
        });
    }

    private void startRun() {
        startRun(time);
    }

    /**
     * Removing any pending MSG_RUN first keeps at most one tick queued, so repeated starts do not
     * speed up the loop.
     */
    private void startRun(int delayMillis) {
        if (null != handler) {
            if (handler.hasMessages(MSG_RUN)) {
                stopRun();
            }
            handler.sendEmptyMessageDelayed(MSG_RUN, delayMillis);
        }
    }

    private void stopRun() {
        handler.removeMessages(MSG_RUN);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending messages are removed so no tick touches the released player, and binding is set
        // to null so a late tick returns early.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (null != mediaPlayer) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
        }
        if (null != alertDialog && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        mediaPlayer = null;
        binding = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing when leaving the foreground also stops the tick loop.
        setVideoPlay(false);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The total length is shown and playback starts only if the activity is resumed, so
        // preparation that finishes in the background stays silent.
        if (null != mediaPlayer) {
            duration = mediaPlayer.getDuration();
            binding.titleView.setText(MediaFile.formatDuration(duration));
            binding.artistView.setText(MediaFile.formatDuration(0));
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                setVideoPlay(true);
            }
        }
    }

    @Override
    public void onWheelItemChanged(AudioWheelView wheelView, int position) {
        // 播放完毕时，拉动波形图不改变时间显示
        if (!playOver) {
            // Item n maps to n * time ms. For example, item 0 is 0 ms and item 9 is 360 ms.
            position = position * time;
            binding.artistView.setText(MediaFile.formatDuration(position));
        }
    }

    @Override
    public void onWheelItemSelected(AudioWheelView wheelView, int position) {
        // The seek happens only when the wheel settles on an item, at item * time ms, for example
        // item 250 goes to 10000 ms.
        position = position * time;
        if (null != mediaPlayer) {
            mediaPlayer.seekTo(position);
            seekPosition = mediaPlayer.getCurrentPosition();
        }
    }

    @Override
    public void onWheelTouch(boolean isTouch) {
        wheelviewOnTouch = isTouch;
    }

    /**
     * Central play and pause switch. Starting clears playOver and restarts the tick; pausing stops
     * it. The icon resource is swapped each way.
     */
    private void setVideoPlay(boolean isplay) {
        if (null != mediaPlayer) {
            if (isplay) {
                mediaPlayer.start();
                playOver = false;
                binding.ivPlay.setImageResource(R.drawable.ic_play);
                startRun();
            } else {
                mediaPlayer.pause();
                binding.ivPlay.setImageResource(R.drawable.ic_pause);
                stopRun();
            }
        }
    }

    private void shareAudio(String path) {
        AppUtils.shareFile(AudioPlayActivity.this, getString(R.string.share_audio), "", "", path);
    }

    @SuppressLint("CheckResult")
    private void showShareAndSaveImageDialog() {
        // The dialog is stored as each button's tag so the Save and Cancel handlers can close it.
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.DialogTheme).create();
        View mDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_share_save, null);
        TextView tvShare = (TextView) mDialogView.findViewById(R.id.tv_share);
        TextView tvSave = (TextView) mDialogView.findViewById(R.id.tv_save);
        TextView tvCancel = (TextView) mDialogView.findViewById(R.id.tv_cancel);
        tvShare.setTag(dialog);
        tvSave.setTag(dialog);
        tvCancel.setTag(dialog);
        // Save is shown only on Android Q and later, and only when the path lies under
        // Android/data/<this package>.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (path.contains(String.format(Locale.getDefault(), "Android/data/%s", getPackageName()))) {
                tvSave.setVisibility(View.VISIBLE);
            } else {
                tvSave.setVisibility(View.GONE);
            }
        } else {
            tvSave.setVisibility(View.GONE);
        }
        tvShare.setText(R.string.share_audio);
        RxViews.clicks(tvShare).subscribe(a -> {
            shareAudio(path);
            dialog.cancel();
        });
        RxViews.clicks(tvSave).subscribe(save -> {
            addToApi29Gallery(this, new File(path));
            AlertDialog mdialog = (AlertDialog) save.getTag();
            if (mdialog != null) {
                mdialog.cancel();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog mdialog = (AlertDialog) v.getTag();
                if (mdialog != null) {
                    mdialog.cancel();
                }
            }
        });
        // The key listener returns false, so the back key keeps its default handling.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        // The window is sized after show(), at full screen width and anchored at the bottom.
        dialog.show();
        Window window = dialog.getWindow();
        if (window == null) return;
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        layoutParams.width = dm.widthPixels;
        window.setAttributes(layoutParams);
        window.setWindowAnimations(R.style.dialog_style_bottom_to_top);
        dialog.setContentView(mDialogView);
        // Kept so that onDestroy can dismiss a dialog that is still showing.
        alertDialog = dialog;
    }

    /**
     * On Android Q and later only, inserts a pending audio row under Music/<app name>, copies the
     * file's bytes into it, then publishes the row; on earlier versions it does nothing.
     */
    private static void addToApi29Gallery(Context mContext, File f) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + File.separator + mContext.getString(R.string.app_name));
            values.put(MediaStore.Video.Media.TITLE, f.getName());
            values.put(MediaStore.Video.Media.DISPLAY_NAME, f.getName());
            values.put(MediaStore.Video.Media.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
            values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
            // IS_PENDING = 1 hides the entry from other apps until the copy is complete.
            values.put(MediaStore.Video.Media.IS_PENDING, 1);
            ContentResolver resolver = mContext.getContentResolver();
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (ParcelFileDescriptor pfd = mContext.getContentResolver().openFileDescriptor(uri, "w");
                 FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
                 FileInputStream fileInputStream = new FileInputStream(f)) {
                byte[] buf = new byte[8192];
                int len;
                // Copies in 8 KB chunks until read returns -1 at end of file.
                while ((len = fileInputStream.read(buf)) > 0) {
                    fos.write(buf, 0, len);
                }
                fos.close();
                fileInputStream.close();
                pfd.close();
                values.clear();
                // Clearing IS_PENDING makes the finished file visible.
                values.put(MediaStore.Video.Media.IS_PENDING, 0);
                mContext.getContentResolver().update(uri, values, null, null);
                App.showToast(mContext.getString(R.string.save_successfully));
            } catch (Exception e) {
                // On any failure the half-written MediaStore row is deleted.
                if (uri != null) {
                    resolver.delete(uri, null, null);
                }
                App.showToast(mContext.getString(R.string.save_failed));
                e.printStackTrace();
            }
        }
    }
}
