/*
 * Shows the user's device list as a pull-to-refresh list and reacts to server replies that arrive
 * as broadcasts. A list request goes through ApiManager, and the matching broadcast fills the
 * shared App.deviceList and refreshes the adapter, which reads that list directly for every row.
 * The receiver is registered in onCreateView and unregistered in onDestroyView, which also drops
 * the view references, so callbacks check those fields for null. Scanned QR codes come back
 * through onActivityResult and either add a device by a 20-character id or open the add-friend
 * screen for a decoded user.
 */
package com.dralebex.dralebex.fragment;

import app.api.ApiManager;

import app.model.DeviceInfo;
import app.model.QrCodePayload;

import app.media.AppUtils;
import app.media.FileUtils;
import app.media.Logger;
import app.media.RotateTransformation;

import rx.RxViews;
import com.renvovio.libscan.activity.CaptureActivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.bleconfig.DeviceAutoSearchActivity;
import com.dralebex.dralebex.view.AddFriendActivity;
import com.dralebex.dralebex.view.LiveViewBaseActivity;
import com.dralebex.dralebex.view.LoginActivity;
import com.dralebex.dralebex.view.MyShareActivity;
import com.dralebex.dralebex.view.SettingActivity;
import com.dralebex.dralebex.view.ShareDeviceSettingActivity;
import com.dralebex.dralebex.view.ShareToFriendSettingActivity;
import com.dralebex.dralebex.widget.CircleView;
import com.dralebex.dralebex.widget.MarqueeView;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceFragment extends Fragment implements View.OnClickListener,SwipeRefreshLayout.OnRefreshListener {

    /**
     * Tag prefix passed to Logger and printed in onActivityResult.
     */
    private String TAG = "DeviceFragment >>>>";
    /**
     * When any of these three shared flags is set, onResume forces a fresh list request instead of
     * the throttled one.
     */
    public static boolean isRename = false;
    public static boolean isDelete = false;
    public static boolean isModify = false;
    /**
     * Holds the last scanned device id that passed the 20-character check in decodeUid, and it is
     * public so other classes can read it.
     */
    public static String scanUId="";
    /**
     * Receiving this action forces a full list reload through initData(true).
     */
    public static final String ACTION_DEVICE_OFFLINE = "com.dralebex.dralebex.api.ACTION_DEVICE_OFFLINE";
    private RecyclerView rvDevice;
    private ImageView btnAdd;
    private ImageView ivAddDevice;
    private RelativeLayout llNoData;
    private SwipeRefreshLayout srlDev;
    private MarqueeView marqueeView;
    private DeviceAdapter adapter;
    /**
     * Set at the end of onCreateView so setUserVisibleHint does not reload before the views exist.
     */
    private boolean isCreated = false;
    /**
     * Guards against overlapping list requests; set when a request is sent, cleared by the list
     * response or by onDestroyView.
     */
    private boolean isGetting = false;
    /**
     * Pairs the register call in onCreateView with the single unregister in onDestroyView.
     */
    private boolean isRegister = false;
    /**
     * Count of the user's own devices taken from the list response; onClick refuses to add a
     * device once it reaches 20.
     */
    private int myDeviceNum = 0;
    /**
     * Last server notification text, kept so onResume can show it again on the marquee.
     */
    private String content;
    /**
     * Per fragment instance, so the notification is requested once even if the view is created
     * again.
     */
    private boolean isGetServerNotification = false;
    /**
     * Time of the last list request in epoch seconds, used by initData to throttle requests to one
     * per 5 seconds.
     */
    private long loadTime = 0;


    /**
     * Only stops the refresh spinner; it is safe to call when the view is gone because srlDev is
     * checked for null.
     */
    private void cancelTimeout() {
        if (srlDev != null)
            srlDev.setRefreshing(false);
    }
    /**
     * Called from onActivityResult; other request codes, including the add-friend result, are
     * ignored here.
     */
    private void checkResult(int requestCode, int resultCode, Intent data) {
        //处理扫描结果
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_SCAN) {
                Bundle b=data.getExtras();
                // The scanner returns its text under the "result" extra; a missing value is
                // reported as a failed scan.
                String result = b.getString("result");
                Logger.logInfo(TAG, "checkResult: "+result);
                if (null == result) {
                    App.showToast(getString(R.string.qr_code_string_fail));
                    return;
                }
                // A scan that does not decode as a QrCodePayload is treated as a Base64 device id
                // instead.
                QrCodePayload codePayload = QrCodePayload.decode(result);
                Logger.logInfo(TAG, "checkResult: "+result);
                if (codePayload == null){
                    decodeUid(result);
                }else {
                    handlerQRcodeData(codePayload);
                }
            }
        }
    }

    /**
     * Turns a Base64 scan result into a device id and, if it looks valid, asks the server to add
     * that device.
     */
    private void decodeUid(String result) {
        String str = null;
        try {
            str = new String(Base64.decode(result,Base64.DEFAULT));
        }catch (Exception e){
            // A decode failure leaves an empty string, which fails the length check below and ends
            // in the failure toast.
            str = "";
            Logger.logDebug(TAG, "checkResult: "+result);
        }
        str = str.trim();
        // matches() needs the whole trimmed string to be exactly 20 letters or digits, so
        // "ABCDEFGHIJ0123456789" passes while a 21-character string or one with a dash is
        // rejected.
        if (str.length() >= 20 && str.matches("^[A-Za-z0-9]{20}")){
            scanUId = str.substring(0,20);
            // The add request uses the current login token; its result is not handled in this
            // class.
            ApiManager.getInstance().addDevice(LoginActivity.getLoginToken(), scanUId,"Cam", "4", "" ,  0 );
        }else {
            App.showToast(getString(R.string.qr_code_string_fail));
        }
    }

    /**
     * Only payloads whose code is 1000 are handled; any other code is dropped without a message.
     */
    private void handlerQRcodeData(QrCodePayload codePayload) {
        if (codePayload == null || codePayload.getCode() != 1000)
            return;
        String payload = codePayload.getPayload().toString();
        try {
            JSONObject jsonObject = new JSONObject(payload);
            // The payload JSON must hold a string "a" and a number "i"; a missing or mistyped key
            // throws JSONException and shows the failure toast.
            account = jsonObject.getString("a");
            long userId = jsonObject.getLong("i");
            // The decoded account is also kept in the account field.
            handlerScanUser(account,userId);
        } catch (JSONException e) {
            e.printStackTrace();
            App.showToast(getString(R.string.qr_code_string_fail));
        }
    }

    /**
     * Passes the scanned user on under the same "a" and "i" keys the QR payload used.
     */
    private void handlerScanUser(String account, long userId) {
        Intent intent = new Intent(getActivity(), AddFriendActivity.class);
        intent.putExtra("a",account);
        intent.putExtra("i",userId);
        startActivityForResult(intent,REQUEST_CODE_ADD_FRIEND);
    }

    /**
     * Builds rows straight from App.deviceList, so any change to that list must be followed by a
     * notify call on this adapter.
     */
    private class DeviceAdapter extends RecyclerView.Adapter {

        /**
         * Set once by initEvent; each click handler checks it for null first.
         */
        private DeviceItemListener listener;

        /**
         * Row for ordinary devices (view type 0), with an image, online status, a settings area
         * and a share action.
         */
        private class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private ImageView imageView;
            private TextView subtitleView;
            private TextView titleView;
            private LinearLayout leftLayout;
            private LinearLayout actionLayout;
            private LinearLayout containerLayout;
            private RelativeLayout contentLayout;
            private CardView cardView;

            private CircleView circleView;
            @SuppressLint("CheckResult")
            public DeviceViewHolder(View itemView) {
                super(itemView);

                imageView = itemView.findViewById(R.id.img);
                leftLayout = itemView.findViewById(R.id.ll_left);
                titleView = itemView.findViewById(R.id.titleTextView);
                actionLayout = itemView.findViewById(R.id.btn_share);
                containerLayout = itemView.findViewById(R.id.container_content);
                contentLayout = itemView.findViewById(R.id.item_device);
                subtitleView = itemView.findViewById(R.id.subtitleTextView);
                cardView = itemView.findViewById(R.id.cd);

                circleView = itemView.findViewById(R.id.status_green);
                // Clicks arrive through RxViews subscriptions instead of setOnClickListener, and
                // all of them route to onClick below.
                RxViews.clicks(contentLayout).subscribe(this::onClick);
                RxViews.clicks(leftLayout).subscribe(this::onClick);
                RxViews.clicks(actionLayout).subscribe(this::onClick);

                // Scales the card up slightly while it has focus, which shows which card is
                // selected when moving focus with a key or remote.
                cardView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus){
                            cardView.animate().scaleX(1.01f).scaleY(1.01f)
                                    .setDuration(300).start();
                        }else {
                            cardView.animate().scaleX(1.0f).scaleY(1.0f)
                                    .setDuration(300).start();
                        }
                    }
                });

            }

            @Override
            public void onClick(View v) {
                // Dispatches on the clicked view's id; the position may be -1 for a row being
                // removed, so the listener methods check bounds.
                switch (v.getId()) {
                    case com.dralebex.dralebex.R.id.btn_share:{
                        if (listener != null) {
                            listener .onShareClick(v, getAdapterPosition());
                        }
                        break;
                    }
                    case com.dralebex.dralebex.R.id.ll_left: {
                        if (listener != null){
                            listener.onSettingClick(v,getAdapterPosition());
                        }
                        break;
                    }
                    case com.dralebex.dralebex.R.id.item_device:
                    case com.dralebex.dralebex.R.id.cd:{
                        if (listener != null) {
                            listener.onItemClick(v, getAdapterPosition());
                        }
                        break;
                    }
                }
            }
        }

        /**
         * Row for devices whose type is "15" (view type 1), with separate share and modify
         * buttons.
         */
        private class ShareViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private LinearLayout shareLayout;
            private TextView subtitleView;
            private TextView titleView;
            private ImageView shareButton;
            private ImageView settingButton;

            private CircleView circleView;
            private RelativeLayout cardContainer;
            @SuppressLint("CheckResult")
            public ShareViewHolder(View itemView) {
                super(itemView);

                shareLayout = itemView.findViewById(R.id.container_content);
                titleView = itemView.findViewById(R.id.titleTextView);
                subtitleView = itemView.findViewById(R.id.subtitleTextView);
                shareButton = itemView.findViewById(R.id.iv_share);
                settingButton = itemView.findViewById(R.id.iv_modify);
                cardContainer = itemView.findViewById(R.id.container_share_device);
                circleView = itemView.findViewById(R.id.status_green);

                // The whole card, the share icon and the modify icon each feed this holder's
                // onClick.
                RxViews.clicks(cardContainer).subscribe(this::onClick);
                RxViews.clicks(shareButton).subscribe(this::onClick);
                RxViews.clicks(settingButton).subscribe(this::onClick);
            }

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case com.dralebex.dralebex.R.id.iv_modify:{
                        if (listener != null) {
                            listener.onSettingClick(v,getAdapterPosition());
                        }
                        break;
                    }
                    case com.dralebex.dralebex.R.id.iv_share: {
                        if (listener != null){
                            listener.onShareClick(v,getAdapterPosition());
                        }
                        break;
                    }
                    case com.dralebex.dralebex.R.id.container_share_device:{
                        if (listener != null) {
                            listener.onItemClick(v, getAdapterPosition());
                        }
                        break;
                    }
                }
            }
        }

        public void setListener(DeviceItemListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            // The count is always the current size of the shared list, so the list and the notify
            // calls must stay in step.
            return App.deviceList.size();
        }

        @Override
        public long getItemId(int position) {
            // Ids are row positions, which together with setHasStableIds(true) ties each id to a
            // place in the list rather than to a device.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Device type "15" picks the share layout (type 1); any other type, including null,
            // picks the standard layout (type 0).
            if ("15".equals(App.deviceList.get(position).getDevice())){
                return 1;
            }else{
                return 0;
            }

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof DeviceViewHolder) {
                DeviceViewHolder deviceViewHolder = (DeviceViewHolder) holder;
                DeviceInfo info =App.deviceList.get(position);

                deviceViewHolder.subtitleView.setText(info.getName());
                deviceViewHolder.titleView.setVisibility(View.VISIBLE);
                deviceViewHolder.containerLayout.setVisibility(View.VISIBLE);
                // Online type 21 shows the online text and 20 the offline text, each with its own
                // dot color; any other value hides the status block with INVISIBLE, so the row
                // keeps its height.
                if (info.getOnlineType() == 21) {
                    deviceViewHolder.titleView.setText(getContext().getString(R.string.online_string));
                    deviceViewHolder.circleView.setColor(Color.parseColor("#26EF49"));
                } else if (info.getOnlineType() == 20) {
                    deviceViewHolder.circleView.setColor(Color.parseColor("#ef3626"));
                    deviceViewHolder.titleView.setText(getContext().getString(R.string.offline_string));
                }else{
                    deviceViewHolder.containerLayout.setVisibility(View.INVISIBLE);
                }
                // For enabled devices the share action is hidden; onSettingClick sends these
                // devices to the shared-device settings screen.
                if (info.isEnabled()) {
                    deviceViewHolder.actionLayout.setVisibility(View.GONE);
                } else {
                    deviceViewHolder.actionLayout.setVisibility(View.VISIBLE);
                }
                // Only standard rows load a preview image; share rows have none.
                loadDeviceImage(info.getImage(), info.getUid(), info.getOrientation(), deviceViewHolder.imageView);
            } else {
                // Any holder that is not a DeviceViewHolder must be a ShareViewHolder, because
                // onCreateViewHolder only creates these two.
                ShareViewHolder shareViewHolder = (ShareViewHolder) holder;
                DeviceInfo info = App.deviceList.get(position);

                shareViewHolder.subtitleView.setText(info.getName());
                shareViewHolder.titleView.setVisibility(View.VISIBLE);
                shareViewHolder.shareLayout.setVisibility(View.VISIBLE);
                if (info.getOnlineType() == 21) {
                    shareViewHolder.titleView.setText(getContext().getString(R.string.online_string));
                    shareViewHolder.circleView.setColor(Color.parseColor("#26EF49"));
                } else if (info.getOnlineType() == 20) {
                    shareViewHolder.circleView.setColor(Color.parseColor("#ef3626"));
                    shareViewHolder.titleView.setText(getContext().getString(R.string.offline_string));
                }else{
                    shareViewHolder.shareLayout.setVisibility(View.INVISIBLE);
                }
                if (info.isEnabled()) {
                    shareViewHolder.shareButton.setVisibility(View.GONE);
                } else {
                    shareViewHolder.shareButton.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // viewType comes from getItemViewType, so 1 means a type "15" device.
            if (viewType==1) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View view = inflater.inflate(R.layout.item_root_share_device  , parent, false);
                return new ShareViewHolder(view);
            }else {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View view = inflater.inflate(R.layout.item_root_device , parent, false);
                return new DeviceViewHolder(view);
            }
        }

        /**
         * Shows a cached snapshot named after the uid when it is new enough, else loads the URL
         * with Glide and falls back to that snapshot on failure.
         */
        private void loadDeviceImage(String url, String uid, int rotate, ImageView imageView) {
            long expiresTime = 0;
            if (TextUtils.isEmpty(url)) {
                url = "";
            } else {
                // The Expires value from the URL is read as epoch seconds; if it is missing or not
                // a number expiresTime stays 0.
                String expireV = AppUtils.getHeaderValue(url, "Expires");
                if (!TextUtils.isEmpty(expireV)) {
                    try {
                        expiresTime = Long.parseLong(expireV);
                    } catch (Exception e) {
                    }
                }
            }

            String path = FileUtils.getLiveImageDirPath();
            // With expiresTime 0 the threshold is 0 minus 2,592,000 seconds, so any existing
            // snapshot is shown; with expiresTime 1,700,000,000 a file modified after second
            // 1,697,408,000 is used.
            File file = new File(path + uid + ".png");
            // use the local snapshot if it was saved no earlier than 30 days before the URL expires
            if (file.exists() && (file.lastModified() / 1000) > (expiresTime - 60 * 60 * 24 * 30)) {
                // Clearing first cancels any Glide request still bound to this recycled view, so
                // it cannot later overwrite the bitmap set here.
                Glide.with(getActivity()).clear(imageView);
                imageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
            } else {
                // The rotation from the device orientation is only applied on the network path,
                // and the placeholder covers both loading and error.
                RequestOptions options = new RequestOptions().transforms(new RotateTransformation(rotate)).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).placeholder(R.mipmap.place_holder).error(R.mipmap.place_holder);
                Glide.with(getActivity()).asBitmap().apply(options).load(url)
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(GlideException glideException, Object o, Target<Bitmap> target, boolean isFirstResource) {
                                File file = new File(path + uid + ".png");
                                if (file.exists()) {
                                    imageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                                } else {
                                    imageView.setImageResource(R.mipmap.place_holder);
                                }
                                return true;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap bitmap, Object o, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                imageView.setImageBitmap(bitmap);
                                // Returning false lets Glide also deliver the bitmap to the target
                                // after it is set here.
                                return false;
                            }
                        }).into(imageView);
            }
        }

    }

    /**
     * Request codes for startActivityForResult; only REQUEST_CODE_SCAN is acted on in checkResult.
     */
    private final int REQUEST_CODE_SCAN = 0x01;
    private final int REQUEST_CODE_CONFIG = 0x02;
    private final int REQUEST_CODE_ADD_FRIEND = 0x03;
    private String account = "";

    /**
     * Row click callbacks that DeviceAdapter forwards with the adapter position, which may be out
     * of range.
     */
    public interface DeviceItemListener {
        void onShareClick(View v, int position);
        void onSettingClick(View v,int position);
        void onItemClick(View v, int position);
    }

    /**
     * Handles API reply broadcasts for this fragment; it may run after the view is gone, so view
     * fields are checked for null before use.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String message = intent.getStringExtra("message");

            // The expired-token check runs before the action switch, so any of the filtered
            // actions with that message logs the user out.
            if ("invalid token".equals(message)) {
                shouldReLogin();
                return;
            }
            if (action == null)
                return;
            switch (action) {
                case "com.dralebex.dralebex.api.ACTION_GET_ALL_DEVICE_LIST_RESPONSE":{
                    isGetting = false;
                    if (srlDev != null && srlDev.isRefreshing())
                        srlDev.setRefreshing(false);
                    if (message != null) {
                        if ("success".equals(message)) {
                            // The list only replaces App.deviceList when the extra is present; a
                            // success without a list keeps the old rows but still updates the
                            // count and the empty view.
                            List<DeviceInfo> list = (List<DeviceInfo>) intent.getSerializableExtra("DeviceVo");
                            myDeviceNum = intent.getIntExtra("myDeviceNum",0);
                            if (null != list) {
                                App.deviceList.clear();
                                App.deviceList.addAll(list);
                            }
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                            if (App.deviceList.size() > 0)
                                llNoData.setVisibility(View.GONE);
                            else
                                llNoData.setVisibility(View.VISIBLE);
                        } else if (message.equals("error")) {
                            App.showToast(getString(R.string.get_device_list_fail));
                            Logger.logDebug(TAG, "ACTION_GET_DEVICE_LIST_RESPONSE: MESSAGE_ERROR ");
                        }
                    }else{
                        App.showToast(getString(R.string.get_device_list_fail));
                    }
                    break;
                }
                case "com.dralebex.dralebex.api.ACTION_UPDATE_DEVICE_RESPONSE":{
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    break;
                }
                case "com.dralebex.dralebex.api.ACTION_GET_SERVER_NOTIFICATION_RESPONSE":{
                    // Returns early if the view is gone; the text is then not cached either.
                    if (marqueeView == null)
                        return;
                    String content = intent.getStringExtra("content");
                    if (TextUtils.isEmpty(content)){
                        marqueeView.setVisibility(View.GONE);
                        return;
                    }
                    marqueeView.setVisibility(View.VISIBLE);
                    // Cached on the fragment so onResume can restore the marquee after the view is
                    // rebuilt.
                    DeviceFragment.this.content = content;
                    marqueeView.setContent(content);
                    break;
                }
                case ACTION_DEVICE_OFFLINE: {
                    initData(true);
                    break;
                }
            }
        }
    };

    /**
     * Logs out through the App instance with the expired-login message.
     */
    private void shouldReLogin() {
        App.getInstance().logoutFromActivity(getActivity(), getString(R.string.login_expired));
    }

    /**
     * Must run after initView, because it uses btnAdd, ivAddDevice, srlDev and adapter.
     */
    @SuppressLint("CheckResult")
    private void initEvent() {

        RxViews.clicks(btnAdd).subscribe(this::onClick);
        RxViews.clicks(ivAddDevice).subscribe(this::onClick);
        srlDev.setOnRefreshListener(this);
        adapter.setListener(new DeviceFragment.DeviceItemListener() {
            @Override
            public void onShareClick(View v, int position) {
                // Devices with a total of 0 open the share-to-friend screen with the device; any
                // other total opens the list of existing shares.
                if (position < 0 || position >= App.deviceList.size())
                    return;
                if (App.deviceList.get(position).getTotal() == 0){
                    Intent intent = new Intent(getContext(), ShareToFriendSettingActivity.class);
                    intent.putExtra("device", App.deviceList.get(position));
                    intent.putExtra("entrance", 0);
                    getActivity().startActivity(intent);
                }else{
                    Intent intent = new Intent(getContext(), MyShareActivity.class);
                    getActivity().startActivity(intent);
                }
            }

            @Override
            public void onSettingClick(View v, int position) {
                if (position < 0 || position >= App.deviceList.size())
                    return;
                // Enabled devices open the shared-device settings screen, others the full settings
                // screen, both keyed by list position.
                if (App.deviceList.get(position).isEnabled()) {
                    Intent intent = new Intent(DeviceFragment.this.getActivity(), ShareDeviceSettingActivity.class);
                    intent.putExtra("position", position);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(DeviceFragment.this.getActivity(), SettingActivity.class);
                    intent.putExtra("position", position);
                    startActivity(intent);
                }
            }

            @Override
            public void onItemClick(View v, int position) {
                int deviceSize = App.deviceList.size();
                // Checks the position against the current list size, as the list may have been
                // replaced since the row was bound.
                if (deviceSize == 0 || deviceSize <= position || position < 0)
                    return;
                LiveViewBaseActivity.gotoLiveActivity(DeviceFragment.this.getActivity(), App.deviceList.get(position).getOrientation(), App.deviceList.get(position).getDevice(), 0, position, null);
            }
        });
    }

    /**
     * Finds the views, wires the scan button and attaches a new adapter; the item animator is
     * turned off, so full data refreshes do not animate.
     */
    private void initView(View view) {
        rvDevice = view.findViewById(R.id.rv_device);
        llNoData = view.findViewById(R.id.no_data);
        ivAddDevice = view.findViewById(R.id.iv_add_device);
        btnAdd = view.findViewById(R.id.btn_add);
        srlDev = view.findViewById(R.id.srl_dev);
        marqueeView = view.findViewById(R.id.marqueeView);
        RxViews.clicks(view.findViewById(R.id.btn_scan)).subscribe(this::onClick);

        adapter = new DeviceAdapter();
        rvDevice.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter.setHasStableIds(true);
        rvDevice.setItemAnimator(null);
        rvDevice.setAdapter(adapter);
    }


    /**
     * Requests the list when forced or when at least 5 seconds have passed since the last request,
     * e.g. loadTime 1000 and now 1003 skips the request; only the empty-list view is updated then.
     */
    private void initData(boolean isLoad) {

        if (isLoad || (System.currentTimeMillis() / 1000) - loadTime >= 5) {
            // Inside the time window a request already in flight is never repeated, and the
            // response broadcast clears isGetting.
            if (!isGetting) {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                isGetting = true;
                loadTime = System.currentTimeMillis() / 1000;
                ApiManager.getInstance().getAllDeviceList(LoginActivity.getLoginToken());
            }
        }else{
            // In the throttled case only the empty-list view is updated from the current shared
            // list.
            if (App.deviceList != null && llNoData != null) {
                if (App.deviceList.size() > 0)
                    llNoData.setVisibility(View.GONE);
                else
                    llNoData.setVisibility(View.VISIBLE);
            }
        }
    }

    public DeviceFragment(){
    }

    /**
     * Actions mReceiver handles; each one needs a case in its switch.
     */
    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dralebex.dralebex.api.ACTION_GET_ALL_DEVICE_LIST_RESPONSE");
        filter.addAction("com.dralebex.dralebex.api.ACTION_UPDATE_DEVICE_RESPONSE");
        filter.addAction("com.dralebex.dralebex.api.ACTION_GET_SERVER_NOTIFICATION_RESPONSE");
        filter.addAction(ACTION_DEVICE_OFFLINE);
        return filter;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to checkResult, which picks out the scan request.
        System.out.println(TAG+"onActivityResult");
        checkResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add:
            case R.id.iv_add_device: {
                // At 20 or more own devices the add flow is blocked with a limit message, and
                // myDeviceNum comes from the last list response.
                if (myDeviceNum < 20) {
                    SharedPreferences preferences = getContext().getSharedPreferences("PageDataConfig", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    // Resets the "isSettingIn" flag in the "PageDataConfig" preferences before the
                    // device search screen opens.
                    editor.putBoolean("isSettingIn", false);
                    editor.apply();
                    Intent intent = new Intent(getActivity(), DeviceAutoSearchActivity.class);
                    startActivity(intent);
                }else {
                    App.showToast(getString(R.string.device_add_limit));
                }
                break;
            }
            case R.id.btn_scan:
                // The scan result comes back through onActivityResult and checkResult.
                startActivityForResult(new Intent(getActivity(), CaptureActivity.class), REQUEST_CODE_SCAN);
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so it only gets
        // broadcasts from inside the app.
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(mReceiver, getFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mReceiver, getFilter());
        }

        isRegister = true;
        View view = inflater.inflate(R.layout.fragment_device, container, false);
        // initView must come before initEvent, which uses the views and the adapter it creates.
        initView(view);
        initEvent();
        isCreated = true;
        if (!isGetServerNotification) {
            isGetServerNotification = true;
            ApiManager.getInstance().getServerNotification();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The spinner is stopped and the receiver removed before the view fields are set to null
        // below.
        cancelTimeout();
        if (isRegister) {
            getActivity().unregisterReceiver(mReceiver);
            isRegister = false;
            // Reset here because a response that arrives after unregistering would never clear the
            // flag.
            isGetting = false;
        }
        rvDevice=null;
        btnAdd=null;
        ivAddDevice=null;
        llNoData=null;
        srlDev=null;
        marqueeView=null;
        // Nulling these lets late callbacks see that the view is gone through their null checks.
        adapter=null;
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onRefresh() {
        initData(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces a reload when a shared flag is set; otherwise the request is throttled, and the
        // adapter is redrawn in both cases to pick up list changes.
        if (isRename || isDelete || isModify) {
            initData(true);
        } else {
            initData(false);
        }
        adapter.notifyDataSetChanged();
        // Restores the cached notification text, or hides the marquee when there is none.
        if (!TextUtils.isEmpty(content)) {
            marqueeView.setVisibility(View.VISIBLE);
            marqueeView.setContent(content);
        } else {
            marqueeView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reloads only once the view has been created, as the throttled path still touches the
        // list views.
        if (isCreated && isVisibleToUser) {
            initData(false);
        }
    }
}
