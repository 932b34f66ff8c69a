/*
 * Lets the user choose which friends receive a device share, set the share's features and daily
 * time window, and submit it as a new share or as an edit of an existing one. onCreate registers a
 * broadcast receiver, builds the screen from the "entrance" extra, then requests the friend list.
 * The API replies arrive as broadcasts that replace friendVos and redraw the list. Ticking
 * friends, returning from the permissions screen and returning from the time screen all write into
 * the one shareGroupVo object. Save sends that object through ApiManager, and a success broadcast
 * closes the screen with RESULT_OK.
 */
package com.dralebex.dralebex.view;

import app.api.ApiManager;

import app.model.DeviceInfo;
import app.model.DeviceSubscription;
import app.model.RecordingEntry;

import app.media.Logger;

import rx.RxViews;

import android.annotation.SuppressLint;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 设备共享设置界面，用于配置共享权限、时间等
 */
public class ShareToFriendSettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Add to Share
     */
    public static final int ENTRANCE_ADD_SHARE = 0;
    /**
     * Modify share
     */
    public static final int ENTRANCE_MODIFY_SHARE = 1;
    //Request code for sharing permissions
    private static final int REQUEST_CODE_SHARE_RIGHTS = 0;
    //Request code for sharing times
    private static final int REQUEST_CODE_SHARE_TIME = 1;
    private Button btnBack;
    private LinearLayout ltShareTime;
    private LinearLayout ltShareRights;
    private TextView tvShareTime;
    private TextView tvTitle;
    private TextView tvShareRihgts;
    private ListView lvFriends;
    private SwipeRefreshLayout srl;
    private TextView tvSave;
    /**
     * Holds the whole share being edited: selected user ids, features, start and end minutes, name
     * and device id. For the add entrance it is built in initView; for the modify entrance it
     * comes from the intent.
     */
    private DeviceSubscription shareGroupVo;
    private FriendAdapter adapter;
    /**
     * Replaced wholesale by the receiver rather than cleared and refilled; the adapter reads this
     * field directly, so a replacement must be followed by notifyDataSetChanged.
     */
    private List<RecordingEntry> friendVos = new ArrayList<>();
    private String TAG = "ShareToFriendSetting>>";
    private String device;
    /**
     * Read from the "entrance" extra in initView. It selects the friend-list request in initData
     * and the submit call in checkEntrance.
     */
    private int entrance = -1;
    /**
     * Handles exactly the four actions added in getFilter, and treats the "message" extra
     * "success" as the only success value. Both list responses stop the refresh spinner. Both
     * submit responses set MyShareActivity.isDataChanged and finish with RESULT_OK when they
     * succeed.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String message = intent.getStringExtra("message");
            switch (action) {
                case "com.dralebex.dralebex.api.ACTION_GET_FRIENDS_FILTER_UID_RESPONSE":
                    srl.setRefreshing(false);
                    if ("success".equals(message)) {
                        // When the response has no "FriendVo" extra, the list already shown is
                        // kept and no empty-list toast appears.
                        List<RecordingEntry> friendVo = (ArrayList<RecordingEntry>) intent.getSerializableExtra("FriendVo");
                        if (null != friendVo) {
                            friendVos = friendVo;
                            adapter.notifyDataSetChanged();
                            if (friendVos.size() == 0) {
                                App.showToast(getString(R.string.no_friendlist));

                            }
                        }
                    } else {
                        App.showToast(getString(R.string.connect_server_failure));
                    }
                    break;
                case "com.dralebex.dralebex.api.ACTION_GET_BOTH_FRIENDS_LIST_RESPONSE":
                    srl.setRefreshing(false);
                    if ("success".equals(message)) {
                        List<RecordingEntry> friendVo = (ArrayList<RecordingEntry>) intent.getSerializableExtra("FriendVo");
                        if (null != friendVo) {
                            friendVos = friendVo;
                            adapter.notifyDataSetChanged();
                            if (friendVos.size() == 0) {
                                App.showToast(getString(R.string.no_friendlist));

                            }
                        }

                    } else {
                        App.showToast(getString(R.string.connect_server_failure));
                    }
                    break;
                case "com.dralebex.dralebex.api.ACTION_SHARE_DEVICE_TO_FRIENDS_RESPONSE":
                    if (message.equals("success")) {
                        MyShareActivity.isDataChanged = true;
                        App.showToast(getString(R.string.share_success));
                        ShareToFriendSettingActivity.this.setResult(RESULT_OK);
                        finish();
                    } else {
                        // The server text "Sharing upper limit" gets its own toast; any other
                        // non-success message falls back to the generic share failure text.
                        if ("Sharing upper limit".equals(message)) {
                            App.showToast(getString(R.string.share_upper_limit));
                        } else {
                            App.showToast(getString(R.string.share_fail));
                        }
                    }
                    break;
                case "com.dralebex.dralebex.api.ACTION_MODIFY_SHARE_GROUP_INFO_RESPONSE":
                    if (message.equals("success")) {
                        MyShareActivity.isDataChanged = true;
                        App.showToast(getString(R.string.modif_success));
                        ShareToFriendSettingActivity.this.setResult(RESULT_OK);
                        finish();
                    } else {
                        if ("Sharing upper limit".equals(message)) {
                            App.showToast(getString(R.string.share_upper_limit));
                        } else {
                            App.showToast(getString(R.string.modif_fail));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private DeviceInfo deviceInfo;

    /**
     * Refuses to submit until at least one friend is ticked. Nothing here waits for the result:
     * success or failure comes back later as a broadcast to the receiver. An entrance value other
     * than the two constants sends nothing.
     */
    private void checkEntrance() {
        if (shareGroupVo.getUserIds().size() == 0) {
            App.showToast(getString(R.string.please_select_at_least_one_friend));
            return;
        }
        //Check if the entry condition is 0 - Add to share, 1 - Modify share
        switch (entrance) {
            case ENTRANCE_ADD_SHARE:
                // For a new share, the device id field carries a label built from the selected
                // friends. For example, friend "Ann" with a nickname and a friend with no nickname
                // and account "bob1" give "Ann,bob1".
                shareGroupVo.setDeviceId(getGroupName());
                ApiManager.getInstance().shareDeviceToFriends(LoginActivity.getLoginToken(), shareGroupVo);
                break;
            case ENTRANCE_MODIFY_SHARE:
                Logger.logInfo(TAG, "checkEntrance: " + shareGroupVo.getDeviceId());
                // An edit is addressed by the device id the share already had; it is not rebuilt
                // from the current selection.
                ApiManager.getInstance().modifyShareGroup(LoginActivity.getLoginToken(), shareGroupVo.getDeviceId(), shareGroupVo);
                break;
            default:

                break;
        }
    }

    //Get a grouped group name
    private String getGroupName() {
        // Names follow the order of the selected ids, not the list order. A selected id with no
        // matching friend in friendVos is skipped, so the label depends on the friend list having
        // loaded. A comma goes before every name except the first.
        StringBuilder groupName = new StringBuilder();
        for (int i = 0; i < shareGroupVo.getUserIds().size(); i++) {
            for (int j = 0; j < friendVos.size(); j++) {
                if (shareGroupVo.getUserIds().get(i) == friendVos.get(j).getUid()) {
                    if (TextUtils.isEmpty(groupName.toString())) {
                        groupName.append(TextUtils.isEmpty(friendVos.get(j).getNickname()) ? friendVos.get(j).getAccount() : friendVos.get(j).getNickname());
                    } else {
                        if (TextUtils.isEmpty(friendVos.get(j).getNickname())) {
                            groupName.append(",");
                            groupName.append(friendVos.get(j).getAccount());
                        } else {
                            groupName.append(",");
                            groupName.append(friendVos.get(j).getNickname());
                        }
                    }

                }
            }
        }
        return groupName.toString();
    }

    //Get permission text based on permission list
    private String getPermissionString(List<String> permissions) {
        StringBuilder builder = new StringBuilder();
        if ("15".equals(device)) {
            if (permissions.toString().contains("Video_intercom")) {
                builder.append(getString(R.string.talkback)).append(" ");
            }
            if (permissions.toString().contains("Replay_theater")) {
                builder.append(getString(R.string.replay)).append(" ");
            }
        } else {
            if (permissions.toString().contains("See_video")) {
                builder.append(getString(R.string.see_video)).append(" ");
            }
            if (permissions.toString().contains("Replay_theater")) {
                builder.append(getString(R.string.replay)).append(" ");
            }
            if (permissions.toString().contains("Video_intercom")) {
                builder.append(getString(R.string.video_intercom)).append(" ");
            }
        }
        if (permissions.toString().contains("Alarm_push")) {
            builder.append(getString(R.string.alert));
        }
        return builder.toString();
    }

    private void initData() {
        // The spinner is turned on here and turned off only when one of the two list responses
        // arrives.
        srl.setRefreshing(true);
        if (entrance == ENTRANCE_ADD_SHARE) {
            // For a new share, the filter value is the device uid that initView stored as the
            // share's name.
            ApiManager.getInstance().getFriendsFilterByUid(LoginActivity.getLoginToken(), shareGroupVo.getName());
        } else {
            ApiManager.getInstance().getBothFriendsList(LoginActivity.getLoginToken());
        }
    }

    @SuppressLint("CheckResult")
    private void initEvent() {
        // All four views route to onClick, which dispatches on view id.
        RxViews.clicks(btnBack).subscribe(this::onClick);
        RxViews.clicks(tvSave).subscribe(this::onClick);
        RxViews.clicks(ltShareRights).subscribe(this::onClick);
        RxViews.clicks(ltShareTime).subscribe(this::onClick);
        // Row taps only log here; selection is toggled by the click subscription that getView sets
        // on each row.
        lvFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.logInfo(TAG, "onItemClick: " + position);
            }
        });

        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh repeats the same request as onCreate.
                initData();
            }
        });

    }

    /**
     * Must run before initData, initEvent and any getView call, because it creates shareGroupVo
     * and the adapter those depend on. In the modify entrance, deviceInfo is looked up locally by
     * the share's name and may be null, in which case the title stays unset.
     */
    private void initView() {
        entrance = getIntent().getIntExtra("entrance", -1);
        if (entrance == ENTRANCE_ADD_SHARE) {
            deviceInfo = (DeviceInfo) getIntent().getSerializableExtra("device");
            device = deviceInfo.getDevice();
            shareGroupVo = new DeviceSubscription();
            // A new share starts with the default feature set, so the permission label is never
            // blank at first.
            shareGroupVo.addDefaultFeatures();
            shareGroupVo.setName(deviceInfo.getUid());
        } else if (entrance == ENTRANCE_MODIFY_SHARE) {
            shareGroupVo = (DeviceSubscription) getIntent().getSerializableExtra("ShareGroupVo");
            deviceInfo = App.findDevice(shareGroupVo.getName());
            // The device type comes from the first device in the existing share; it drives
            // getPermissionString and is passed on to the permissions screen.
            device = shareGroupVo.getDevices().get(0).getDeviceType();
            Logger.logInfo(TAG, "initView: " + shareGroupVo.getName() + ">>" + (deviceInfo == null));
        }

        tvTitle = findViewById(R.id.tv_title);
        btnBack = findViewById(R.id.btn_back);
        ltShareTime = findViewById(R.id.lt_share_time);
        ltShareRights = findViewById(R.id.lt_share_rights);
        lvFriends = findViewById(R.id.lv_friends);
        tvSave = findViewById(R.id.tv_save);
        srl = findViewById(R.id.srl);
        tvShareTime = findViewById(R.id.tv_share_time);
        tvShareRihgts = findViewById(R.id.tv_share_rights);
        tvShareRihgts.setText(getPermissionString(shareGroupVo.getFeatures()));
        tvShareTime.setText(getDisplayTimeString());
        tvSave.setText(R.string.finish);
        adapter = new FriendAdapter();
        lvFriends.setAdapter(adapter);
        if (deviceInfo != null) {
            tvTitle.setText(deviceInfo.getName());
        }
    }

    //Convert minutes to a time format in hours and minutes
    private String longConvertToString(long time) {
        // Treats the value as minutes from midnight: 90 gives "01:30" and 1440 gives "24:00".
        String formatHour = String.format("%02d", time / 60);
        String formatMinute = String.format("%02d", time % 60);
        return formatHour + ":" + formatMinute;
    }

    private String getDisplayTimeString() {
        // Equal start and end, or a span of exactly 1440 minutes, both mean all day.
        if (shareGroupVo.getStartTime() == shareGroupVo.getEndTime() || shareGroupVo.getEndTime() - shareGroupVo.getStartTime() == 24 * 60) {
            //24 hours
            return getString(R.string.modif_all);
        } else {
            if (shareGroupVo.getEndTime() > shareGroupVo.getStartTime()) {
                return longConvertToString(shareGroupVo.getStartTime()) + " - " + longConvertToString(shareGroupVo.getEndTime());
            } else {
                // An end earlier than the start wraps past midnight. For example, start 1320 and
                // end 360 show "22:00 - 06:00" followed by the next-day text.
                return longConvertToString(shareGroupVo.getStartTime()) + " - " + longConvertToString(shareGroupVo.getEndTime()) + getString(R.string.next_day);
            }

        }

    }

    //Get the account displayed on the UI
    private String getAccount(RecordingEntry friendVo) {
        // Priority is email, then phone, then account, because each later non-empty check
        // overwrites the earlier value.
        String account = friendVo.getAccount();
        if (!TextUtils.isEmpty(friendVo.getPhone())) {
            account = friendVo.getPhone();
        }

        if (!TextUtils.isEmpty(friendVo.getEmail())) {
            account = friendVo.getEmail();
        }


        return account;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_SHARE_RIGHTS:
                if (resultCode == RESULT_OK) {
                    String permissionText = "";
                    List<String> permission = (List<String>) data.getSerializableExtra("permission");
                    if (null != permission) {
                        shareGroupVo.setFeatures(permission);
                        permissionText = getPermissionString(permission);
                    }
                    // If the returned list is null, the label is blanked but the previous features
                    // stay in shareGroupVo.
                    tvShareRihgts.setText(permissionText);
                }
                break;
            case REQUEST_CODE_SHARE_TIME:
                if (resultCode == RESULT_OK) {
                    // Missing extras default to 0 and 0, which getDisplayTimeString then shows as
                    // all day.
                    long startTime = data.getLongExtra("startTime", 0);
                    long endTime = data.getLongExtra("endTime", 0);
                    shareGroupVo.setStartTime(startTime);
                    shareGroupVo.setEndTime(endTime);
                    tvShareTime.setText(getDisplayTimeString());
                }
                break;

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.lt_share_time://Share time
                Intent intentShareTime = new Intent(this, ShareTimeActivity.class);
                intentShareTime.putExtra("startTime", shareGroupVo.getStartTime());
                intentShareTime.putExtra("endTime", shareGroupVo.getEndTime());
                startActivityForResult(intentShareTime, REQUEST_CODE_SHARE_TIME);
                break;
            case R.id.lt_share_rights://Sharing rights
                Intent intentShareRights = new Intent(this, SharePermissionsActivity.class);
                // The cast selects the Serializable overload of putExtra, so the feature list
                // travels to the permissions screen and comes back under the same "permission"
                // key.
                intentShareRights.putExtra("permission", (Serializable) shareGroupVo.getFeatures());
                intentShareRights.putExtra("device", device);
                startActivityForResult(intentShareRights, REQUEST_CODE_SHARE_RIGHTS);
                break;
            case R.id.tv_save:
                checkEntrance();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_to_friend_setting);
        // On API 33 and later the receiver is registered as not exported, so only broadcasts from
        // this app reach it; older versions use the two-argument form. Registration comes before
        // initData so that no response is missed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, getFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, getFilter());
        }
        initView();
        initEvent();
        initData();
    }

    /**
     * Each action handled in the receiver must also be added here, or its broadcasts never arrive.
     */
    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dralebex.dralebex.api.ACTION_GET_BOTH_FRIENDS_LIST_RESPONSE");
        filter.addAction("com.dralebex.dralebex.api.ACTION_SHARE_DEVICE_TO_FRIENDS_RESPONSE");
        filter.addAction("com.dralebex.dralebex.api.ACTION_MODIFY_SHARE_GROUP_INFO_RESPONSE");
        filter.addAction("com.dralebex.dralebex.api.ACTION_GET_FRIENDS_FILTER_UID_RESPONSE");
        return filter;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(receiver);
    }

    /**
     * Reads friendVos and shareGroupVo from the activity directly instead of keeping its own copy.
     */
    private class FriendAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return friendVos.size();
        }

        @Override
        public Object getItem(int position) {
            return friendVos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("CheckResult")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A holder is allocated on every call, but it is thrown away and replaced by the
            // tagged one when a view is reused.
            FriendViewHolder viewHolder = new FriendViewHolder();
            if (convertView == null) {
                convertView = LayoutInflater.from(ShareToFriendSettingActivity.this).inflate(R.layout.layout_item_friend, null);
                viewHolder.setNameView((TextView) convertView.findViewById(R.id.tv_friend_name));
                viewHolder.setAccountView((TextView) convertView.findViewById(R.id.tv_friend_account));
                viewHolder.setCheckBox((CheckBox) convertView.findViewById(R.id.cb_selected));
                viewHolder.setAvatarView((ImageView) convertView.findViewById(R.id.iv_friend_avatar));
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (FriendViewHolder) convertView.getTag();
            }
            // The position stored on the checkbox is how updateSelection finds which friend was
            // toggled, because a recycled row can show a different friend.
            viewHolder.getCheckBox().setTag(position);
            // The tick is derived from shareGroupVo's selected ids on each bind, so it is never
            // remembered by the view itself.
            viewHolder.getCheckBox().setChecked(shareGroupVo.getUserIds().contains(friendVos.get(position).getUid()));
            viewHolder.getNameView().setText(friendVos.get(position).getNickname());
            viewHolder.getAccountView().setText(getAccount(friendVos.get(position)));
            viewHolder.getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateSelection(buttonView, isChecked);
                }
            });
            Glide.with(ShareToFriendSettingActivity.this).load(friendVos.get(position).getAvatarUrl()).apply(RequestOptions.bitmapTransform(new CircleCrop()).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).placeholder(R.mipmap.icon_user_avatar).error(R.mipmap.icon_user_avatar)).into(viewHolder.getAvatarView());
            // Clicking anywhere on the row is forwarded to the checkbox, so the whole row toggles
            // the selection.
            RxViews.clicks(convertView).subscribe(view -> {
                FriendViewHolder holder = (FriendViewHolder) view.getTag();
                holder.getCheckBox().performClick();
            });
            return convertView;
        }

        /**
         * Toggles the friend's uid in shareGroupVo's id list. Unchecking removes matching entries.
         * Checking keeps the first match and removes later duplicates. A uid is appended only when
         * it is checked and not already present, e.g. [5] with uid 7 checked becomes [5, 7].
         */
        private void updateSelection(CompoundButton buttonView, boolean isChecked) {
            int position = (int) buttonView.getTag();
            List<Long> list = shareGroupVo.getUserIds();
            boolean isAdd = false;
            long uid = friendVos.get(position).getUid();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) == uid) {
                    if (!isChecked || isAdd) {
                        // Called with an int, remove uses the index overload, not the Long value.
                        list.remove(i);
                    }
                    isAdd = true;

                }
            }
            if (isChecked && !isAdd) {
                list.add(uid);
            }
            // Redraws every row so that the ticks match the updated id list.
            adapter.notifyDataSetChanged();
        }


        private class FriendViewHolder {
            private TextView nameView;
            private TextView accountView;
            private CheckBox checkBox;
            private ImageView avatarView;

            public TextView getNameView() {
                return nameView;
            }

            public void setNameView(TextView nameView) {
                this.nameView = nameView;
            }

            public TextView getAccountView() {
                return accountView;
            }

            public void setAccountView(TextView accountView) {
                this.accountView = accountView;
            }

            public CheckBox getCheckBox() {
                return checkBox;
            }

            public void setCheckBox(CheckBox checkBox) {
                this.checkBox = checkBox;
            }

            public ImageView getAvatarView() {
                return avatarView;
            }

            public void setAvatarView(ImageView avatarView) {
                this.avatarView = avatarView;
            }
        }
    }
}
