/*
 * Lists the user's share groups and lets the user open, rename or delete each one. Each request
 * goes through ApiManager, and its result comes back as a broadcast that receiver handles by
 * action. While an info, rename or delete request is pending, a wait dialog blocks input, and the
 * matching response case cancels it. The groups field is shared between the adapter and the
 * request methods, which look entries up by adapter position. The rename and delete buttons
 * revealed by swiping a row open a confirmation dialog, and tapping a row opens the group's
 * settings screen. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.dralebex.dralebex.view;

import app.api.ApiManager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;

import java.util.ArrayList;
import java.util.List;

import rx.RxViews;
import app.media.AppUtils;
import app.model.DeviceSubscription;
import swipe.BaseViewHolder;
import swipe.ButtonLabel;
import swipe.EmptyViewHolder;
import swipe.ItemTouchHelperCallback;
import io.reactivex.functions.Consumer;

public class MyShareActivity extends BaseActivity implements View.OnClickListener {

    private Button btnBack;
    private TextView tvTitle, tvShare;
    private RecyclerView rvShare;
    private GroupAdapter adapter;

    /**
     * Backing list for the adapter and for the position lookups in the request methods. The
     * list-response case replaces the whole field, and the inner adapter reads the field on every
     * call, so it always sees the current list.
     */
    private List<DeviceSubscription> groups = new ArrayList<>();
    private SwipeRefreshLayout srl;

    /**
     * Set when a group-info request goes out and cleared when its response arrives. Row taps are
     * ignored while it is true, so a double tap cannot start two settings screens.
     */
    private boolean isGetting;

    /**
     * Public and static so it can be set from outside this activity. onResume clears it and
     * reloads the list when it is true.
     */
    public static boolean isDataChanged = false;

    private String TAG = "MyShareActivity>>";


    private AlertDialog waitDialog;

    /**
     * Dialog modes for showRenameOrDeleteGroupDialog, chosen by which swipe button was pressed.
     */
    private static final int TYPE_DELETE = 1, TYPE_RENAME = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_friend);
        // API level 33 added the export flag for receivers, and RECEIVER_NOT_EXPORTED limits
        // delivery to this app's own broadcasts.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, getFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, getFilter());
        }
        // initSwipe must run after initView because it configures the rvShare that initView looked
        // up. It also assigns the adapter that is actually set on the RecyclerView.
        initView();
        initSwipe();
        initEvent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. The wait dialog is dismissed so it does not
        // outlive the activity window.
        unregisterReceiver(receiver);
        if (waitDialog != null) waitDialog.dismiss();
        waitDialog = null;
    }

    /**
     * Builds a filter with the four response actions, one for each case in receiver.
     */
    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dralebex.dralebex.api.ACTION_GET_SHARE_GROUP_LIST_RESPONSE");
        filter.addAction("com.dralebex.dralebex.api.ACTION_GET_SHARE_GROUP_INFO_RESPONSE");
        filter.addAction("com.dralebex.dralebex.api.ACTION_DELETE_SHARE_GROUP_RESPONSE");
        filter.addAction("com.dralebex.dralebex.api.ACTION_RENAME_SHARE_GROUP_RESPONSE");
        return filter;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on the first resume, while the list is still empty, or after the flag was
        // raised. The flag is cleared first, so one raise triggers one reload. If the server
        // returns an empty list, every resume fetches again.
        if (groups.size() == 0 || isDataChanged) {
            isDataChanged = false;
            initData();
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "message" extra carries the outcome: "success" marks a good result, and any
            // other value shows the request_failed toast.
            String action = intent.getAction();
            String message = intent.getStringExtra("message");
            switch (action) {
                case "com.dralebex.dralebex.api.ACTION_GET_SHARE_GROUP_LIST_RESPONSE":
                    // Stops the pull-to-refresh spinner that initData started, whatever the
                    // outcome.
                    srl.setRefreshing(false);
                    if (message.equals("success")) {
                        groups.clear();
                        // Replaces the list with the one from the ShareVo extra, then redraws
                        // every row.
                        groups = (ArrayList<DeviceSubscription>) intent.getSerializableExtra("ShareVo");
                        adapter.notifyDataSetChanged();
                    } else {
                        App.showToast(getString(R.string.request_failed));
                    }
                    break;
                case "com.dralebex.dralebex.api.ACTION_GET_SHARE_GROUP_INFO_RESPONSE":
                    // Clears the busy flag and closes the wait dialog even on failure, so rows can
                    // be tapped again.
                    isGetting = false;
                    cancelTimeout();
                    if (message.equals("success")) {
                        DeviceSubscription sharedGroup = (DeviceSubscription) intent.getSerializableExtra("ShareGroupVo");
                        // Hands the fetched group to the settings screen with entrance 1, started
                        // for result with request code 0. The add-share screen uses code 1.
                        Intent intent2 = new Intent(MyShareActivity.this, ShareToFriendSettingActivity.class);
                        intent2.putExtra("ShareGroupVo", sharedGroup);
                        intent2.putExtra("entrance", 1);
                        startActivityForResult(intent2, 0);
                    } else {
                        App.showToast(getString(R.string.request_failed));
                    }
                    break;
                case "com.dralebex.dralebex.api.ACTION_DELETE_SHARE_GROUP_RESPONSE":
                    cancelTimeout();
                    if (!"success".equals(message)) {
                        App.showToast(getString(R.string.request_failed));
                    }
                    // Reloads the list whether the deletion succeeded or failed, so the rows match
                    // the server's answer.
                    initData();
                    break;
                case "com.dralebex.dralebex.api.ACTION_RENAME_SHARE_GROUP_RESPONSE":
                    cancelTimeout();
                    if ("success".equals(message)) {
                        App.showToast(getString(R.string.rename_success));
                    } else {
                        App.showToast(getString(R.string.request_failed));
                    }
                    // As with delete, the list is refetched after either outcome so a successful
                    // rename shows up.
                    initData();
                    break;
            }
        }
    };

    private void initView() {
        btnBack = findViewById(R.id.btn_back);
        tvTitle = findViewById(R.id.tv_title);
        tvShare = findViewById(R.id.tv_right);
        rvShare = findViewById(R.id.rv_share);
        srl = findViewById(R.id.srl);

        tvTitle.setText(R.string.my_share);
        // The right-hand title text opens the add-share screen through onClick.
        tvShare.setText("+" + getString(R.string.add_share));
        adapter = new GroupAdapter(this);
        // Pull-to-refresh refetches the list, and the spinner stops in the list-response case.
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData();
            }
        });

    }

    @SuppressLint("CheckResult")
    private void initEvent() {
        // Both click streams route to onClick, which branches on the view id.
        RxViews.clicks(btnBack).subscribe(this::onClick);
        RxViews.clicks(tvShare).subscribe(this::onClick);
    }

    private void initData() {
        // The spinner stays visible until the list-response broadcast arrives.
        srl.setRefreshing(true);
        String token = LoginActivity.getLoginToken();
        ApiManager.getInstance().getShareGroupList(token);
    }

    private void initSwipe() {
        // Swiping a row reveals the two labels that GroupAdapter adds to each holder, and presses
        // on them come back through onButtonClick.
        ItemTouchHelperCallback callback = new ItemTouchHelperCallback(false, new ItemTouchHelperCallback.SwipeCallback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return 1;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public void onButtonClick(ItemTouchHelperCallback ch, RecyclerView.ViewHolder viewHolder, ButtonLabel label) {
                super.onButtonClick(ch, viewHolder, label);

                // Compares the pressed label by identity with the adapter's labels: red deletes,
                // gray renames. NO_POSITION skips a holder that is no longer bound to a row.
                if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION && label == adapter.redLabel) {
                    showRenameOrDeleteGroupDialog(TYPE_DELETE, viewHolder.getAdapterPosition());
                } else if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION && label == adapter.grayLabel) {
                    showRenameOrDeleteGroupDialog(TYPE_RENAME, viewHolder.getAdapterPosition());
                }
                ch.close();
            }

        });
        callback.attachToRecyclerView(rvShare);

        // Overrides the default layout params so each row fills the width and wraps its height.
        rvShare.setLayoutManager(new LinearLayoutManager(this) {
            @Override
            public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            }
        });
        adapter = new GroupAdapter(this);
        rvShare.setAdapter(adapter);

    }

    /**
     * The position indexes groups, so it must be the holder's current adapter position. That
     * entry's device id identifies the group in the request.
     */
    private void requestShareInfo(int position) {
        isGetting = true;
        initTimeout();
        String token = LoginActivity.getLoginToken();
        ApiManager.getInstance().getShareGroupInfo(token, groups.get(position).getDeviceId());
    }

    private void requestRenameGroup(int position, String groupName) {
        // Shows the wait dialog. The rename case in receiver closes it.
        initTimeout();
        String token = LoginActivity.getLoginToken();
        ApiManager.getInstance().renameShareGroup(token, groups.get(position).getDeviceId(), groupName);
    }

    private void requestDeleteGroup(int position) {
        // The delete case in receiver closes this wait dialog and reloads the list.
        initTimeout();
        String token = LoginActivity.getLoginToken();
        ApiManager.getInstance().deleteShareGroup(token, groups.get(position).getDeviceId());
    }

    /**
     * Touches outside are ignored, and the key listener consumes every key, Back included. Only
     * cancelTimeout or onDestroy can close the dialog.
     */
    private void showWaitDialog() {
        waitDialog = new AlertDialog.Builder(this, R.style.wait_dialog).create();
        View waitView = LayoutInflater.from(this).inflate(R.layout.dialog_wait, null);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
        // Content is set after show(), so the layout that AlertDialog installs when it is first
        // shown does not replace it.
        waitDialog.show();
        waitDialog.setContentView(waitView);
    }

    /**
     * Only shows the wait dialog. It stays open until cancelTimeout runs for the matching
     * response.
     */
    private void initTimeout() {
        showWaitDialog();
    }

    private void cancelTimeout() {
        // Null check covers calls before any request has run and calls after onDestroy has cleared
        // the field.
        if (waitDialog != null) waitDialog.cancel();
    }

    @SuppressLint("CheckResult")
    private void showRenameOrDeleteGroupDialog(int type, int position) {
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.dialog).create();
        View waitView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_device, null);
        LinearLayout toHome = waitView.findViewById(R.id.ll_to_home);
        LinearLayout rename = waitView.findViewById(R.id.ll_rename);
        waitView.findViewById(R.id.v_name_line).setVisibility(View.VISIBLE);
        TextView tvSave = waitView.findViewById(R.id.btn_save);
        Button btnCancel = waitView.findViewById(R.id.btn_cancel);
        TextView tvTitle = waitView.findViewById(R.id.tv_title);
        EditText etName = waitView.findViewById(R.id.et_name);
        etName.setBackgroundResource(R.drawable.edit_view_gray_background);
        switch (type) {
            case TYPE_DELETE: {
                tvSave.setText(R.string.confirm);
                toHome.setVisibility(View.GONE);
                rename.setVisibility(View.VISIBLE);
            }
            break;
            case TYPE_RENAME: {
                rename.setVisibility(View.GONE);
                toHome.setVisibility(View.VISIBLE);
                tvSave.setText(R.string.confirm);
                tvTitle.setText(R.string.enter_group_name);
            }
            break;
        }

        // The dialog is stored in the cancel button's tag so the listener can reach it.
        btnCancel.setTag(dialog);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog = (AlertDialog) v.getTag();
                dialog.cancel();
            }
        });
        RxViews.clicks(tvSave).subscribe(new Consumer<View>() {
            @Override
            public void accept(View view) {
                switch (type) {
                    // Delete needs no input and is sent as soon as the user confirms.
                    case TYPE_DELETE: {
                        dialog.cancel();
                        requestDeleteGroup(position);
                    }
                    break;
                    case TYPE_RENAME: {// rename
                        // Strips every space before the checks and sends the stripped name, so
                        // "Living Room" is sent as "LivingRoom".
                        String groupName = etName.getText().toString().replaceAll(" ", "");
                        // Returns before any cancel, so the dialog stays open for the user to
                        // correct the name.
                        if (TextUtils.isEmpty(groupName)) {
                            App.showToast(getString(R.string.enter_group_name));
                            return;
                        }
                        // Any name that AppUtils.sanitize would change counts as having illegal
                        // characters.
                        if (!groupName.equals(AppUtils.sanitize(groupName))) {
                            App.showToast(getString(R.string.illegal_characters));
                            return;
                        }
                        dialog.cancel();
                        requestRenameGroup(position, groupName);
                    }
                    break;
                }
                dialog.cancel();
            }
        });
        dialog.show();
        if (dialog.getWindow() != null) {
            // Clearing FLAG_ALT_FOCUSABLE_IM lets the EditText in this dialog bring up the soft
            // keyboard.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        dialog.setContentView(waitView);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_right:
                // Opens the add-share screen with request code 1.
                startActivityForResult(new Intent(this, ShareToFriendActivity.class), 1);
                break;
        }

    }

    /**
     * Renders the outer groups list directly. Each item row carries the rename and delete swipe
     * buttons.
     */
    class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Negative view type for the placeholder row, so it cannot clash with ITEM_TYPE.
         */
        final int EMPTY_TYPE = -1000;
        final int ITEM_TYPE = 0;
        private boolean showEmpty = false;
        final ButtonLabel grayLabel;
        final ButtonLabel redLabel;

        public GroupAdapter(Context context) {
            // Picks 6dp of padding when the upper-cased rename label is longer than five
            // characters, otherwise 16dp. A six-letter label gets 6dp and a four-letter one gets
            // 16dp.
            int width = getString(R.string.rename).toUpperCase().length() > 5 ? 6 : 16;
            ButtonLabel.Builder builder = new ButtonLabel.Builder()
                    .setTextSize(AppUtils.spToPx(context, 14))
                    .setTextColor(Color.WHITE)
                    .setPadding((int) AppUtils.dpToPx(App.getInstance().getApplicationContext(), width));

            // Both labels are built from one builder. onButtonClick tells them apart by reference.
            grayLabel = builder.setText(getString(R.string.rename).toUpperCase()).setBackgroundColor(Color.parseColor("#808080")).build();
            redLabel = builder.setText(getString(R.string.delete).toUpperCase()).setBackgroundColor(Color.parseColor("#FF0000")).build();
        }


        @SuppressLint("CheckResult")
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == EMPTY_TYPE) {
                View empty = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_empty, parent, false);
                return new EmptyViewHolder(empty);
            } else {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_account_share_group, parent, false);
                BaseViewHolder holder = new BaseViewHolder(itemView);
                holder.addButton(grayLabel);
                holder.addButton(redLabel);
                // Captures the holder rather than a position, so the row's index is read at click
                // time.
                RxViews.clicks(itemView).subscribe(view -> onGroupClick(holder, view));
                return holder;
            }
        }

        private void onGroupClick(BaseViewHolder holder, View v) {
            // Ignores taps while an info request is pending or while the row is detached.
            if (isGetting || holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
            requestShareInfo(holder.getAdapterPosition());
        }

        @Override
        public int getItemViewType(int position) {
            // When the list is empty, every position is treated as the placeholder row.
            if (groups.isEmpty()) {
                return EMPTY_TYPE;
            }
            return ITEM_TYPE;
        }

        @Override
        public int getItemCount() {
            // With showEmpty set, an empty list yields one placeholder row. Otherwise the count is
            // just the list size.
            if (showEmpty) {
                if (groups.isEmpty()) return 1;
                else return groups.size();
            }
            return groups.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The holder type decides the binding: item rows show the device id as the group
            // label, and placeholders show no_data.
            if (holder instanceof BaseViewHolder) {
                TextView tvGroup = holder.itemView.findViewById(R.id.tv_group);
                tvGroup.setText(groups.get(position).getDeviceId());
            } else {
                TextView tvHint = holder.itemView.findViewById(R.id.tv_hint);
                tvHint.setText(getString(R.string.no_data));

            }
        }
    }


}
