/*
 * Lets the user pick a friend and transfer the current call to them. The screen shows over the
 * lock screen and wakes the display. On start, it requests the friend list for the "uid" extra,
 * and the list arrives by broadcast into the adapter. The chosen row index drives both the
 * highlighted avatar and the friend id sent by transfer(). A success reply, an accepted-ringing
 * broadcast or a phone state change closes the screen.
 */
package com.dralebex.dralebex.view;

import app.api.ApiManager;

import app.model.DeviceRef;
import app.model.EventRecord;

import rx.RxViews;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TransferActivity extends BaseActivity implements View.OnClickListener {

    private Button btnBack;
    private TextView tvTitle;
    private List<EventRecord> friends = new ArrayList<>();
    private ListView lvFriends;
    private FriendAdapter adapter;
    private Button btnTransfer;
    /**
     * Index into friends of the chosen row, or -1 when nothing is chosen.
     */
    private int selectPosition = -1;
    private String uid = "";
    /**
     * -1 means no child was passed; any other value makes transfer() attach a DeviceRef payload.
     */
    private int child_id = -1;
    private String child_name ="";
    /**
     * 0 means no orientation was passed; it is only used when child_id is -1.
     */
    private int orientation = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the screen appear above the keyguard, dismiss it, turn the display on and keep it
        // on while the transfer is chosen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_transfer);
        if (Build.VERSION.SDK_INT >= 33){
            registerReceiver(receiver, getFilter(), Context.RECEIVER_NOT_EXPORTED);
        }else {
            registerReceiver(receiver, getFilter());
        }
        initView();
        initEvent();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Adds the same window flags again on every resume.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }
    /**
     * Covers the friend-list and transfer responses, plus two events that make the transfer
     * pointless: ringing accepted elsewhere, and a phone state change.
     */
    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dralebex.dralebex.api.ACTION_GET_FRIENDS_BY_UID_RESPONSE");
        filter.addAction("com.dralebex.dralebex.api.ACTION_TRANSFER_CALL_TO_FRIEND_RESPONSE");
        filter.addAction("com.dralebex.dralebex.api.ACTION_FINISH_RINGING_ACCEPT");
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        return filter;
    }

    /**
     * Reads the call context from the intent: child_id defaults to -1 and orientation to 0 when
     * absent.
     */
    private void initView() {
        uid = getIntent().getStringExtra("uid");
        child_name = getIntent().getStringExtra("child_name");
        child_id = getIntent().getIntExtra("child_id",-1);
        orientation = getIntent().getIntExtra("orientation",0);
        btnBack = findViewById(R.id.btnBack);
        tvTitle = findViewById(R.id.pageName);
        lvFriends = findViewById(R.id.lvFriends);
        btnTransfer = findViewById(R.id.btnTransfer);
        tvTitle.setText(R.string.transfer);
        adapter = new FriendAdapter();
        lvFriends.setAdapter(adapter);
    }

    @SuppressLint("CheckResult")
    private void initEvent() {
        RxViews.clicks(btnBack).subscribe(this::onClick);
        RxViews.clicks(btnTransfer).subscribe(this::onClick);
        // Tapping the selected row clears the choice, and tapping any other row selects it. For
        // example, tapping row 2 twice goes 2 then -1. The adapter then redraws the highlight.
        lvFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(selectPosition == position){
                    selectPosition = -1;
                }else {
                    selectPosition = position;
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * With no uid there is nothing to look up, so the screen closes.
     */
    private void initData() {
        if (!TextUtils.isEmpty(uid)) {
            ApiManager.getInstance().getFriendsByUid(LoginActivity.getLoginToken(), uid);
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnBack) {
            finish();
        } else if (id == R.id.btnTransfer) {
            transfer();
        }
    }

    /**
     * Needs a selected friend. It builds an optional event payload and sends the transfer request;
     * the outcome arrives as a broadcast.
     */
    private void transfer() {
        if (selectPosition < 0) {
            App.showToast(getString(R.string.select_friend_tip));
            return;
        }
        String eventDate = "";
        // A child reference wins over orientation; with neither, the payload stays an empty
        // string.
        if(child_id != -1){
            DeviceRef ref = new DeviceRef(child_id, child_name);
            eventDate = ref.encodeAsDevice();
        }else if(orientation != 0){
            HashMap<String,String> hashMap = new HashMap<>();
            hashMap.put("orientation", String.valueOf(orientation));
            Gson gson = new Gson();
            // The orientation goes as a string in a JSON map, Base64 without line breaks. For
            // example, 90 becomes the JSON {"orientation":"90"} before encoding.
            eventDate = Base64.encodeToString(gson.toJson(hashMap).getBytes(), Base64.NO_WRAP);
        }
        // The target is the id of the friend at selectPosition in the current list.
        ApiManager.getInstance().transferCallToFriend(LoginActivity.getLoginToken(), uid, friends.get(selectPosition).getId(), eventDate);
    }

    /**
     * Switches on the action string. The friend-list reply replaces the whole list only when the
     * extra is present; the transfer reply decides whether the screen closes.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String message = intent.getStringExtra("message");
            switch (action) {
                case "com.dralebex.dralebex.api.ACTION_GET_FRIENDS_BY_UID_RESPONSE":
                    if (message.equals("success")) {
                        List<EventRecord> deviceList = (List<EventRecord>) intent.getSerializableExtra("ShareFriend");
                        if (deviceList != null) {
                            friends = deviceList;
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        App.showToast(getString(R.string.get_friend_list_error));
                    }
                    break;
                case "com.dralebex.dralebex.api.ACTION_TRANSFER_CALL_TO_FRIEND_RESPONSE":
                    // Sets RESULT_OK before finishing so the calling screen can tell the transfer
                    // went through.
                    if (message.equals("success")) {
                        App.showToast(getString(R.string.transfer_success));
                        TransferActivity.this.setResult(RESULT_OK);
                        finish();
                    } else {
                        // The comparison ignores case, and this one server message gets its own
                        // toast; all other failures share a generic one.
                        if ("Not sharing time".equalsIgnoreCase(message)) {
                            App.showToast(getString(R.string.not_sharing_time_please_restart));
                        } else {
                            App.showToast(getString(R.string.transfer_error));
                        }
                    }
                    break;
                // Both events close the screen, because the call it would transfer is no longer
                // ringing.
                case "com.dralebex.dralebex.api.ACTION_FINISH_RINGING_ACCEPT":
                case TelephonyManager.ACTION_PHONE_STATE_CHANGED:
                    finish();
                    break;
            }
        }
    };

    /**
     * Reads the outer friends field on every call, so reassigning it and calling
     * notifyDataSetChanged is enough to show a new list.
     */
    private class FriendAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return friends.size();
        }

        @Override
        public Object getItem(int position) {
            return friends.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when there is no recycled view. Otherwise it reuses the holder
            // stored in the row's tag, so the fresh ViewHolder is only used for new rows.
            ViewHolder holder = new ViewHolder();
            if (convertView == null) {
                convertView = LayoutInflater.from(TransferActivity.this).inflate(R.layout.row_right_slide_menu, null);
                holder.setPhoto((ImageView) convertView.findViewById(R.id.photo));
                holder.setNameView((TextView) convertView.findViewById(R.id.labelName));
                holder.setRowLayout((LinearLayout) convertView.findViewById(R.id.rowLayout));
                holder.setBadgeView((ImageView) convertView.findViewById(R.id.badgeView));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The row label comes from the record's type field.
            holder.getNameView().setText(friends.get(position).getType());

            holder.getRowLayout().setTag(position);
            // Only the selected row gets the highlighted circle background, and every other row is
            // reset. This matters because recycled rows may still carry an old highlight.
            if(selectPosition == position){
                holder.getPhoto().setBackgroundResource(R.drawable.transfer_cricle_shape_select);
            }else {
                holder.getPhoto().setBackgroundResource(R.drawable.transfer_circle_shape);
            }

            // Loads the image at the record's alias as a circle-cropped bitmap, with the default
            // avatar shown while loading and on error.
            Glide.with(TransferActivity.this)
                    .asBitmap()
                    .load(friends.get(position).getAlias())
                    .apply(RequestOptions.bitmapTransform(new CircleCrop())
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .placeholder(R.drawable.ic_user_avatar)
                            .error(R.drawable.ic_user_avatar))
                    .into(holder.getBadgeView());

            return convertView;
        }

        /**
         * Caches the row's four child views in the row tag so recycled rows skip findViewById.
         */
        private class ViewHolder {
            private LinearLayout rowLayout;
            private TextView nameView;
            private ImageView badgeView, photo;

            public ImageView getBadgeView() {
                return badgeView;
            }

            public ImageView getPhoto() {
                return photo;
            }

            public LinearLayout getRowLayout() {
                return rowLayout;
            }

            public TextView getNameView() {
                return nameView;
            }

            public void setBadgeView(ImageView badgeView) {
                this.badgeView = badgeView;
            }

            public void setPhoto(ImageView photo) {
                this.photo = photo;
            }

            public void setRowLayout(LinearLayout rowLayout) {
                this.rowLayout = rowLayout;
            }

            public void setNameView(TextView nameView) {
                this.nameView = nameView;
            }
        }
    }

    private AlertDialog tipDialog;
    /**
     * Shows a tip in a custom layout on a new dialog each call, replacing the tipDialog reference.
     * Touching outside dismisses it.
     */
    public void showConfigTipDialog(String tip) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alertDialog);
        tipDialog = builder.create();
        View v = LayoutInflater.from(this).inflate(R.layout.layout_unbindpoint_dialog, null);
        TextView tv = v.findViewById(R.id.tvContent);
        tv.setText(tip);
        builder.setCancelable(false);
        tipDialog.setCanceledOnTouchOutside(true);
        tipDialog.show();
        tipDialog.setContentView(v);
    }
}
