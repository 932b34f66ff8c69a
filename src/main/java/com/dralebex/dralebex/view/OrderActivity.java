/*
 * Lists the user's payment orders, lets a swipe-revealed option delete one after confirmation, and
 * opens a details screen on row tap. Fetches go through ApiManager.getOrderList, whose result
 * comes back as a broadcast. The receiver turns it into a new list and a full adapter refresh. The
 * static refreshData flag decides whether onResume fetches: onCreate sets it and each fetch clears
 * it, so a later resume skips the fetch unless something sets it back to true. Deletion uses a
 * callback instead of a broadcast. The adapter reads the outer orderVos field directly.
 */
package com.dralebex.dralebex.view;

import app.api.ApiManager;

import app.model.PayOrder;

import app.ui.binding.ConstraintCardBinding;

import com.nikhilpanju.recyclerviewenhanced.RecyclerTouchListener;
import app.ui.binding.RecyclerRefreshBinding;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.dialog.AlertDialogFragment;
import com.trello.rxlifecycle3.android.ActivityEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import rx.RxViews;

public class OrderActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Public and static, so it is shared by all instances and can be set from other classes to
     * force a fetch on the next resume.
     */
    public static boolean refreshData = true;
    private RecyclerRefreshBinding binding;
    private RecyclerTouchListener touchListener;
    private OrderAdapter adapter;
    /**
     * Replaced wholesale by each successful fetch, and null if the reply lacks the "OrderVos"
     * extra. In that case getItemCount returns 0 and the delete loop stops at once.
     */
    private List<PayOrder> orderVos = new ArrayList<>();

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String message = intent.getStringExtra("message");
            if (action == null) return;
            switch (action) {
                case "com.dralebex.dralebex.api.ACTION_GET_ORDEL_LIST":
                    // The spinner stops for every reply, success or not.
                    binding.refreshLayout.setRefreshing(false);
                    if ("success".equals(message)) {
                        // Assigns a fresh list rather than editing the old one, so
                        // notifyDataSetChanged is needed for the adapter to redraw from it.
                        orderVos = (List<PayOrder>) intent.getSerializableExtra("OrderVos");
                        adapter.notifyDataSetChanged();
                    } else if ("invalid token".equals(message)) {
                        App.showToast(getString(R.string.invalid_token));
                        // An invalid token closes the screen after the toast.
                        finish();
                    } else {
                        App.showToast(getString(R.string.the_server_is_busy));
                    }
                    break;
            }
        }
    };

    private IntentFilter getFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dralebex.dralebex.api.ACTION_GET_ORDEL_LIST");
        return intentFilter;
    }

    /**
     * Only a "success" reply removes the row locally, and no refetch follows. The row is found
     * again by its trade number when the reply arrives.
     */
    private void deleteOrder(int position) {
        // The trade number is read now because position is only meaningful for the list as it
        // stands when the user confirms.
        final String outTradeNo = orderVos.get(position).getOutTradeNo();
        // bindUntilEvent(DESTROY) ends the request when this activity is destroyed.
        ApiManager.getInstance().deleteOrder(outTradeNo, bindUntilEvent(ActivityEvent.DESTROY), new ApiManager.ValueCallback2<String>() {
            @Override
            public void onResult(String s) {
                if ("success".equals(s)) {
                    App.showToast(getString(R.string.delete_order_success));
                    // Example: if a refresh moved the order from row 3 to row 1, the match is
                    // still found at 1. If the order is no longer listed, nothing is removed.
                    for (int i = 0; orderVos != null && i < orderVos.size(); i++) {
                        if (Objects.equals(outTradeNo, orderVos.get(i).getOutTradeNo())) {
                            adapter.removeItem(i);
                            break;
                        }
                    }
                } else {
                    App.showToast(getString(R.string.delete_order_failed));
                }
            }
        });
    }

    private void getOrderInfo() {
        // Cleared before the request, so a resume while it is pending does not send a second one.
        refreshData = false;
        ApiManager.getInstance().getOrderList();
    }

    private void gotoOrderDetails(int position) {
        Intent intent = new Intent(this, OrderDetailsActivity.class);
        // PayOrder goes in as an intent extra, so it must be Serializable or Parcelable.
        intent.putExtra("order", orderVos.get(position));
        startActivity(intent);
    }

    private void initSwipe() {
        // A row tap opens details. A click on the foreground swipe option asks to delete that row.
        touchListener = new RecyclerTouchListener(this, binding.recyclerView);
        touchListener.setClickable(new RecyclerTouchListener.OnRowClickListener() {
            @Override
            public void onRowClicked(int position) {
                gotoOrderDetails(position);
            }

            @Override
            public void onIndependentViewClicked(int viewID, int position) {
            }
        }).setSwipeOptionViews(R.id.item_view_foreground).setSwipeable(R.id.item_view_background, R.id.item_view_foreground, new RecyclerTouchListener.OnSwipeOptionsClickListener() {
            @Override
            public void onSwipeOptionClicked(int viewID, int position) {
                // Only the foreground view id triggers the delete prompt.
                if (R.id.item_view_foreground == viewID) {
                    confirmDeleteOrder(position);
                }
            }
        });
        binding.recyclerView.addOnItemTouchListener(touchListener);
    }

    private void confirmDeleteOrder(final int position) {
        new AlertDialogFragment.Builder()
                .setTitle(getString(R.string.delete_order_tips))
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel leaves the list untouched.
                        dialog.cancel();
                    }
                })
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Deletion starts only after the dialog is dismissed, using the row
                        // position captured when the option was clicked.
                        deleteOrder(position);
                    }
                })
                .build().show(getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }

    @Override
    @SuppressLint("CheckResult")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = RecyclerRefreshBinding.inflate(getLayoutInflater());
        // Only this app can deliver the list reply. The matching unregisterReceiver is in
        // onDestroy.
        registerReceiver(mReceiver, getFilter(), Context.RECEIVER_NOT_EXPORTED);
        setContentView(binding.getRoot());

        // Forces a fetch in the first onResume after creation, whatever value the static flag
        // held.
        refreshData = true;
        binding.header.tvTitle.setText(R.string.orders);

        adapter = new OrderAdapter();
        binding.recyclerView.setAdapter(adapter);
        RxViews.clicks(binding.header.btnBack).subscribe(this::onClick);
        // Pull to refresh fetches regardless of refreshData.
        binding.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getOrderInfo();
            }
        });

        initSwipe();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        // The receiver is already unregistered by now, so no later reply can reach the released
        // binding.
        binding = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (refreshData) {
            getOrderInfo();
        }
    }

    class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder> {

        @NonNull
        @Override
        public OrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final ConstraintCardBinding binding = ConstraintCardBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            return new OrderViewHolder(binding);
        }

        @Override
        public void onBindViewHolder(@NonNull OrderViewHolder holder, int position) {
            // Reads the outer list by position, so that list must still have the size getItemCount
            // reported.
            final PayOrder order = orderVos.get(position);
            holder.binding.tvAmount.setText(order.getFormattedAmount());
            holder.binding.tvOrderNo.setText(order.getOutTradeNo());
            holder.binding.tvState.setText(order.getStateText());
            // Example: label "Goods", position "A" and product "B" give "Goods：A-B", with a
            // full-width colon.
            holder.binding.tvGoodsInfo.setText(String.format("%s：%s-%s",
                    getString(R.string.goods_info), order.getPosName(), order.getProductName()));
            // The payment-way field shows the same fixed string for every order.
            holder.binding.tvPayWay.setText(R.string.cancel_payment_way);
        }

        @Override
        public int getItemCount() {
            if (orderVos == null) return 0;
            return orderVos.size();
        }

        public class OrderViewHolder extends RecyclerView.ViewHolder {
            ConstraintCardBinding binding;

            public OrderViewHolder(ConstraintCardBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
            }
        }

        /**
         * Removes from the outer list and animates only that row, so the positions after it stay
         * in step with the data.
         */
        public void removeItem(int position) {
            orderVos.remove(position);
            notifyItemRemoved(position);
        }
    }

}
