/*
 * Centered XPopup dialog that shows the cloud-purchase layout. Its confirm button calls the
 * BuyConfirmListener set through setListener, and that listener decides what happens next,
 * including dismissing the popup.
 */
package com.dralebex.dralebex.dialog.xpopup;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dralebex.dralebex.R;
import com.lxj.xpopup.core.CenterPopupView;

import com.lxj.xpopup.animator.PopupAnimator;

public class CustomPopupCloudBuyAlert extends CenterPopupView {

    /**
     * Must be set before the user can tap confirm, because the click handler calls it with no null
     * check.
     */
    BuyConfirmListener listener;

    public void setListener(BuyConfirmListener listener) {
        this.listener = listener;
    }

    TextView confirmButton;

    public CustomPopupCloudBuyAlert(@NonNull Context context) {
        super(context);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.custom_popup_cloud_buy_alert;
    }

    @Override
    protected void I() {
    }


    @Override
    protected int getPopupWidth() {
        return 0;
    }

    @Override
    protected int getPopupHeight() {
        return 0;
    }

    @Override
    protected int getMaxWidth() {
        return super.getMaxWidth();
    }

    @Override
    protected int getMaxHeight() {
        return super.getMaxHeight();
    }


    @Override
    protected PopupAnimator getPopupAnimator() {
        return super.getPopupAnimator();
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // The button exists only after the implementation layout is inflated, so it is looked up
        // after super.onCreate().
        confirmButton = findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConfirm();
            }
        });
    }


}
