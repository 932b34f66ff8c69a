/*
 * Edits the daily time window of a share, holding start and end as minutes after midnight. Both
 * values come from the "startTime" and "endTime" extras and are shown as HH:MM. Tapping either
 * field opens a time picker dialog pinned to the bottom of the screen; OK writes the picked value
 * back to the field and its label. A "next day" hint is shown whenever the end is not after the
 * start. Save returns both values under the same extra names.
 */
package com.dralebex.dralebex.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dralebex.dralebex.R;

import rx.RxViews;

public class ShareTimeActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvTitle;
    private TextView tvSave;
    private Button btnBack;
    private TextView tvStartTime;
    private TextView tvEndTime;
    private LinearLayout ltStartTime;
    private LinearLayout ltEndTime;
    private TextView tvNextDay;
    /**
     * Minutes after midnight; after a pick they range from 0 to 1439, for example 9:30 is 570.
     */
    private long startTime = 0;
    private long endTime = 0;

    @SuppressLint("CheckResult")
    private void initEvent() {
        RxViews.clicks(btnBack).subscribe(this::onClick);
        RxViews.clicks(tvSave).subscribe(this::onClick);
        RxViews.clicks(tvStartTime).subscribe(this::onClick);
        RxViews.clicks(tvEndTime).subscribe(this::onClick);
        RxViews.clicks(ltStartTime).subscribe(this::onClick);
        RxViews.clicks(ltEndTime).subscribe(this::onClick);
    }

    private void initView() {
        startTime = getIntent().getLongExtra("startTime", 0);
        endTime = getIntent().getLongExtra("endTime", 0);

        // times are minutes of the day; 24:00 is shown as 00:00
        if(endTime == 24*60) {
            // 1440 becomes 0, so both the label and the picker show 00:00; Save then returns 0,
            // not 1440.
            endTime = 0;
        }

        tvTitle = (TextView) findViewById(R.id.text_title);
        tvSave = (TextView) findViewById(R.id.text_save);
        tvNextDay = (TextView) findViewById(R.id.text_next_day);
        btnBack = (Button) findViewById(R.id.btn_back);
        tvStartTime = (TextView) findViewById(R.id.text_start_time);
        ltStartTime = (LinearLayout) findViewById(R.id.layout_start_time);
        ltEndTime = (LinearLayout) findViewById(R.id.layout_end_time);
        tvEndTime = (TextView) findViewById(R.id.text_end_time);

        tvTitle.setText(R.string.share_time);
        tvNextDay.setText("(" + getString(R.string.end_time_this_day) + ")");
        tvSave.setText(R.string.save);
        tvStartTime.setText(longConvertToString(startTime));
        tvEndTime.setText(longConvertToString(endTime));
        showTipNextDay();
    }

    /**
     * Splits minutes into hours and remainder: 570 gives 9 and 30, formatted as "09:30".
     */
    private String longConvertToString(long time) {
        long hour = time / 60;
        long min = time % 60;

        return String.format("%02d", hour) + ":" + String.format("%02d", min);
    }

    /**
     * type 0 edits the start time and type 1 the end time; any other value opens the picker at
     * 00:00, and OK changes nothing.
     */
    private void showTimingSettingDialog(int type, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialog);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_set_timing, null);
        TimePicker timePicker = (TimePicker) view.findViewById(R.id.time_picker);
        TextView textOK = (TextView) view.findViewById(R.id.btn_ok);
        TextView textCancel = (TextView) view.findViewById(R.id.btn_cancel);
        TextView textTitle = (TextView) view.findViewById(R.id.text_timing_title);
        textTitle.setText(title);
        timePicker.setIs24HourView(true);

        // One-element arrays let the OK listener below write the picked hour and minute back.
        final int[] hour = {0};
        final int[] min = {0};

        if (type == 0) {
            hour[0] = (int) (startTime / 60);
            min[0] = (int) (startTime % 60);
        } else if (type == 1) {
            hour[0] = (int) (endTime / 60);
            min[0] = (int) (endTime % 60);
        }
        // A negative input gives negative parts under Java's truncating division; for example, -30
        // gives hour 0 and minute -30, and the minute is raised to 0 here.
        if (hour[0] < 0) {
            hour[0] = 0;
        }
        if (min[0] < 0) {
            min[0] = 0;
        }

        timePicker.setCurrentHour(hour[0]);
        timePicker.setCurrentMinute(min[0]);

        textOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hour[0] = timePicker.getCurrentHour();
                min[0] = timePicker.getCurrentMinute();
                if (type == 0) {
                    tvStartTime.setText(new StringBuilder().append(String.format("%02d", hour[0])).append(":").append(String.format("%02d", min[0])));
                    // 18:45 is stored as 18 * 60 + 45 = 1125.
                    startTime = hour[0] * 60 + min[0];
                } else if (type == 1) {
                    tvEndTime.setText(new StringBuilder().append(String.format("%02d", hour[0])).append(":").append(String.format("%02d", min[0])));
                    endTime = hour[0] * 60 + min[0];
                }
                // Recomputed after every pick, so the hint follows the latest pair of values.
                showTipNextDay();
                // cancel() also fires the cancel listener below, so the highlight is reset after
                // OK as well as after Cancel.
                dialog.cancel();
            }
        });
        textCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        // A touch outside closes the dialog through cancel, which also resets the highlight.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                return false;
            }
        });
        // Undoes the highlight colours that onClick set before opening the dialog.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                tvStartTime.setTextColor(Color.parseColor("#AAAAAA"));
                tvEndTime.setTextColor(Color.parseColor("#AAAAAA"));
                tvNextDay.setTextColor(Color.parseColor("#AAAAAA"));
            }
        });

        dialog.show();
        Window dialogWindow = dialog.getWindow();
        if(dialogWindow == null) {
            return;
        }
        // The window settings are applied after show(): the dialog sits at the bottom and spans
        // the full screen width.
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        layoutParams.width = metrics.widthPixels;
        dialogWindow.setAttributes(layoutParams);
        dialogWindow.setWindowAnimations(R.style.BottomDialog);
        // Set after show() because AlertDialog installs its own content when first shown.
        dialog.setContentView(view);
    }

    private void showTipNextDay() {
        // True when the window wraps past midnight, as with 22:00 (1320) to 06:00 (360), and also
        // when the times are equal, as with the default 0 and 0.
        if (endTime <= startTime) {
            tvNextDay.setVisibility(View.VISIBLE);
        } else {
            tvNextDay.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_start_time:
            case R.id.text_start_time: {
                // Highlights the start label; the end branch also highlights the hint, since the
                // hint belongs to the end time.
                tvStartTime.setTextColor(getResources().getColor(R.color.colorPrimary));
                tvEndTime.setTextColor(Color.parseColor("#AAAAAA"));
                tvNextDay.setTextColor(Color.parseColor("#AAAAAA"));
                showTimingSettingDialog(0, getString(R.string.start_time));
            }
            break;
            case R.id.layout_end_time:
            case R.id.text_end_time: {
                tvStartTime.setTextColor(Color.parseColor("#AAAAAA"));
                tvEndTime.setTextColor(getResources().getColor(R.color.colorPrimary));
                tvNextDay.setTextColor(getResources().getColor(R.color.colorPrimary));
                showTimingSettingDialog(1, getString(R.string.end_time));
            }
            break;
            case R.id.text_save: {
                Intent intent = new Intent();
                // Both values are sent as long minutes after midnight.
                intent.putExtra("startTime", startTime);
                intent.putExtra("endTime", endTime);
                setResult(RESULT_OK, intent);
                finish();
            }
            break;
            case R.id.btn_back: {
                // Finishes without a result, so the caller keeps its earlier times.
                finish();
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_time);

        // initView must run first, because initEvent subscribes to the views it looks up.
        initView();
        initEvent();
    }
}
