/*
 * Shows a platform AlertDialog. The nested Builder gathers its title, message, two buttons, cancel
 * listener and cancelable flag, and the constructor copies them into the fragment. onCreateDialog
 * builds the dialog from those fields each time the fragment needs one. Nothing goes into the
 * fragment's arguments or saved state, so only an instance made by Builder.build carries content.
 */
package com.dralebex.dralebex.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class AlertDialogFragment extends DialogFragment {


    /**
     * Copied from the Builder and passed again in onCreateDialog, so the dialog gets the same
     * value the constructor gave the fragment.
     */
    private boolean mCancelable;
    private String message;
    private DialogInterface.OnCancelListener cancelListener;
    private String negative;
    private DialogInterface.OnClickListener negativeListener;
    private String positive;
    private DialogInterface.OnClickListener positiveListener;
    private String title;

    /**
     * Required so the fragment manager can recreate this fragment after rotation or process restore.
     */
    public AlertDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance has lost the Builder's texts and listeners, so it closes itself.
        if (savedInstanceState != null) {
            // Turning off showsDialog before dismissing stops the fragment from building a dialog
            // out of its empty fields.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    /**
     * Reads every value through the Builder's static accessors, then applies the cancelable flag
     * at fragment level, where DialogFragment uses it to decide whether the shown dialog can be
     * cancelled.
     */
    public AlertDialogFragment(Builder builder) {
        this.title = Builder.getTitle(builder);
        this.message = Builder.getMessage(builder);
        this.negative = Builder.getNegativeText(builder);
        this.positive = Builder.getPositiveText(builder);
        this.negativeListener = Builder.getNegativeListener(builder);
        this.positiveListener = Builder.getPositiveListener(builder);
        this.cancelListener = Builder.getCancelListener(builder);
        this.mCancelable = Builder.isCancelable(builder);

        setCancelable(mCancelable);
    }




    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getContext must be non-null here, which holds once the fragment is attached; null title,
        // message or button texts are passed on unchanged.
        return new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(negative, negativeListener)
                .setPositiveButton(positive, positiveListener)
                .setCancelable(mCancelable)
                .setOnCancelListener(cancelListener)
                .create();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        // Delegates unchanged, so the visible content comes from onCreateDialog.
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void setCancelable(boolean cancelable) {
        // Only delegates; the constructor calls it so the flag is set before the fragment is
        // shown.
        super.setCancelable(cancelable);
    }

    /**
     * Collects dialog settings through chained setters; cancelable starts true and every other
     * field stays null until set.
     */
    public static class Builder {
        private boolean cancelable = true;
        private String title;
        private String message;
        private String positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private String negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Each button setter stores its label and listener as a pair, and calling it again
         * replaces both.
         */
        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Each call makes a new fragment from the Builder's current values, so one Builder can
         * produce several dialogs.
         */
        public AlertDialogFragment build() {
            return new AlertDialogFragment(this);
        }

        /**
         * Package-level static accessors that the fragment's constructor uses to read the
         * Builder's private fields.
         */
        static String getTitle(Builder builder) {
            return builder.title;
        }

        static String getMessage(Builder builder) {
            return builder.message;
        }

        static String getPositiveText(Builder builder) {
            return builder.positiveText;
        }

        static DialogInterface.OnClickListener getPositiveListener(Builder builder) {
            return builder.positiveListener;
        }

        static String getNegativeText(Builder builder) {
            return builder.negativeText;
        }

        static DialogInterface.OnClickListener getNegativeListener(Builder builder) {
            return builder.negativeListener;
        }

        static DialogInterface.OnCancelListener getCancelListener(Builder builder) {
            return builder.cancelListener;
        }

        static boolean isCancelable(Builder builder) {
            return builder.cancelable;
        }
    }

}
