/*
 * Shows SD card usage and status for a connected device and lets the user format the card.
 * onViewCreated reads a UsageStats from the fragment arguments, draws it with showInfo and
 * registers avClientCallback with LiveAudioActivity; onDestroyView unregisters it and clears the
 * binding. A format button click opens a confirmation dialog, and confirming sends command 142.
 * Replies arrive in onCommand: 141 carries usage data that is decoded into a new UsageStats, and
 * 143 carries a one-byte format status. After a successful format, a delayed call to getSdCardInfo
 * sends 140 to refresh the usage.
 */
package com.dralebex.dralebex.fragment;

import app.api.AvClient;

import app.model.UsageStats;

import rx.RxViews;

import app.ui.binding.SdCardBinding;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.view.LiveAudioActivity;
import com.dralebex.dralebex.view.SDCardManageActivity;
import com.renvovio.api.JavaToC;

import io.reactivex.Observable;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SdCardFragment extends Fragment implements View.OnClickListener {
    private SdCardBinding _binding;

    /**
     * Set from the arguments or from a 141 reply; showInfo reads it without a null check, so it
     * must be set before showInfo runs, and onClick opens no dialog while it is null.
     */
    private UsageStats sdCardVo;
    /**
     * Valid only between onCreateView and onDestroyView; outside that window requireNonNull throws
     * NullPointerException, which is why the delayed refresh tests _binding directly instead of
     * calling this.
     */
    private final SdCardBinding getMBinding() {
        SdCardBinding binding = this._binding;
        Objects.requireNonNull(binding);
        return binding;
    }
    /**
     * Registered in onViewCreated and removed in onDestroyView; status events are ignored and only
     * command replies matter.
     */
    private final AvClient.ConnectionListener avClientCallback = new AvClient.ConnectionListener() {
        @Override
        public void onStatus(String uid, int sessionId) {
        }

        @Override
        public void onCommand(String uid, int type, byte[] data, Object info) {
            // 141 answers the info request (140), 143 answers the format request (142)
            switch (type) {
                case 141:
                    // A null or empty payload is ignored and the previous stats stay on screen.
                    if (data != null && data.length != 0) {
                        long[] values = new long[3];
                        // The native decoder fills the three longs from the payload; each is
                        // narrowed to int, so a value above Integer.MAX_VALUE would wrap.
                        JavaToC.ctrlJava2c(type, new byte[1], values, data, data.length);
                        SdCardFragment.this.sdCardVo = new UsageStats((int)values[0], (int)values[1], (int)values[2]);
                        SdCardFragment.this.showInfo();
                    }
                    break;
                case 143:
                    // A missing payload maps to -1, which matches no branch, so the format button
                    // stays disabled.
                    byte resp = data != null && data.length != 0 ? data[0] : -1;
                    if (resp == 1) {
                        SdCardFragment.this.getMBinding().btnFormat.setEnabled(true);
                        App.showToast(SdCardFragment.this.getString(R.string.sd_format_success));
                        SdCardFragment.this.getMBinding().tvStatus.setTextColor(SdCardFragment.this.getResources().getColor(R.color.status_normal));
                        SdCardFragment.this.getMBinding().tvStatus.setText(SdCardFragment.this.getString(R.string.sd_status_ok));
                        // Handler() binds to the Looper of the thread running onCommand. After a
                        // successful format, the info request (140) is sent again after 2000 ms to
                        // refresh usage, provided the view still exists.
                        Handler handler = new Handler();
                        SdCardFragment fragment = SdCardFragment.this;
                        // The lambda holds the fragment and re-checks _binding after the 2000 ms
                        // delay, because the view may have been destroyed in the meantime and
                        // getMBinding would then throw.
                        handler.postDelayed(() -> {
                            if (fragment._binding != null) {
                                fragment.getSdCardInfo();
                            }
                        }, 2000L);
                    } else {
                        // Status 4 means the format failed; the button is re-enabled so the user
                        // can retry.
                        if (resp == 4) {
                            SdCardFragment.this.getMBinding().tvStatus.setTextColor(SdCardFragment.this.getResources().getColor(R.color.text_error));
                            SdCardFragment.this.getMBinding().tvStatus.setText(SdCardFragment.this.getString(R.string.sd_format_failed));
                            App.showToast(SdCardFragment.this.getString(R.string.sd_format_failed));
                            SdCardFragment.this.getMBinding().btnFormat.setEnabled(true);
                            return;
                        }

                        // Status 6 means formatting is still running; the button stays disabled
                        // until a later 143 reply with 1 or 4 arrives.
                        if (resp == 6) {
                            SdCardFragment.this.getMBinding().tvStatus.setTextColor(SdCardFragment.this.getResources().getColor(R.color.status_normal));
                            SdCardFragment.this.getMBinding().tvStatus.setText(SdCardFragment.this.getString(R.string.sd_status_formatting));
                            return;
                        }
                    }
                // Other command types, and 143 replies with any other status byte, end here with
                // no effect.
                default:
            }
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToParent is false because the fragment manager attaches the returned root itself.
        this._binding = SdCardBinding.inflate(inflater, container, false);
        ConstraintLayout root = this.getMBinding().getRoot();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener is removed before the binding is cleared, so replies that arrive later no
        // longer reach code that needs the view.
        LiveAudioActivity.removeAvClientCallBack(this.avClientCallback);
        this._binding = null;
    }

    @Override
    @SuppressLint({"CheckResult"})
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clicks are routed through the Function1 into onClick; the subscription is not stored, so
        // it is never disposed here.
        Observable observable = RxViews.clicks(this.getMBinding().btnFormat);
        SdCardFragment fragment = this;
        Function1 function = new Function1() {
            public Object invoke(Object clicked) {
                this.invoke((View)clicked);
                return Unit.INSTANCE;
            }

            public final void invoke(View clicked) {
                fragment.onClick(clicked);
            }
        };
        observable.subscribe(o -> function.invoke(o));
        LiveAudioActivity.addAvClientCallBack(this.avClientCallback);
        UsageStats info;
        // From API 33 the typed getSerializable is used; older versions fall back to the untyped
        // call plus an instanceof check, giving null if the key is missing or holds another type.
        // requireArguments throws if the fragment has no arguments.
        if (Build.VERSION.SDK_INT >= 33) {
            info = this.requireArguments().getSerializable("SdCardInfo", UsageStats.class);
        } else {
            Serializable argument = this.requireArguments().getSerializable("SdCardInfo");
            if (argument instanceof UsageStats) {
                info = (UsageStats)argument;
            } else {
                info = null;
            }
        }

        this.sdCardVo = info;
        this.showInfo();
    }

    private final void showInfo() {
        // The ratio is scaled to a 0–100 progress and truncated; for example, 0.456 becomes 45.
        this.getMBinding().storageView.setProgress((int) (this.sdCardVo.getUsedRatio() * 100));
        this.getMBinding().tvTotal.setText(SDCardManageActivity.getSize(this.sdCardVo.getTotal()));
        this.getMBinding().tvRemaining.setText(SDCardManageActivity.getSize(this.sdCardVo.getRemaining()));
        TextView percentView = this.getMBinding().tvUsedPercent;
        Locale locale = Locale.getDefault();
        String format = "%.0f%%";
        // floor is applied before "%.0f" so 45.9 shows as "45%" instead of rounding up to "46%";
        // "%%" prints a literal percent sign.
        Object[] args = new Object[]{Math.floor(this.sdCardVo.getUsedPercent())};
        String percentText = String.format(locale, format, Arrays.copyOf(args, args.length));
        percentView.setText(percentText);
        // Capacity codes other than 0, 1, 2, 3 and 6 leave the status text unchanged; codes 0 and
        // 3 show the same text.
        switch (this.sdCardVo.getCapacity()) {
            case 6:
                this.getMBinding().tvStatus.setTextColor(this.getResources().getColor(R.color.status_normal));
                this.getMBinding().tvStatus.setText(this.getString(R.string.sd_status_formatting));
                break;
            case 0:
                this.getMBinding().tvStatus.setTextColor(this.getResources().getColor(R.color.text_error));
                this.getMBinding().tvStatus.setText(this.getString(R.string.sd_status_none));
                break;
            case 1:
                this.getMBinding().tvStatus.setTextColor(this.getResources().getColor(R.color.status_normal));
                this.getMBinding().tvStatus.setText(this.getString(R.string.sd_status_normal));
                break;
            case 2:
                this.getMBinding().tvStatus.setTextColor(this.getResources().getColor(R.color.text_error));
                this.getMBinding().tvStatus.setText(this.getString(R.string.sd_status_error));
                break;
            case 3:
                this.getMBinding().tvStatus.setTextColor(this.getResources().getColor(R.color.text_error));
                this.getMBinding().tvStatus.setText(this.getString(R.string.sd_status_none));
        }
    }

    @Override
    public void onClick(View v) {
        Integer viewId = v != null ? v.getId() : null;
        // The id check handles a null view, and the click is ignored until usage data is present.
        if (viewId != null && viewId == R.id.btn_format && this.sdCardVo != null) {
            this.showDeleteTipDialog();
        }
    }
    private final void showDeleteTipDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext(), R.style.DialogAlert);
        AlertDialog dialog = builder.create();
        SdCardFragment fragment = this;
        View dialogView = LayoutInflater.from(this.getContext()).inflate(R.layout.dialog_sd_format, null);
        Button confirm = dialogView.findViewById(R.id.btn_confirm);
        TextView message = dialogView.findViewById(R.id.tv_message);
        View cancel = dialogView.findViewById(R.id.btn_cancel);
        message.setText(this.getString(R.string.sd_format_confirm));
        cancel.setOnClickListener((listener) -> {
            dialog.cancel();
        });
        // The button is disabled before sending so repeated confirms can't queue several format
        // commands; it is re-enabled by reply 1 or 4, or at once if no manager exists.
        confirm.setOnClickListener((listener) -> {
            dialog.cancel();
            fragment.getMBinding().btnFormat.setEnabled(false);
            fragment.formatSdCard();
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // The custom layout is set after show(), replacing the builder's default content.
        dialog.setContentView(dialogView);
    }

    private final void formatSdCard() {
        // Without a manager nothing is sent and no reply will come, so the button is re-enabled
        // here.
        if (LiveAudioActivity.avClientManager != null) {
            this.getMBinding().tvStatus.setText(this.getString(R.string.sd_status_reading));
            // Command 142 goes out with a one-byte zero payload; its answer arrives as type 143 in
            // onCommand.
            LiveAudioActivity.avClientManager.send(142, new byte[1], 0);
        } else {
            this.getMBinding().btnFormat.setEnabled(true);
        }

    }

    /**
     * Sends request 140, whose 141 reply rebuilds sdCardVo and redraws the view; if there is no
     * manager, nothing happens.
     */
    private final void getSdCardInfo() {
        if (LiveAudioActivity.avClientManager != null) {
            this.getMBinding().tvStatus.setText(this.getString(R.string.sd_status_ok));
            LiveAudioActivity.avClientManager.send(140, new byte[1], 0);
        }

    }
}
