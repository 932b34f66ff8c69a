/*
 * Lets the user find another account by typed text, by an "a" extra in the launching intent or by
 * a scanned QR code, and then send a friend request from a result row. Searches and adds go out
 * through ApiManager, and their outcomes come back as broadcasts that the receiver turns into list
 * updates, toasts or a success dialog. The receiver is registered only between onResume and
 * onPause. The isSearching and isAdding flags hold back a second request of the same kind. The
 * adapter reads userVos directly, and each add button carries its row position so the click
 * handler can store the chosen account in vo.
 */
package com.dralebex.dralebex.view;

import app.api.ApiManager;

import app.model.QrCodePayload;
import app.model.UserAccount;

import app.media.Logger;

import rx.RxViews;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.renvovio.libscan.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AddFriendActivity extends BaseActivity implements View.OnClickListener {
    private SearchResultAdapter adapter;
    private Button btnBack;
    private EditText etAccount;
    private ImageView ivScan;
    /**
     * Set after a search request is sent and cleared by the search response or onResume; while it
     * is set, searchUser only shows a wait toast.
     */
    private boolean isSearching = false;
    private TextView tvNoData;
    /**
     * Backing list for the adapter; searchUser clears it in place, and a non-empty search response
     * replaces it with the received list.
     */
    private List<UserAccount> userVos = new ArrayList();
    /**
     * Set when an add is sent from a row; further add clicks only show a toast until the add
     * response or onResume clears it.
     */
    private boolean isAdding = false;
    /**
     * Must match the request code 1 written literally in onClick and onActivityResult.
     */
    private final int REQUEST_CODE_SCAN_QRCODE = 1;
    /**
     * True between onPause and onResume; showAddSuccessDialog does nothing while it is set.
     */
    private boolean isPause = false;
    /**
     * Account picked by the last add click; its nickname is read when the add response arrives.
     */
    private UserAccount vo;
    /**
     * Receives API responses. The isSearching and isAdding flags are cleared here, and also on
     * resume, because a response that arrives while paused is missed.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The search flag is cleared before the message is examined, so a new search can start
            // whatever the outcome.
            if (action.equals("com.dralebex.dralebex.api.ACTION_SEARCH_USER_RESPONSE")) {
                AddFriendActivity.setSearching(AddFriendActivity.this, false);
                String message = intent.getStringExtra("message");
                if (message.equals("success")) {
                    List<UserAccount> listSeriable = (ArrayList) intent.getSerializableExtra("UserVo");
                    // A null or empty list leaves userVos as searchUser cleared it and only shows
                    // the no-data text.
                    if (listSeriable != null && listSeriable.size() > 0) {
                        AddFriendActivity.setUserVos(AddFriendActivity.this, listSeriable);
                        AddFriendActivity.getAdapter(AddFriendActivity.this).notifyDataSetChanged();
                        AddFriendActivity.getTvNoData(AddFriendActivity.this).setVisibility(View.GONE);
                        return;
                    }
                    AddFriendActivity.getTvNoData(AddFriendActivity.this).setVisibility(View.VISIBLE);
                } else if ("use myself".equals(message)) {
                    Intent intent2 = new Intent(AddFriendActivity.this, UserActivity.class);
                    AddFriendActivity.this.startActivity(intent2);
                } else {
                    App.showToast(AddFriendActivity.this.getString(R.string.search_error));
                }
            } else if (action.equals("com.dralebex.dralebex.api.ACTION_ADD_FRIEND_RESPONSE")) {
                String message2 = intent.getStringExtra("message");
                AddFriendActivity.setAdding(AddFriendActivity.this, false);
                if ("success".equals(message2)) {
                    AddFriendActivity addFriendActivity = AddFriendActivity.this;
                    AddFriendActivity.showAddSuccess(addFriendActivity, AddFriendActivity.getVo(addFriendActivity).getNickname());
                } else {
                    AddFriendActivity addFriendActivity2 = AddFriendActivity.this;
                    AddFriendActivity.handleAddFriendError(addFriendActivity2, message2, AddFriendActivity.getVo(addFriendActivity2).getNickname());
                }
            }
        }
    };

    /**
     * Exposes userVos to the list view, one row per account with a label, a round image and an add
     * button.
     */
    private class SearchResultAdapter extends BaseAdapter {

        private void onAddClicked(View v) {
            if (AddFriendActivity.isAdding(AddFriendActivity.this)) {
                App.showToast(AddFriendActivity.this.getString(R.string.adding_please_wait));
                return;
            }
            // The tag holds the row position set in getView, so this picks the account from the
            // current userVos.
            int position = ((Integer) v.getTag()).intValue();
            AddFriendActivity addFriendActivity = AddFriendActivity.this;
            AddFriendActivity.setVo(addFriendActivity, (UserAccount) AddFriendActivity.getUserVos(addFriendActivity).get(position));
            // The flag is set before the self-check and reset when the chosen account has the
            // logged-in user's id, so it stays set only when a request is actually sent.
            AddFriendActivity.setAdding(AddFriendActivity.this, true);
            if (LoginActivity.getLoginResponseVo().getUserId() == AddFriendActivity.getVo(AddFriendActivity.this).getUserId()) {
                App.showToast(AddFriendActivity.this.getString(R.string.cannot_add_yourself));
                AddFriendActivity.setAdding(AddFriendActivity.this, false);
                return;
            }
            ApiManager.getInstance().addFriend(LoginActivity.getLoginToken(), LoginActivity.getLoginResponseVo().getUserId(), AddFriendActivity.getVo(AddFriendActivity.this).getUserId());
        }

        @Override // android.widget.BaseAdapter, android.widget.Adapter
        public int getCount() {
            return AddFriendActivity.getUserVos(AddFriendActivity.this).size();
        }

        @Override // android.widget.BaseAdapter, android.widget.Adapter
        public Object getItem(int position) {
            return AddFriendActivity.getUserVos(AddFriendActivity.this).get(position);
        }

        @Override // android.widget.BaseAdapter, android.widget.Adapter
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint({"CheckResult"})
        @Override // android.widget.BaseAdapter, android.widget.Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated and its child views stored in a holder tag only when
            // convertView is null; a reused row gives back its stored holder.
            ViewHolder holder = new ViewHolder();
            if (convertView == null) {
                convertView = LayoutInflater.from(AddFriendActivity.this).inflate(R.layout.search_adapter_layout, (ViewGroup) null);
                ViewHolder.setBtnAdd(holder, (Button) convertView.findViewById(R.id.addButton));
                ViewHolder.setTvName(holder, (TextView) convertView.findViewById(R.id.nameTextView));
                ViewHolder.setIvAvatar(holder, (ImageView) convertView.findViewById(R.id.headImageView));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The position is refreshed on every bind because a reused row may now show a
            // different account.
            ViewHolder.getBtnAdd(holder).setTag(Integer.valueOf(position));
            RxViews.clicks(ViewHolder.getBtnAdd(holder)).subscribe(this::onAddClicked);
            ViewHolder.getTvName(holder).setText(AddFriendActivity.resolveUserInfo(AddFriendActivity.this, (UserAccount) AddFriendActivity.getUserVos(AddFriendActivity.this).get(position)));
            // The image is loaded from the account's getToken value with a circular crop and full
            // disk caching, and R.mipmap.head is shown while loading or on failure.
            Glide.with(AddFriendActivity.this).load(((UserAccount) AddFriendActivity.getUserVos(AddFriendActivity.this).get(position)).getToken()).apply(RequestOptions.bitmapTransform(new CircleCrop()).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.mipmap.head).error(R.mipmap.head)).into(ViewHolder.getIvAvatar(holder));
            return convertView;
        }

        /**
         * Caches the three child views of a row so they are not looked up again on reuse.
         */
        private class ViewHolder {
            private Button btnAdd;
            private ImageView ivAvatar;
            private TextView tvName;

            static Button getBtnAdd(ViewHolder x0) {
                return x0.btnAdd;
            }

            static ImageView getIvAvatar(ViewHolder x0) {
                return x0.ivAvatar;
            }

            static TextView getTvName(ViewHolder x0) {
                return x0.tvName;
            }

            static void setBtnAdd(ViewHolder x0, Button x1) {
                x0.btnAdd = x1;
            }

            static void setIvAvatar(ViewHolder x0, ImageView x1) {
                x0.ivAvatar = x1;
            }

            static void setTvName(ViewHolder x0, TextView x1) {
                x0.tvName = x1;
            }
        }
    }

    /**
     * Static accessors like this one let the receiver and the adapter read and write the
     * activity's private fields.
     */
    static SearchResultAdapter getAdapter(AddFriendActivity x0) {
        return x0.adapter;
    }

    static EditText getEtAccount(AddFriendActivity x0) {
        return x0.etAccount;
    }

    static boolean isAdding(AddFriendActivity x0) {
        return x0.isAdding;
    }

    static TextView getTvNoData(AddFriendActivity x0) {
        return x0.tvNoData;
    }

    static List getUserVos(AddFriendActivity x0) {
        return x0.userVos;
    }

    static UserAccount getVo(AddFriendActivity x0) {
        return x0.vo;
    }

    static void setAdding(AddFriendActivity x0, boolean z) {
        x0.isAdding = z;
    }

    /**
     * Returns true when camera permission is granted; otherwise it requests it with request code 0
     * and returns false, so the caller has to wait for the permission result.
     */
    private boolean checkPermission() {
        List<String> permissions = new ArrayList<>();
        boolean hasPermission = true;
        if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != 0) {
            permissions.add("android.permission.CAMERA");
            hasPermission = false;
        }
        if (!hasPermission) {
            ActivityCompat.requestPermissions(this, (String[]) permissions.toArray(new String[permissions.size()]), 0);
            return false;
        }
        return true;
    }

    static void setSearching(AddFriendActivity x0, boolean z) {
        x0.isSearching = z;
    }

    static void setUserVos(AddFriendActivity x0, List list) {
        x0.userVos = list;
    }

    static void setVo(AddFriendActivity x0, UserAccount x1) {
        x0.vo = x1;
    }

    static String resolveUserInfo(AddFriendActivity x0, UserAccount x1) {
        return x0.getUserInfo(x1);
    }

    /**
     * Actions given to the receiver's registration in onResume.
     */
    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dralebex.dralebex.api.ACTION_SEARCH_USER_RESPONSE");
        filter.addAction("com.dralebex.dralebex.api.ACTION_GET_USER_INFO_RESPONSE");
        filter.addAction("com.dralebex.dralebex.api.ACTION_ADD_FRIEND_RESPONSE");
        return filter;
    }

    /**
     * Later checks override earlier ones, so the label is the avatar URL if present, else the
     * phone, else the nickname, else empty. For example nickname "Ann", phone "555" and an empty
     * avatar URL give "555".
     */
    private String getUserInfo(UserAccount v) {
        String userInfo = "";
        if (!TextUtils.isEmpty(v.getNickname())) {
            userInfo = v.getNickname();
        }
        if (!TextUtils.isEmpty(v.getPhone())) {
            userInfo = v.getPhone();
        }
        return !TextUtils.isEmpty(v.getAvatarUrl()) ? v.getAvatarUrl() : userInfo;
    }

    /**
     * Only a payload with code 1000 is used; any other non-null code is ignored without a message.
     */
    private void handlerQRcodeData(QrCodePayload qrCodePayload) {
        if (qrCodePayload == null) {
            App.showToast(getString(R.string.unknown_qrcode));
        } else if (qrCodePayload.getCode() == 1000) {
            String payload = qrCodePayload.getPayload().toString();
            try {
                JSONObject jsonObject = new JSONObject(payload);
                // The payload must be a JSON object with a string "a" and a long "i"; "i" is read
                // only so that a missing or non-numeric value throws and the code is rejected with
                // a toast.
                String phoneNumber = jsonObject.getString("a");
                jsonObject.getLong("i");
                // The account goes into the field with the cursor at its end, and a search starts
                // with it.
                this.etAccount.setText(phoneNumber);
                this.etAccount.setSelection(phoneNumber.length());
                searchUser(phoneNumber);
            } catch (JSONException e) {
                e.printStackTrace();
                App.showToast(getString(R.string.unknown_qrcode));
            }
        }
    }

    static void handleAddFriendError(AddFriendActivity x0, String x1, String x2) {
        x0.messageEscape(x1, x2);
    }

    static void triggerSearch(AddFriendActivity x0) {
        x0.search();
    }

    /**
     * Maps an add failure message to feedback; any message other than the two handled here shows
     * nothing.
     */
    private void messageEscape(String message, String nickName) {
        if ("friend exist".equals(message)) {
            App.showToast(String.format(getString(R.string.already_friend), nickName));
            return;
        }
        // treated the same as a successful add
        if ("suid exist".equals(message)) {
            showAddSuccessDialog(this.vo.getNickname());
        }
    }

    static void showAddSuccess(AddFriendActivity x0, String x1) {
        x0.showAddSuccessDialog(x1);
    }

    /**
     * Sends back and scan clicks to onClick, strips spaces while the account is typed, and starts
     * a search on Enter.
     */
    @SuppressLint("CheckResult")
    private void initEvent() {
        RxViews.clicks(this.btnBack).subscribe(this::onClick);
        RxViews.clicks(this.ivScan).subscribe(this::onClick);
        this.etAccount.addTextChangedListener(new TextWatcher() {
            @Override // android.text.TextWatcher
            public void afterTextChanged(Editable s) {
            }

            @Override // android.text.TextWatcher
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override // android.text.TextWatcher
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String input = s.toString();
                // Setting the text calls onTextChanged again, but the new text has no spaces, so
                // it stops after one pass. Typing "12 3" becomes "123" with the cursor at 3.
                if (input.contains(" ")) {
                    String newInput = input.replaceAll(" ", "");
                    AddFriendActivity.getEtAccount(AddFriendActivity.this).setText(newInput);
                    AddFriendActivity.getEtAccount(AddFriendActivity.this).setSelection(newInput.length());
                }
            }
        });
        this.etAccount.setOnKeyListener(new View.OnKeyListener() {
            @Override // android.view.View.OnKeyListener
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Key code 66 is Enter and action 0 is key down, so one press searches once;
                // returning false lets the key event go on to other handlers.
                if (keyCode == 66 && keyEvent.getAction() == 0) {
                    InputMethodManager imm = (InputMethodManager) AddFriendActivity.this.getSystemService("input_method");
                    imm.hideSoftInputFromWindow(AddFriendActivity.this.getCurrentFocus().getWindowToken(), 2);
                    AddFriendActivity.triggerSearch(AddFriendActivity.this);
                    return false;
                }
                return false;
            }
        });
    }

    /**
     * Finds the views, attaches the adapter, and searches at once when the launching intent has a
     * non-empty "a" extra.
     */
    private void initView() {
        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        this.tvNoData = (TextView) findViewById(R.id.no_data_tv);
        this.btnBack = (Button) findViewById(R.id.backImageView);
        this.etAccount = (EditText) findViewById(R.id.accountEditText);
        ListView lvSearchResult = (ListView) findViewById(R.id.resultListView);
        ImageView imageView = (ImageView) findViewById(R.id.acceptImageView);
        this.ivScan = imageView;
        imageView.setImageResource(R.mipmap.scan);
        titleTextView.setText(R.string.add_friend);
        // The adapter has to exist before the searchUser call below, which calls
        // notifyDataSetChanged on it.
        this.adapter = new SearchResultAdapter();
        lvSearchResult.setAdapter(this.adapter);
        String account = getIntent().getStringExtra("a");
        if (!TextUtils.isEmpty(account)) {
            this.etAccount.setText(account);
            searchUser(account);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the scanner started in onClick and -1 is RESULT_OK; a cancelled scan
        // or a result without extras does nothing.
        if (requestCode == 1 && resultCode == -1) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                String checkResult = extras.getString("result");
                Logger.logInfo("AddFriendActivity>>", "checkResult: " + checkResult);
                // handlerQRcodeData shows an unknown-code toast when the decoded payload is null.
                QrCodePayload payload = QrCodePayload.decode(checkResult);
                handlerQRcodeData(payload);
            }
        }
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        int id = v.getId();
        // The scan icon opens the capture screen for a result, the back button closes this screen,
        // and any other view is ignored.
        if (id != R.id.acceptImageView) {
            if (id != R.id.backImageView) {
                return;
            }
            finish();
        } else {
            startActivityForResult(new Intent(this, CaptureActivity.class), 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(32);
        // 1 locks the screen to portrait.
        setRequestedOrientation(1);
        setContentView(R.layout.activity_add_friend);
        // Views must be found in initView before initEvent attaches listeners to them.
        initView();
        initEvent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.isPause = true;
        // Responses sent after this point are not delivered to the receiver.
        unregisterReceiver(this.receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.isPause = false;
        this.isSearching = false;
        this.isAdding = false;
        // From API level 33 a runtime receiver must state whether it is exported; registering it
        // as not exported keeps broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(this.receiver, getFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.receiver, getFilter());
        }
    }

    /**
     * Runs one search at a time for the given text; empty text is ignored.
     */
    private void searchUser(String qrcodeSearchParams) {
        if (this.isSearching) {
            App.showToast(getString(R.string.please_wait));
            return;
        }
        if (TextUtils.isEmpty(qrcodeSearchParams)) {
            return;
        }
        // Old results are cleared and the list redrawn before the request, so a failed or empty
        // search leaves no stale rows.
        this.userVos.clear();
        this.adapter.notifyDataSetChanged();
        ApiManager.getInstance().searchUser(LoginActivity.getLoginToken(), qrcodeSearchParams);
        // The flag is set after the request call, and only the search response or onResume clears
        // it.
        this.isSearching = true;
    }

    /**
     * Search from the account field: empty input does nothing; otherwise the keyboard is hidden
     * using the decor view's window token, a step skipped if the decor view does not exist yet.
     */
    private void search() {
        if (TextUtils.isEmpty(this.etAccount.getText().toString())) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
        View v = getWindow().peekDecorView();
        if (v != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        searchUser(this.etAccount.getText().toString());
    }

    /**
     * Skipped while paused. The dialog closes on an outside touch or after 5000 ms, and either way
     * its cancel listener marks FriendsActivity data as changed and finishes this screen.
     */
    private void showAddSuccessDialog(String nickName) {
        if (this.isPause) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog);
        final AlertDialog dialog = builder.create();
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_send_friend_request, (ViewGroup) null);
        ((TextView) v.findViewById(R.id.send_request_tv)).setText(getString(R.string.add_successful));
        builder.setCancelable(false);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // The content view is set after show(), so it replaces the layout the dialog built while
        // being shown.
        dialog.setContentView(v);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override // android.content.DialogInterface.OnCancelListener
            public void onCancel(DialogInterface dialog2) {
                FriendsActivity.dataHasChanged = true;
                AddFriendActivity.this.finish();
            }
        });
        int dialogDismissCountdown = 5000;
        final Timer timer = new Timer();
        // The task runs on the timer's own thread. It calls dismiss and then cancel, and cancel
        // still fires the cancel listener. If the user already closed the dialog it skips both,
        // and in every case it stops the timer so its thread ends.
        timer.schedule(new TimerTask() {
            @Override // java.util.TimerTask, java.lang.Runnable
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog.cancel();
                }
                timer.cancel();
            }
        }, dialogDismissCountdown);
    }
}
