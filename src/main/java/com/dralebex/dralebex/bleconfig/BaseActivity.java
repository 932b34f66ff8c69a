/*
 * Base activity for the Bluetooth setup screens that manages a single full-screen wait dialog and
 * a dismissable text dialog. Three wait-dialog variants share the waitDialog field. showWaitDialog
 * reuses a dialog that is already showing, while the other two replace it. Only
 * showCancelableWaitDialog lets the back key cancel, and that runs the doOnDialogCancel hook.
 * cancelTimeout closes whichever wait dialog is showing, and changeDialogContent retargets its
 * text. The screen is kept on only between onResume and onPause.
 */
package com.dralebex.dralebex.bleconfig;

import app.media.AppUtils;
import app.media.Logger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dralebex.dralebex.R;

public class BaseActivity extends AppCompatActivity {
    private String TAG = "BaseActivity>>";
    /**
     * The single wait dialog shared by all three show methods. Each new one overwrites this
     * reference, so only the latest dialog can be closed through cancelTimeout.
     */
    public AlertDialog waitDialog;
    /**
     * Points at the text view of the most recently built wait dialog. It is not cleared when that
     * dialog closes or in onDestroy, so changeDialogContent can still write to a view that is no
     * longer on screen.
     */
    private TextView tvContent;

    /**
     * Uses cancel rather than dismiss, so a dialog from showCancelableWaitDialog runs its cancel listener
     * and doOnDialogCancel.
     */
    public void cancelTimeout() {
        try {
            if (this.waitDialog != null&&this.waitDialog.isShowing()) {
                this.waitDialog.cancel();
            }
        } catch (Exception ex) {
            Logger.logDebug(TAG, "cancelTimeout: " + ex);
        }
    }

   /**
    * Returns false only when no wait dialog has been built yet in this activity. Otherwise it
    * updates the text, but leaves the view's visibility unchanged, so text set after a show call
    * with empty content may stay hidden.
    */
   public boolean changeDialogContent(String msg){
        if(tvContent!=null){

            tvContent.setText(msg);
            return true;
        }
        return false;

    }

    public void onBack(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setupActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (waitDialog != null){
            waitDialog.dismiss();
        }
        // Nulling the field after onDestroy means later isShowing checks see no dialog instead of
        // one whose window has gone.
        waitDialog = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Closes any wait dialog first, so the two dialogs never overlap. The dialog is stored in the
     * layout's tag, so tapping anywhere on the text cancels it, as does touching outside it.
     */
    public void showTextViewDialog(String content) {
        this.cancelTimeout();

        final AlertDialog dialog = new AlertDialog.Builder(this,
                R.style.DialogFullScreen).create();

        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.dialog_full_text, null);
        TextView contentView = (TextView)layout.findViewById(R.id.content_text);
        contentView.setText(content);
        layout.setTag(dialog);
        layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog dialog = (AlertDialog) v.getTag();

                if (dialog != null) {
                    dialog.cancel();
                }
            }

        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // setContentView must come after show(): AlertDialog installs its own layout when first
        // shown, which would replace a layout set before that.
        dialog.setContentView(layout);
    }

    public void showWaitDialog(String content) {

        // If a wait dialog is already showing, this does nothing, and the new content is ignored
        // rather than applied. Use changeDialogContent to update the text instead.
        if (waitDialog == null || !waitDialog.isShowing()) {

            waitDialog = new AlertDialog.Builder(BaseActivity.this,
                    R.style.DialogFullScreen).create();

            LayoutInflater inflater = LayoutInflater.from(BaseActivity.this);


            View layout = inflater.inflate(R.layout.mylowdialog, null);
            tvContent = (TextView) layout.findViewById(R.id.content_text);
            // With empty or null content the text view keeps whatever visibility the layout gives
            // it, and no message is set.
            if(!TextUtils.isEmpty(content)){
                tvContent.setVisibility(View.VISIBLE);
                tvContent.setText(content);
            }
            waitDialog.setCanceledOnTouchOutside(false);
            // Consuming every key, including back, together with disabling outside touches, means
            // only code (cancelTimeout, another show call or onDestroy) can close this dialog.
            waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                    return true; // 表示返回键被拦截掉
                }
            });
            try {
                waitDialog.show();
                waitDialog.setContentView(layout);
            } catch (Exception ex) {
                Logger.logDebug(TAG, "showWaitDialog: " + ex);
            }
        }
    }

    /**
     * Hook for subclasses, run when a showCancelableWaitDialog dialog is cancelled.
     */
    public void doOnDialogCancel() {
    }
    /**
     * Always builds a new dialog. Cancelling a previous showing dialog runs that dialog's own
     * cancel listener, so calling this twice in a row fires doOnDialogCancel once, for the first
     * dialog.
     */
    public void showCancelableWaitDialog(String content) {

        if (this.waitDialog != null && this.waitDialog.isShowing()) {
            try {
                this.waitDialog.cancel();
            } catch (Exception ex) {
                Logger.logDebug(TAG, "showWaitDialog: " + ex);
            }
        }
            this.waitDialog = new AlertDialog.Builder(BaseActivity.this,
                    R.style.DialogFullScreen).create();

            LayoutInflater inflater = LayoutInflater.from(BaseActivity.this);


            View layout = inflater.inflate(R.layout.mylowdialog, null);
            tvContent = (TextView) layout.findViewById(R.id.content_text);
            if(!TextUtils.isEmpty(content)){
                tvContent.setVisibility(View.VISIBLE);
                tvContent.setText(content);
            }
            waitDialog.setCanceledOnTouchOutside(false);
            // No key listener is installed here, so the back key cancels the dialog. Cancelling by
            // back or by cancelTimeout both end in doOnDialogCancel, while dismiss in onDestroy
            // does not.
            waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    doOnDialogCancel();
                }
            });
            try {
                waitDialog.show();
                waitDialog.setContentView(layout);
            } catch (Exception ex) {
                Logger.logDebug(TAG, "showWaitDialog: " + ex);
            }
        }

    /**
     * 让后就算点返回键和其他地方也无法取消
     * @param content
     */
    public void showNewWaitDialog(String content) {

        if (this.waitDialog != null && this.waitDialog.isShowing()) {
            try {
                this.waitDialog.cancel();
            } catch (Exception ex) {
                Logger.logDebug(TAG, "showWaitDialog: " + ex);
            }
        }
        // Same blocking behaviour as showWaitDialog, but it always replaces a showing dialog and
        // uses the mylowdialog2 layout.
        this.waitDialog = new AlertDialog.Builder(BaseActivity.this,
                R.style.DialogFullScreen).create();

        LayoutInflater inflater = LayoutInflater.from(BaseActivity.this);


        View layout = inflater.inflate(R.layout.mylowdialog2, null);
        tvContent = (TextView) layout.findViewById(R.id.content_text);
        if(!TextUtils.isEmpty(content)){
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(content);
        }
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                return true; // 表示返回键被拦截掉
            }
        });
        try {
            waitDialog.show();
            waitDialog.setContentView(layout);
        } catch (Exception ex) {
            Logger.logDebug(TAG, "showWaitDialog: " + ex);
        }
    }
}
