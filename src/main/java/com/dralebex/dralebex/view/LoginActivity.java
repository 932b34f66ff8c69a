/*
 * Runs the sign-in screen. It either resumes a stored session, asks the user to pick a server
 * region on first run, or offers username/password and Google sign-in. Requests go out through
 * ApiManager, and their answers come back as broadcasts handled by mReceiver; on success the
 * token, id, time and refresh key are written to the "config" preferences and MainActivity is
 * opened. A Handler drives a 30-second login timeout and a 500 ms pause after typing that fills in
 * the stored password for the typed account. Static getters rebuild the login response from those
 * same preferences, so other code can read the id and token without this screen running.
 */
package com.dralebex.dralebex.view;

import app.api.ApiManager;
import app.api.ServerConfig;
import app.api.ServerRegion;
import app.media.ItemPickerDialog;
import app.media.Logger;
import app.media.MessageDialog;
import app.media.PermissionChecker;
import app.model.UserLoginResponseVo;
import app.storage.UserAccountStore;
import app.push.PushManager;

import rx.RxViews;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.MainActivity;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.widget.MarqueeView;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;

public class LoginActivity extends FragmentActivity implements View.OnClickListener, View.OnFocusChangeListener {
    public static String NICK_NAME = "nickName";
    public static String HEAD_IMAGE = "head.png";
    private String TAG = "LoginActivity >>>>";
    private boolean isDestroy = false;
    private TextView tvAgreement;
    private boolean isViewPsd = false;
    private ImageView ivViewPassword;
    private TextView tvForget;

    /**
     * Cleared by initGoogle when Play services report anything but success or when building the
     * sign-in client throws; onClick checks it before starting Google sign-in.
     */
    boolean canLoginByGoogle = true;
    /**
     * Static so the static getters below can read it; initView opens it, and the getters open it
     * lazily through App if no instance has done so yet.
     */
    private static SharedPreferences preferences;
    private static final int REQUEST_CODE_REGISTER = 0;
    /**
     * Keys in the "config" preferences; the remembered account and password are filled back in by
     * initData only while REMEMBER_PSD is true and both values are non-empty.
     */
    public static String USER_PASSWORD = "user_password";
    public static String USER_NAME = "username";
    public static String HTTP_ACCESS_TOKEN = "http_access_token";
    public static String HTTP_TOKEN_ID = "http_access_token_id";
    public static String HTTP_TOKEN_TIME = "http_access_token_time";
    public static String HTTP_TOKEN_REFRESH_KEY = "http_access_token_refresh_key";
    public static String WX_TOKEN = "token";
    public static String WX_OPEN_ID = "open_id";
    public static String REMEMBER_PSD = "re_psd";
    public static String ISUSERNAMELOGIN = "username_login";
    private boolean hasRegisterReceiver = false;
    private EditText etCount;
    private EditText etPwd;
    private LinearLayout llViewPassword;
    private TextView tvRegister;
    private TextView tvRegion;
    private Button btnLogin;
    private ItemPickerDialog serverSelectUtils;
    private CheckBox cbRemember;
    private boolean isLogin = false;
    /**
     * Delay in milliseconds before TAG_LOGIN_TIMEOUT fires after initTimeout, so 30 seconds of
     * waiting for a login broadcast.
     */
    private int timeoutMs = 30000;
    private AlertDialog waitDialog;
    private Button btnGoogle;
    private MarqueeView mqv;
    /**
     * Message codes for the handler below; only TAG_LOGIN_TIMEOUT and TAG_USERNAME_INPUT_FINISH
     * have cases there, so other codes fall through unhandled.
     */
    private static final int TAG_LOGIN_TIMEOUT = -1;
    private static final int TAG_RETURN_ACCESS_TOKEN = 1;
    private static final int TAG_RETURN_WXUSER_INFO = 2;
    private static final int TAG_GET_WX_USER_HEADIMG = 3;
    private static final int TAG_CLICK_TIME_OUT = 4;

    private static final int TAG_USERNAME_INPUT_FINISH = 5;

    /**
     * Messages that arrive after onDestroy are dropped through isDestroy, so views and dataBase
     * are not touched after teardown.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (isDestroy) {
                return false;
            }
            switch (message.what) {
                case TAG_LOGIN_TIMEOUT:
                    // On timeout the wait dialog is closed and the repeat-click guard is cleared,
                    // so the login button can send a new request.
                    cancelTimeout();
                    hasClickLoginButton = false;
                    App.showToast(LoginActivity.this.getString(R.string.login_fail_timeout));
                    break;
                case TAG_USERNAME_INPUT_FINISH:
                    /**
                     * 查询数据库的密码
                     */
                    String password = dataBase.getPassword(etCount.getText().toString().trim());
                    etPwd.setText(password);
                    break;
            }
            return false;
        }
    });
    public static String USER_COUNT = "user_count";
    /**
     * Cached login response shared by the static getters; set from a successful login broadcast or
     * rebuilt from preferences by getLoginResponseVo.
     */
    private static UserLoginResponseVo loginResponseVo;
    private UserAccountStore dataBase;
    /**
     * Request code for the Google sign-in intent, kept apart from REQUEST_CODE_REGISTER (0) so
     * onActivityResult can tell the two results apart.
     */
    private static final int RC_SIGN_IN = 256;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Blocks a second username login while one is in flight; set in handlerLogin and cleared only
     * by the timeout and by showResult.
     */
    private boolean hasClickLoginButton = false;

    /**
     * Alpha runs from 0 to 255, so 155 draws the disabled button at about 61 percent opacity,
     * while clickability is switched with it.
     */
    public void btnLoginSet(boolean isClickable_bg) {
        if (isClickable_bg) {
            btnLogin.setClickable(true);
            btnLogin.getBackground().setAlpha(255);
        } else {
            btnLogin.setClickable(false);
            btnLogin.getBackground().setAlpha(155);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_REGISTER) {
            if (resultCode == RESULT_OK) {
                String extra = data.getStringExtra("user");
                if (!TextUtils.isEmpty(extra)) {
                    etCount.setText(extra);
                    etPwd.setText("");
                }
            }
        } else if (requestCode == RC_SIGN_IN) {
            // Both failure paths, a missing or unsuccessful result and a success without an
            // account, show a toast and call cancelTimeout to close the wait dialog opened by
            // googleLogin.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            Log.d(TAG, "onActivityResult: " + new Gson().toJson(result));
            if (result != null && result.isSuccess()) {
                GoogleSignInAccount account = result.getSignInAccount();
                if (account != null) {
                    getGoogleToken(account);
                    return;
                }
                App.showToast(getString(R.string.can_not_get_google_user_info));
                cancelTimeout();
                return;
            }
            App.showToast(getString(R.string.can_not_get_google_user_info));
            cancelTimeout();
        }
    }

    /**
     * Sends the Google account id, email, an empty string and the display name to the server; the
     * answer comes back as ACTION_GOOGLE_LOGIN_RESPONSE and is handled in mReceiver.
     */
    private void getGoogleToken(GoogleSignInAccount account) {
        ApiManager.getInstance().googleLogin(account.getId(), account.getEmail(), "", account.getDisplayName());
    }

    /**
     * The wait dialog is shown before the sign-in screen opens and is closed later by
     * onActivityResult or by the receiver through cancelTimeout.
     */
    private void googleLogin() {
        showWaitDialog();
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * The saveLocal overloads write one value through apply, which stores asynchronously;
     * preferences must already be open, which initView ensures on the instance path.
     */
    private void saveLocal(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private void saveLocal(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    private void saveLocal(String key, long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Checks that both fields are filled and ignores taps while a request is pending; the timeout
     * is started before the request so a broadcast that arrives quickly can cancel it. Both fields
     * are sent trimmed.
     */
    private void handlerLogin() {
        if (checkBtnLogin()) {
            if (hasClickLoginButton) {
                return;
            }
            hasClickLoginButton = true;
            initTimeout();
            ApiManager.getInstance().userNameLogin(etCount.getText().toString().trim(), etPwd.getText().toString().trim());
        }
    }

    /**
     * 返回accessToken 和 OpenId
     * 0  访问token
     * 1  OpenId
     */
    private static String[] getLocalTokenAndOpenID() {
        // Index 0 is WX_TOKEN and index 1 is WX_OPEN_ID; either is "" when nothing was stored.
        if (preferences == null) {
            preferences = App.getInstance().getSharedPreferences("config", MODE_PRIVATE);
        }
        return new String[]{preferences.getString(WX_TOKEN, ""), preferences.getString(WX_OPEN_ID, "")};
    }

    /**
     * 返回id 和 time
     * 0  id
     * 1  user登陆时间
     */
    private static long[] getLocalIdAndTime() {
        // Index 0 is the stored token id and index 1 the stored login time, each 0 when absent.
        if (preferences == null) {
            preferences = App.getInstance().getSharedPreferences("config", MODE_PRIVATE);
        }
        return new long[]{preferences.getLong(HTTP_TOKEN_ID, 0), preferences.getLong(HTTP_TOKEN_TIME, 0)};
    }

    /**
     * 检查地区
     */
    private boolean checkArea(int event) {
        // When ServerConfig.count is not -1 and differs from the current server id, e.g. count 2
        // with current id 1, a confirm dialog appears and the caller's action is held back by
        // returning false. Confirming replays the action chosen by event (0 login, 2 Google, 3
        // register) directly without checking again; cancelling does nothing.
        if (ServerConfig.count != -1 && ServerConfig.getCurrentServerId() != ServerConfig.count) {
            MessageDialog.showMessage(LoginActivity.this, getString(R.string.not_same_area_tip), getString(R.string.confirm_relogin), getString(R.string.cancel), new MessageDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    /**
                     * 0 --> 普通登录
                     * 2 --> Google登录
                     * 3 --> 注册
                     */
                    switch (event) {
                        case 0:
                            handlerLogin();
                            break;
                        case 2:
                            googleLogin();
                            break;
                        case 3:
                            Intent intent = new Intent(LoginActivity.this, NewRegisterActivity.class);
                            startActivityForResult(intent, REQUEST_CODE_REGISTER);
                            break;
                    }
                }

                @Override
                public void onCancel() {

                }
            });
            return false;
        }
        return true;
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not installed, which
     * becomes false here.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 从本地获取cookie
     */
    private static String[] getLocalHttpTokenAndKey() {
        // Index 0 is the access token and index 1 the refresh key, "" when absent; an empty token
        // tells loginLocalCount that there is no saved session.
        if (preferences == null) {
            preferences = App.getInstance().getSharedPreferences("config", MODE_PRIVATE);
        }
        return new String[]{preferences.getString(HTTP_ACCESS_TOKEN, ""), preferences.getString(HTTP_TOKEN_REFRESH_KEY, "")};
    }

    private void initGoogle() {
        try {
            // isGooglePlayServicesAvailable returns 0 (ConnectionResult.SUCCESS) only when Play
            // services are usable, so any other code turns Google login off.
            int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
            if (result != 0) {
                canLoginByGoogle = false;
            }
        } catch (Exception e) {
            Log.d(TAG, "initGoogle: \u6709\u95ee\u9898");
            canLoginByGoogle = false;
        }

        if (canLoginByGoogle) {
            try {
                // 配置 Google 登录请求中的用户数据
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestId()
                        .requestEmail()
                        .build();

                // 使用 <code>GoogleSignInOptions</code> 选项创建一个客户端，参考 <code>{@link GoogleSignInOptions}</code>
                mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
            } catch (Exception e) {
                canLoginByGoogle = false;
            }
        }

    }

    private void showWaitDialog() {
        // A new dialog is built on each call and replaces the reference; setContentView comes
        // after show because AlertDialog installs its own layout when it is first shown, which
        // would replace content set earlier.
        waitDialog = new AlertDialog.Builder(this, R.style.dialog).create();
        View inflate = LayoutInflater.from(this).inflate(R.layout.activity_loading, null);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.show();
        waitDialog.setContentView(inflate);
    }

    /**
     * Binds the views and opens preferences and the account store; it has to run before initEvent
     * and loginLocalCount, which use both.
     */
    private void initView() {
        mqv = (MarqueeView) findViewById(R.id.mqv);
        tvRegion = (TextView) findViewById(R.id.tv_region);
        btnLogin = (Button) findViewById(R.id.btn_login);
        tvAgreement = (TextView) findViewById(R.id.tv_user_agreement);
        tvForget = (TextView) findViewById(R.id.tv_forget);
        ivViewPassword = (ImageView) findViewById(R.id.iv_view_password);
        llViewPassword = (LinearLayout) findViewById(R.id.ll_view_password);
        tvRegister = (TextView) findViewById(R.id.tv_register);
        etCount = (EditText) findViewById(R.id.et_count);
        etPwd = (EditText) findViewById(R.id.et_pwd);
        // A password transformation otherwise switches the field to a monospace face, so the
        // default typeface is set again to keep it matching the account field.
        etPwd.setTypeface(Typeface.DEFAULT);
        etPwd.setTransformationMethod(new PasswordTransformationMethod());
        btnGoogle = (Button) findViewById(R.id.btn_google);
        cbRemember = (CheckBox) findViewById(R.id.cb_remember);
        preferences = getSharedPreferences("config", MODE_PRIVATE);
        dataBase = new UserAccountStore(this);
    }

    /**
     * Asks for permissions, prepares Google sign-in, then restores remembered credentials and asks
     * for the server notice.
     */
    private void initLogin() {
        hasPermission();
        initGoogle();
        /**
         * 从本地获取缓存
         */
        initData();

    }

    private void loginLocalCount() {
        // A stored non-empty access token skips the form and goes straight to MainActivity.
        if (!TextUtils.isEmpty(getLocalHttpTokenAndKey()[0])) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            // Without a session, the region flag decides the path: a region chosen before goes
            // straight to initLogin.
            boolean hasChooseRegion = preferences.getBoolean("select_region_has_choose", false);
            if (hasChooseRegion) {
                initLogin();
            } else {
                int count = ServerConfig.count;
                // A count of -1 shows the region picker; closing it, whether or not an item was
                // picked, records that a region was chosen and runs initLogin.
                if (count == -1) {
                    if (serverSelectUtils == null) {
                        serverSelectUtils = new ItemPickerDialog(this);
                    }
                    serverSelectUtils.show(new ItemPickerDialog.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(ServerRegion region) {
                            if (region.getNameResId() == 0) {
                                tvRegion.setText(region.getApiUrl());
                            } else {
                                tvRegion.setText(getString(region.getNameResId()));
                            }
                            /**
                             * 查询数据库的密码
                             */
                            String password = dataBase.getPassword(etCount.getText().toString().trim());
                            etPwd.setText(password);
                        }
                    }, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            saveLocal("select_region_has_choose", true);
                            initLogin();
                        }
                    });
                } else {
                    ServerRegion serverRegion;
                    // Otherwise the count picks a fixed server: 1 gives the USA server, 2 the
                    // Europe server, and any other value the China server; the choice is saved and
                    // permissions are requested.
                    if (1 == count) {
                        serverRegion = ServerConfig.usaServer();
                    } else if (2 == count) {
                        serverRegion = ServerConfig.europeServer();
                    } else {
                        serverRegion = ServerConfig.chinaServer();
                    }
                    ServerConfig.setCurrentServer(serverRegion);
                    tvRegion.setText(getString(serverRegion.getNameResId()));
                    saveLocal("select_region_has_choose", true);
                    hasPermission();
                }
            }
        }
    }

    /**
     * Rebuilds the cache from preferences when it is empty, so the id is 0 when nothing has been
     * stored.
     */
    public static long getLoginId() {
        if (loginResponseVo == null) {
            getLoginResponseVo();
        }
        return loginResponseVo.getId();
    }

    /**
     * Same lazy rebuild as getLoginId; the token is "" when none is stored.
     */
    public static String getLoginToken() {
        if (loginResponseVo == null) {
            getLoginResponseVo();
        }
        return loginResponseVo.getAccessToken();
    }

    /**
     * Pairs with cancelTimeout, which removes the queued message and closes the dialog once a
     * response arrives.
     */
    private void initTimeout() {
        showWaitDialog();
        handler.sendEmptyMessageDelayed(TAG_LOGIN_TIMEOUT, timeoutMs);
    }

    @SuppressLint("CheckResult")
    private void initEvent() {
        // A region with name resource 0 has no label of its own, so its API URL is shown instead.
        ServerRegion region = ServerConfig.getCurrentServer();
        if (region.getNameResId() == 0) {
            tvRegion.setText(region.getApiUrl());
        } else {
            tvRegion.setText(getString(region.getNameResId()));
        }

        // Every click is routed through RxViews into onClick, which switches on the view id.
        RxViews.clicks(btnGoogle).subscribe(this::onClick);
        RxViews.clicks(tvRegion).subscribe(this::onClick);
        RxViews.clicks(btnLogin).subscribe(this::onClick);
        RxViews.clicks(tvRegister).subscribe(this::onClick);
        RxViews.clicks(tvForget).subscribe(this::onClick);
        RxViews.clicks(llViewPassword).subscribe(this::onClick);
        RxViews.clicks(tvAgreement).subscribe(this::onClick);

        // The login button starts dimmed and is turned on by the text watchers once both fields
        // are non-empty.
        btnLoginSet(false);

        etCount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Removing and posting the message again on each keystroke delays the password
                // lookup until 500 ms after the last change.
                handler.removeMessages(TAG_USERNAME_INPUT_FINISH);
                handler.sendEmptyMessageDelayed(TAG_USERNAME_INPUT_FINISH, 500);
                // The account text is counted as typed while the password is trimmed, so a
                // password made only of spaces keeps the button off.
                if (s.length() > 0 && etPwd.getText().toString().trim().length() > 0) {
                    btnLoginSet(true);
                } else {
                    btnLoginSet(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Limits the password to 16 characters by removing the excess from the end of what was
        // just inserted; previousLength records the length before the change and cursorPosition
        // the start of the change.
        etPwd.addTextChangedListener(new TextWatcher() {
            private int cursorPosition = 0;
            private int previousLength;

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) {
                this.previousLength = s.length();
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                                      final int count) {
                this.cursorPosition = start;
                if (s.length() > 0 && etCount.getText().toString().trim().length() > 0) {
                    btnLoginSet(true);
                } else {
                    btnLoginSet(false);
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
                final int currentLength = s.length();

                if (currentLength > 16) {
                    App.showToast(getString(R.string.password_length_tip));
                    //删除的不是一个字符，而是一个区间
                    final int deleteLength = s.length() - 16;
                    final int deleteStart = currentLength - this.previousLength + this.cursorPosition
                            - deleteLength;//起始位置
                    final int deleteEnd = currentLength - this.previousLength + this.cursorPosition;//结束位置

                    //判断位置是否有效
                    Editable setTextValue = null;
                    // A negative or inverted range leaves the text unchanged instead of calling
                    // delete with bad bounds.
                    if (deleteStart > deleteEnd || deleteStart < 0) {
                        setTextValue = s;
                    } else {
                        setTextValue = s.delete(deleteStart, deleteEnd);
                    }

                    // setText runs this watcher again, but after a successful trim the length is
                    // 16, so the limit branch does not run a second time.
                    etPwd.setText(setTextValue.toString());
                    //设置光标 画面直接显示到EditText
                    etPwd.setSelection(deleteStart);
                }
            }
        });

        // Each view's tag holds the TextView that onFocusChange recolours; the checkbox carries
        // the agreement text, so that label shows its focus.
        btnLogin.setOnFocusChangeListener(this);
        btnLogin.setTag(btnLogin);
        tvRegister.setOnFocusChangeListener(this);
        tvRegister.setTag(tvRegister);

        cbRemember.setOnFocusChangeListener(this);
        cbRemember.setTag(tvAgreement);

        tvForget.setOnFocusChangeListener(this);
        tvForget.setTag(tvForget);

        etCount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView view, final int actionId,
                                          final KeyEvent event) {
                // Enter in the account field moves focus to the password and puts the cursor at
                // its end instead of submitting.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    etPwd.requestFocus();//请求焦点是显示之后光标在editText后面
                    etPwd.setSelection(etPwd.getText().toString().length());
                    return true;
                }
                return false;
            }
        });
        etPwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView view, final int actionId,
                                          final KeyEvent event) {
                // Enter in the password field only hides the keyboard; it does not start a login.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    final InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    return true;
                }
                return false;
            }
        });
    }

    public static UserLoginResponseVo getLoginResponseVo() {
        // Reads the preferences on every call and replaces the cache; the constructor takes id,
        // access token, refresh key and time in that order.
        loginResponseVo = new UserLoginResponseVo(getLocalIdAndTime()[0], getLocalHttpTokenAndKey()[0], getLocalHttpTokenAndKey()[1], getLocalIdAndTime()[1]);
        return loginResponseVo;
    }

    private boolean checkBtnLogin() {
        // Trimmed fields are checked, account first, and only the first empty one is reported.
        if (TextUtils.isEmpty(etCount.getText().toString().trim())) {
            App.showToast(getString(R.string.please_input_name));
            return false;
        }
        if (TextUtils.isEmpty(etPwd.getText().toString().trim())) {
            App.showToast(getString(R.string.please_input_password));
            return false;
        }

        return true;
    }

    /**
     * 服务器通知
     */
    private void initData() {
        // The notice comes back as ACTION_GET_SERVER_NOTIFICATION_RESPONSE, which shows or hides
        // the marquee.
        ApiManager.getInstance().getServerNotification();

        boolean rePsd = preferences.getBoolean(REMEMBER_PSD, false);
        if (rePsd) {
            String pass = preferences.getString(USER_PASSWORD, "");
            String name = preferences.getString(USER_COUNT, "");
            cbRemember.setChecked(rePsd);
            // Only a pair with both values non-empty is filled in, and the cursor is put at the
            // end of the account name.
            if (!pass.equals("") && !name.equals("")) {
                etCount.setText(name);
                etPwd.setText(pass);
                etCount.setSelection(name.length());
            }
        }
    }

    private IntentFilter getFilter() {
        // The actions mReceiver handles; the filter is registered as not exported in onCreate, so
        // only this app's broadcasts reach it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dralebex.dralebex.api.ACTION_USER_NAME_LOGIN_RESPONSE");
        intentFilter.addAction("com.dralebex.dralebex.api.ACTION_WX_LOGIN_RESPONSE");
        intentFilter.addAction("com.dralebex.dralebex.api.ACTION_FACEBOOK_LOGIN_RESPONSE");
        intentFilter.addAction("com.dralebex.dralebex.api.ACTION_GOOGLE_LOGIN_RESPONSE");
        intentFilter.addAction("com.dralebex.dralebex.api.ACTION_GET_SERVER_NOTIFICATION_RESPONSE");
        return intentFilter;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an action is ignored; the "message" extra carries the result
            // code checked below.
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            String result = intent.getStringExtra("message");
            switch (action) {
                case "com.dralebex.dralebex.api.ACTION_USER_NAME_LOGIN_RESPONSE":
                    cancelTimeout();
                    // A missing result code is treated like "error", i.e. account not found.
                    if (result == null) {
                        result = "error";
                    }
                    switch (result) {
                        case "success": {
                            UserLoginResponseVo responseVo = (UserLoginResponseVo) intent.getSerializableExtra("UserLoginResponseVo");
                            // A "success" without the response payload is reported as an unknown
                            // account and changes nothing stored.
                            if (responseVo == null) {
                                showResult(getString(R.string.account_not_exist));
                                return;
                            }
                            loginResponseVo = responseVo;
                            Intent intent2 = new Intent(LoginActivity.this, MainActivity.class);

                            // The session is stored under the same keys that loginLocalCount and
                            // the static getters read; ISUSERNAMELOGIN is false on this path and
                            // true on the other login paths.
                            saveLocal(HTTP_ACCESS_TOKEN, responseVo.getAccessToken());
                            saveLocal(HTTP_TOKEN_REFRESH_KEY, responseVo.getRefreshKey());
                            saveLocal(HTTP_TOKEN_ID, responseVo.getId());
                            saveLocal(HTTP_TOKEN_TIME, responseVo.getTime());
                            saveLocal(ISUSERNAMELOGIN, false);

                            // With remember checked, the password goes to preferences and to the
                            // per-account store; unchecked, both preference values are blanked and
                            // the account's stored entry is removed.
                            if (cbRemember.isChecked()) {
                                saveLocal(REMEMBER_PSD, true);
                                saveLocal(USER_PASSWORD, etPwd.getText().toString());
                                saveLocal(USER_COUNT, etCount.getText().toString().trim());
                                dataBase.savePassword(etCount.getText().toString().trim(), etPwd.getText().toString());
                            } else {
                                saveLocal(REMEMBER_PSD, false);
                                saveLocal(USER_PASSWORD, "");
                                saveLocal(USER_COUNT, "");
                                dataBase.remove(etCount.getText().toString().trim());
                            }
                            startActivity(intent2);
                            finish();
                        }
                        break;

                        case "error":
                            showResult(getString(R.string.account_not_exist));
                            break;
                        // Length errors and wrong credentials show the same message, but only
                        // wrong credentials clear the password field.
                        case "username length error":
                        case "password length error":
                            showResult(getString(R.string.username_or_password_error));
                            break;
                        case "username or password error":
                            showResult(getString(R.string.username_or_password_error));
                            etPwd.setText("");
                            break;
                        // Any other result code falls back to the google_login_error string and
                        // clears the click guard through showResult.
                        default:
                            showResult(getString(R.string.google_login_error));
                            break;
                    }

                    break;

                // Clears the app session before storing the new one; saveLoginInfo also stores the
                // current account field as USER_NAME.
                case "com.dralebex.dralebex.api.ACTION_WX_LOGIN_RESPONSE":
                    cancelTimeout();
                    if (result.equals("success")) {
                        UserLoginResponseVo responseVo = (UserLoginResponseVo) intent.getSerializableExtra("UserLoginResponseVo");
                        loginResponseVo = responseVo;
                        App.getInstance().clearSession();
                        saveLocal(ISUSERNAMELOGIN, true);
                        Intent intent2 = new Intent(LoginActivity.this, MainActivity.class);
                        saveLoginInfo(responseVo);
                        startActivity(intent2);
                        finish();
                    } else if (result.equals("error")) {
                        App.showToast(getString(R.string.google_login_error));
                    }
                    break;
                // Google and Facebook responses share one branch, with the same steps as the WX
                // response.
                case "com.dralebex.dralebex.api.ACTION_GOOGLE_LOGIN_RESPONSE":
                case "com.dralebex.dralebex.api.ACTION_FACEBOOK_LOGIN_RESPONSE":
                    cancelTimeout();
                    if (result.equals("success")) {
                        UserLoginResponseVo responseVo = (UserLoginResponseVo) intent.getSerializableExtra("UserLoginResponseVo");
                        loginResponseVo = responseVo;
                        App.getInstance().clearSession();
                        saveLocal(ISUSERNAMELOGIN, true);
                        Intent intent2 = new Intent(LoginActivity.this, MainActivity.class);
                        saveLoginInfo(responseVo);
                        startActivity(intent2);
                        finish();
                    } else if (result.equals("error")) {
                        App.showToast(getString(R.string.google_login_error));
                    }
                    break;
                case "com.dralebex.dralebex.api.ACTION_GET_SERVER_NOTIFICATION_RESPONSE":
                    String content = intent.getStringExtra("content");
                    // An empty or missing notice hides the marquee; otherwise it is shown with the
                    // text.
                    if (TextUtils.isEmpty(content)) {
                        mqv.setVisibility(View.GONE);
                        return;
                    }
                    mqv.setVisibility(View.VISIBLE);
                    mqv.setContent(content);
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // 登录
            case R.id.btn_login:
                if (checkArea(0)) {
                    handlerLogin();
                }
                break;
            // 选择地区
            case R.id.tv_region:
                // The picker is created once and reused; onDestroy releases it. Picking a region
                // updates the label and reloads the stored password for the account now in the
                // field, and no dismiss listener is passed.
                if (serverSelectUtils == null) {
                    serverSelectUtils = new ItemPickerDialog(this);
                }
                serverSelectUtils.show(new ItemPickerDialog.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(ServerRegion region) {
                        if (region.getNameResId() == 0) {
                            tvRegion.setText(region.getApiUrl());
                        } else {
                            tvRegion.setText(getString(region.getNameResId()));
                        }
                        /**
                         * 查询数据库的密码
                         */
                        String password = dataBase.getPassword(etCount.getText().toString().trim());
                        etPwd.setText(password);
                    }
                }, null);

                break;
            // 注册
            case R.id.tv_register:
                // Registering opens for a result so onActivityResult can put the new account name
                // into the form.
                if (checkArea(3)) {
                    intent = new Intent(this, NewRegisterActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_REGISTER);
                }
                break;
            // 忘记密码
            case R.id.tv_forget:
                intent = new Intent(this, NewForgetActivity.class);
                startActivity(intent);
                break;
            //谷歌
            case R.id.btn_google:
                if (!canLoginByGoogle) {
                    App.showToast(getString(R.string.google_play_service_disabled));
                } else if (checkArea(2)) {
                    //谷歌登录
                    googleLogin();
                }
                break;
            case R.id.ll_view_password:
                // Changing the transformation method moves the cursor to the start, so both
                // branches put it back at the end.
                isViewPsd = !isViewPsd;
                if (isViewPsd) {
                    ivViewPassword.setBackgroundResource(R.mipmap.icon);
                    etPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    etPwd.setSelection(etPwd.getText().toString().length());//将光标移至文字末尾
                } else {
                    ivViewPassword.setBackgroundResource(R.mipmap.icon1);
                    etPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    etPwd.setSelection(etPwd.getText().toString().length());//将光标移至文字末尾
                }
                break;
            // Tapping the agreement text toggles the remember checkbox, acting as its label.
            case R.id.tv_user_agreement:
                cbRemember.setChecked(!cbRemember.isChecked());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasRegisterReceiver = false;
        // A launch that only brought an existing task to the front finishes at once, before the
        // receiver is registered, which is why onDestroy checks hasRegisterReceiver.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        ApiManager.getInstance().loadCountryRegion();
        setContentView(R.layout.activity_login_new);

        // The receiver is registered before initView and initEvent so that no login or notice
        // response can be missed once requests start.
        registerReceiver(mReceiver, getFilter(), Context.RECEIVER_NOT_EXPORTED);
        hasRegisterReceiver = true;
        initView();
        initEvent();
        // When PushManager handles a notification tap, this screen finishes without going through
        // the login flow.
        if (PushManager.checkNotificationClick(this)) {
            finish();
        } else {
            loginLocalCount();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        System.out.println("onPause >>>");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isLogin is only ever cleared here.
        if (isLogin) {
            isLogin = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    private void cancelTimeout() {
        // Removes any pending timeout and closes the wait dialog; an exception from cancel, for
        // instance on a window that is gone, is logged and not rethrown.
        handler.removeMessages(TAG_LOGIN_TIMEOUT);
        try {
            if (waitDialog != null) {
                waitDialog.cancel();
            }
        } catch (Exception e) {
            Logger.logDebug(TAG, "cancelTimeout: error");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Setting isDestroy stops the handler from acting on messages still queued.
        isDestroy = true;
        if (serverSelectUtils != null) {
            serverSelectUtils.release();
        }
        if (hasRegisterReceiver) {
            unregisterReceiver(mReceiver);
        }
        hasRegisterReceiver = false;
        // Dismissing and dropping the dialog keeps its window from outliving the activity.
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only a tag that is a TextView is recoloured: theme red while focused and white after
        // focus is lost.
        if (v.getTag() != null) {
            if (v.getTag() instanceof TextView) {
                View unionId = (View) v.getTag();
                if (hasFocus) {//获得焦点 红
                    ((TextView) unionId).setTextColor(getResources().getColor(
                            R.color.color_theme_red));
                } else {//失去焦点 白
                    ((TextView) unionId).setTextColor(getResources().getColor(
                            R.color.white));
                }
            }

        }
    }

    /**
     * 提示登录结果
     */
    private void showResult(String message) {
        // Clears the repeat-click guard so the user can try again after a failed login.
        hasClickLoginButton = false;
        App.showToast(message);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
        // A touch-down on an area that does not consume it hides the keyboard when a focused view
        // has a window token.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Stores the session for the non-username logins; the remember-password keys are left as they
     * were.
     */
    private void saveLoginInfo(UserLoginResponseVo responseVo) {
        saveLocal(USER_NAME, etCount.getText().toString().trim());
        saveLocal(HTTP_ACCESS_TOKEN, responseVo.getAccessToken());
        saveLocal(HTTP_TOKEN_REFRESH_KEY, responseVo.getRefreshKey());
        saveLocal(HTTP_TOKEN_ID, responseVo.getId());
        saveLocal(HTTP_TOKEN_TIME, responseVo.getTime());
    }

    private boolean hasPermission() {
        // Returns true only when camera, storage, phone state and fine location are all granted;
        // otherwise it asks for the missing group with request code 0 and returns false.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                PermissionChecker.hasStoragePermission(this) &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // From Android 13 (TIRAMISU) only camera and location are requested, because storage and
        // phone state are left out of that array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }
        return false;
    }

}
