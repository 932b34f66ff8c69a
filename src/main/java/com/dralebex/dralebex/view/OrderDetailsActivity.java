/*
 * Shows the details of one payment order passed in the launching intent, and lets the user either
 * pay it again or close it. onCreate registers a broadcast receiver, then initView binds the views
 * and click streams, then initData fills those views from the order. Closing goes through a
 * confirmation dialog and closeOrder, and its result arrives later through the receiver. Repaying
 * calls queryRepay with a callback and hands the result to startRePay, which opens RePayActivity.
 * Both requests keep waitDialog on screen until their answer comes back.
 */
package com.dralebex.dralebex.view;

import app.api.ApiManager;

import app.model.PayOrder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.model.RepayVo;

import rx.RxViews;

/**
 * Click streams from the back, close and repay views all feed into onClick, which dispatches on
 * the view id.
 */
public class OrderDetailsActivity extends BaseActivity implements View.OnClickListener {

    private Button btnBack;
    private TextView tvTitle;
    private TextView tvPayText;
    private TextView tvMoney;
    private TextView tvCompany;
    private TextView tvName;
    private TextView tvContent;
    private TextView tvRepay;

    private Group gpCreateTime;
    private Group gpToBePayOperating;
    private TextView tvOrderNumber;
    private TextView tvCreateTime;
    private TextView tvPayTime;
    private TextView tvCloseOrder;

    /**
     * Replaced on each showWaitDialog call and dismissed by cancelWaitDialog, so only the most
     * recent dialog can be dismissed from here.
     */
    public AlertDialog waitDialog;

    /**
     * Set from the "order" extra in initData; closeOrder and repay read its trade number and
     * prepay id.
     */
    private PayOrder orderVo;

    /**
     * Handles the asynchronous answer to closeOrder. The wait dialog is dismissed before any
     * outcome is handled. Any message other than "success" or "unexpired", including a missing
     * one, shows the close-failed toast.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dralebex.dralebex.api.ACTION_CANCEL_ORDER".equals(action)) {
                String message = intent.getStringExtra("message");
                cancelWaitDialog();
                if ("success".equals(message)) {
                    App.showToast(getString(R.string.close_successfully));
                    // Sets the shared static flag on OrderActivity before this screen finishes.
                    OrderActivity.refreshData = true;
                    finish();
                } else if ("unexpired".equals(message)) {
                    App.showToast(getString(R.string.order_expired));
                } else {
                    App.showToast(getString(R.string.close_failed));
                }
            }
        }
    };

    private void cancelWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
    }

    /**
     * Returns immediately; the outcome is delivered later as an ACTION_CANCEL_ORDER broadcast, so
     * the wait dialog stays up until the receiver runs.
     */
    private void closeOrder() {
        showWaitDialog("");
        ApiManager.getInstance().cancelOrder(orderVo.getOutTradeNo());
    }

    private IntentFilter getFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dralebex.dralebex.api.ACTION_CANCEL_ORDER");
        return intentFilter;
    }

    /**
     * Must run after initView, because every branch writes into views that initView looked up.
     */
    private void initData() {
        Intent intent = getIntent();
        orderVo = (PayOrder) intent.getSerializableExtra("order");
        // Without an order there is nothing to show, and the lines below would dereference null,
        // so the screen closes at once.
        if (orderVo == null) {
            finish();
            return;
        }
        //交易状态
        if (orderVo.getTradeState() == 1) {
            gpCreateTime.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the group's space in the layout, while GONE in the other branches
            // removes it.
            gpToBePayOperating.setVisibility(View.INVISIBLE);
            tvPayText.setText(R.string.paid);
        } else if (orderVo.getTradeState() == 0) {
            gpCreateTime.setVisibility(View.GONE);
            gpToBePayOperating.setVisibility(View.VISIBLE);
            tvPayText.setText(R.string.unpaid);
        } else {
            gpCreateTime.setVisibility(View.GONE);
            gpToBePayOperating.setVisibility(View.INVISIBLE);
            tvPayText.setText(R.string.unpaid);
        }
        //  支付金额
        tvName.setText(String.format("%s-%s", orderVo.getPosName(), orderVo.getProductName()));
        tvMoney.setText(orderVo.getFormattedAmount());
        //订单编号
        tvOrderNumber.setText(orderVo.getOutTradeNo());
        //创建时间
        tvCreateTime.setText(orderVo.getFormattedTimeStart());
        //支付时间
        tvPayTime.setText(orderVo.getFormattedTimeEnd());
        //公司
        tvCompany.setText(getString(R.string.company));
    }

    @SuppressLint("CheckResult")
    private void initView() {
        btnBack = findViewById(R.id.btn_back);
        tvTitle = findViewById(R.id.tv_page_title);
        tvPayText = findViewById(R.id.tv_pay_text);
        tvMoney = findViewById(R.id.tv_money);
        tvCompany = findViewById(R.id.tv_company);
        tvName = findViewById(R.id.tv_name);
        tvRepay = findViewById(R.id.tv_repay);

        gpCreateTime = findViewById(R.id.createTime);
        gpToBePayOperating = findViewById(R.id.toBePayOperating);
        tvOrderNumber = findViewById(R.id.tv_order_number);
        tvCreateTime = findViewById(R.id.tv_createTime);
        tvPayTime = findViewById(R.id.tv_payTime);
        tvCloseOrder = findViewById(R.id.tv_closeOrder);

        RxViews.clicks(btnBack).subscribe(this::onClick);
        RxViews.clicks(tvCloseOrder).subscribe(this::onClick);
        RxViews.clicks(tvRepay).subscribe(this::onClick);
        //标题
        tvTitle.setText(R.string.order_detail);
    }

    /**
     * The wait dialog is dismissed in both callbacks before anything else happens, so a failed
     * request does not leave it on screen.
     */
    private void repay() {
        showWaitDialog("");
        ApiManager.getInstance().queryRepay(orderVo.getPrepayId(), orderVo.getOutTradeNo(), new ApiManager.ResultCallback<RepayVo, String>() {
            @Override
            public void onError(String error) {
                cancelWaitDialog();
                App.showToast(getString(R.string.network_error));
            }

            @Override
            public void onSuccess(RepayVo repayVo) {
                cancelWaitDialog();
                OrderDetailsActivity.this.startRePay(repayVo);
            }
        });
    }

    /**
     * The message and button texts are set in code on the inflated layout. The click handlers on
     * the two buttons decide whether closeOrder is called.
     */
    @SuppressLint("CheckResult")
    private void showCancelDoialog() {
        Button confirm;
        Button cancel;
        TextView msg;
        final AlertDialog a = new AlertDialog.Builder(this, R.style.AlertDialogTransparent).create();
        View view = this.getLayoutInflater().inflate(R.layout.dialog_cancel, (ViewGroup) null);
        msg = view.findViewById(R.id.tv_msg);
        confirm = view.findViewById(R.id.btn_confirm);
        cancel = view.findViewById(R.id.btn_cancel);
        cancel.setText(getString(R.string.cancels));
        msg.setText(R.string.confirm_close_order);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a.cancel();
            }
        });
        RxViews.clicks(cancel).subscribe(clicked -> {
            a.cancel();
            OrderDetailsActivity.this.closeOrder();
        });
        a.show();
        a.setContentView(view);
    }

    /**
     * A null result or an empty check URL gets the same network-error toast as a failed request. A
     * valid URL opens the payment page, and this screen finishes so that back does not return to
     * it.
     */
    private void startRePay(RepayVo repayVo) {
        if (repayVo == null || TextUtils.isEmpty(repayVo.getInfo().getCheckUrl())) {
            App.showToast(getString(R.string.network_error));
            return;
        }
        OrderActivity.refreshData = true;
        Intent intent = new Intent(this, RePayActivity.class);
        intent.putExtra("url", repayVo.getInfo().getCheckUrl());
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.tv_repay) {
            repay();
        } else if (id == R.id.tv_closeOrder) {
            showCancelDoialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 33 the RECEIVER_NOT_EXPORTED flag keeps the receiver from getting broadcasts
        // sent by other apps; older versions lack that overload.
        if (Build.VERSION.SDK_INT >= 33) {
            this.registerReceiver(this.receiver, getFilter(), RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(this.receiver, getFilter());
        }
        setContentView(R.layout.activity_orderdetails);
        this.initView();
        this.initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; skipping it would leak the receiver.
        this.unregisterReceiver(this.receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void showWaitDialog(String msg) {
        // An existing dialog is dismissed before the field is reassigned, otherwise it would stay
        // on screen with no reference left to close it.
        if ((waitDialog != null) && (waitDialog.isShowing())) {
            waitDialog.dismiss();
        }
        waitDialog = new AlertDialog.Builder(this, R.style.AlertDialogTransparent).create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_waitting, (ViewGroup) null);
        tvContent = view.findViewById(R.id.tv_msg);
        // Callers here pass an empty string, so the message view keeps whatever visibility the
        // layout gives it.
        if (!TextUtils.isEmpty(msg)) {
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(msg);
        }
        // Touching outside cannot dismiss it; only cancelWaitDialog or a new showWaitDialog call
        // removes it.
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.show();
        waitDialog.setContentView(view);
    }
}
