/*
 * Shows a push notification in a small window, or skips straight to the main screen. onCreate
 * first reads the "isPushInfoEnterNotify" preference and the "pushInfo" extra. When the flag is
 * false it opens MainActivity, and when the extra is missing it just closes. Otherwise it fills
 * the views, starts a picture load after two seconds that retries each second on failure, and
 * schedules a close after sixteen seconds. A tap opens MainActivity with the push data. The tap,
 * the timeout and both early exits clear the flag.
 */
package com.dralebex.dralebex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dralebex.dralebex.App;
import com.dralebex.dralebex.MainActivity;
import com.dralebex.dralebex.R;

import java.util.Timer;
import java.util.TimerTask;

import model.PushInfo;

import rx.RxViews;

public class NotifyDialogActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Message code for the picture load. It is also used to drop pending retries.
     */
    private static final int LOAD_PIC = 1;

    private ImageView logo;
    private TextView title;
    private TextView content;
    private ImageView picture;
    private LinearLayout llNotify;

    /**
     * Set in onCreate from the intent. It stays null only on the early-exit paths, which return
     * before any view work starts.
     */
    private PushInfo info;
    private Timer timer;

    private SharedPreferences preferences;

    /**
     * Bound to the main looper, so the Glide request and view updates run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOAD_PIC :
                    Glide.with(NotifyDialogActivity.this)
                            .load(info.getImageUrl())
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    // A loaded image cancels any retry still queued.
                                    handler.removeMessages(LOAD_PIC);
                                    // Returning false here and below leaves Glide to put the
                                    // drawable or error state on the view as usual.
                                    return false;
                                }

                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    // retry loading the picture a second later
                                    handler.sendEmptyMessageDelayed(LOAD_PIC, 1000);
                                    return false;
                                }
                            }).into(picture);
                    break;
            }
        }
    };

    @SuppressLint("CheckResult")
    private void initView() {
        logo = findViewById(R.id.logo);
        title = findViewById(R.id.title);
        content = findViewById(R.id.content);
        picture = findViewById(R.id.picture);
        llNotify = findViewById(R.id.ll_notify);
        RxViews.clicks(llNotify).subscribe(this::onClick);

        // With no title, the image URL is shown as the title. Example: an empty title with a set
        // URL displays the URL text.
        final String oTitle = TextUtils.isEmpty(info.getTitle()) ? info.getImageUrl() : info.getTitle();
        logo.setImageResource(R.mipmap.logo_notify);
        title.setText(oTitle);
        content.setText(info.getContent());
        // The first picture attempt waits two seconds; later attempts come only from onLoadFailed.
        handler.sendEmptyMessageDelayed(LOAD_PIC, 2000);

        // The row shows one background while focused and another otherwise.
        llNotify.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    llNotify.setBackgroundResource(R.drawable.color_with_stroke_oval_ff);
                } else {
                    llNotify.setBackgroundResource(R.drawable.color_with_stroke_oval_95);
                }
            }
        });
    }

    /**
     * Clears the flag so the next launch without a fresh true value goes straight to MainActivity.
     * apply() writes asynchronously.
     */
    private void saveInfoWhenActivityFinish() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isPushInfoEnterNotify", false);
        editor.apply();
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // MainActivity receives a fixed type and entrance code, the tap time in milliseconds, the
        // push itself and its uid.
        intent.putExtra("TYPE_PUSH_CLICKED", 2);
        intent.putExtra("notify_time", System.currentTimeMillis());
        intent.putExtra("entrance", 1);
        intent.setClass(this, MainActivity.class);
        intent.putExtra("pushInfo", info);
        intent.putExtra("uid", info.getUid());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        saveInfoWhenActivityFinish();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = this.getSharedPreferences("PageDataConfig", Context.MODE_PRIVATE);
        // Defaults to false, so a missing key also sends the user to MainActivity.
        boolean isNotify = preferences.getBoolean("isPushInfoEnterNotify", false);
        if (!isNotify) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            saveInfoWhenActivityFinish();
            finish();
            return;
        }

        info = (PushInfo) getIntent().getSerializableExtra("pushInfo");
        if (info == null) {
            saveInfoWhenActivityFinish();
            finish();
            return;
        }

        // Window features must be requested before setContentView, which is why these steps come
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_notify_dialog);
        Window window = this.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.TOP | Gravity.END;

        initView();
        // Closes the dialog 16 seconds after it appears unless a tap, pause or destroy ends it
        // first. onDestroy cancels this timer.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                saveInfoWhenActivityFinish();
                finish();
            }
        }, 16000);
    }

    @Override
    protected void onDestroy() {
        // Stopping the timer and removing queued picture messages keeps them from acting on a
        // finished activity.
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
        if (handler != null) {
            handler.removeMessages(LOAD_PIC);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Losing the foreground, or a tap (which finishes), counts as accepting.
        App.getInstance().sendBroadcast(new Intent("com.dralebex.dralebex.api.ACTION_DIALOG_ACCEPT"));
        // Finishing on every pause means the dialog never stays behind another screen.
        finish();
    }
}
