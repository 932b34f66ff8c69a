/*
 * Shows the signed-in account's details and lets the user change the avatar, the account name and
 * the password, open a QR code screen, or delete the account. Changing the avatar runs through
 * steps that share the headPath field. A gallery pick is resized and written to a cache file, then
 * cropped by UCrop into a timestamped JPEG, then uploaded, and a broadcast response stores that
 * path on the account. Deleting an account whose avatar URL and phone are both empty is confirmed
 * in a dialog and sent to the API; a success broadcast then clears caches, saved credentials and
 * the session, and opens login. The receiver registered in onCreate is unregistered in onDestroy.
 */
package com.dralebex.dralebex.view;

import app.api.ApiManager;

import app.model.UserAccount;

import app.media.BitmapUtils;

import app.media.AppUtils;

import app.media.FileUtils;

import app.storage.UserAccountStore;

import app.download.CacheCleaner;

import rx.RxViews;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 用戶信息
 */
public class UserActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout rlHead;
    private LinearLayout ltAccount, ltModify, ltQRCode, ltDeleteAccount;
    private TextView tvEmail, tvPhone, tvCount, tvNickname, tvTitle, tvContent;
    private Button btnBack;
    private ImageView ivMoreAccount, civHead;
    private String headUrl;
    /**
     * Destination file of the crop, set before UCrop starts. The crop result decodes it and the
     * upload response stores it as the account token, so it must not change between those steps.
     */
    private String headPath;
    /**
     * Request codes routed in onActivityResult: 100 for the gallery pick and 1 for the
     * account-name screen. UCrop results arrive under UCrop.REQUEST_CROP.
     */
    private final int REQUEST_CODE_SELECT_IMAGE = 100;
    private int TYPE_REQUEST_PERMISSION = 101;
    private static final int SEND_REQUEST_CODE = 1;
    public final static String TYPE_PHONE = "phone";
    public final static String TYPE_EMAIL = "email";
    /**
     * Sent after the avatar upload succeeds or the account name is set, so other receivers can
     * refresh the user info.
     */
    public static final String ACTION_ON_RESET_USERINFO_SUCCESS = "com.dralebex.dralebex.api.ACTION_ON_RESET_USERINFO_SUCCESS";
    /**
     * Read once in initView from the App. When it is null the text fields stay blank and the
     * delete action does nothing.
     */
    private UserAccount userInfo;
    /**
     * 数据加载对话框
     */
    public AlertDialog waitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        IntentFilter filter = getFilter();
        // From API 33 the flagged form is used; RECEIVER_NOT_EXPORTED keeps other apps' broadcasts
        // from reaching this receiver.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
        // initView must run before initEvent, which subscribes to the views that initView looks
        // up.
        initView();
        initEvent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(receiver);
    }

    private void initView() {
        headUrl = FileUtils.getImageCacheDirPath();
        tvTitle = findViewById(R.id.title);
        tvEmail = findViewById(R.id.tv_device_email);
        tvPhone = findViewById(R.id.tv_device_phone);
        ltDeleteAccount = findViewById(R.id.lt_delete_account);
        civHead = findViewById(R.id.civ_head);
        ltAccount = findViewById(R.id.lt_account_number);
        ltQRCode = findViewById(R.id.lt_qrcode);
        rlHead = findViewById(R.id.rl_head);
        btnBack = findViewById(R.id.top_bar);
        tvCount = findViewById(R.id.tv_count);
        tvNickname = findViewById(R.id.tv_user_nickname);
        ivMoreAccount = findViewById(R.id.iv_arrow_right_count);
        ltModify = findViewById(R.id.lt_modify_pwd);
        userInfo = App.getInstance().getUserAccount();
        if(userInfo!=null){
            tvCount.setText(userInfo.getNickname());
            tvNickname.setText(userInfo.getEmail());
            tvEmail.setText(userInfo.getAvatarUrl());
            tvPhone.setText(userInfo.getPhone());
            loadUserAvatar(userInfo);
            // A status of 1 or more means the account name is already set, so the arrow is hidden
            // and no click handler is attached. Otherwise the row opens ModifyUserNameActivity
            // through onClick.
            if (userInfo.getStatus() >= 1) {
                ivMoreAccount.setVisibility(View.GONE);
            } else {
                ivMoreAccount.setBackgroundResource(R.mipmap.ic_arrow_more);
                RxViews.clicks(ltAccount).subscribe(this::onClick);
                ivMoreAccount.setVisibility(View.VISIBLE);
            }
        }
        tvTitle.setText(R.string.personal_info);
        SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
        boolean isUserNameLogin = sp.getBoolean("username_login", false);
        //只有用户名登录的时候才隐藏修改密码按钮
        if (isUserNameLogin) {
            ltModify.setVisibility(View.GONE);
        }
    }

    /**
     * 显示大图
     */
    private void displayImage(String path) {
        Intent intent = new Intent();
        // Passes the path and the default head image resource to ImageActivity as extras.
        intent.putExtra("EXTRA_PATH", path);
        intent.putExtra("defaultErrorImageID", R.mipmap.img_default_head);
        intent.setClass(UserActivity.this, ImageActivity.class);
        startActivity(intent);
    }

    private IntentFilter getFilter() {
        // Only these two actions reach the receiver, and each one is handled by a case in
        // onReceive.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dralebex.dralebex.api.ACTION_UPDATE_USERAVATAR_RESPONSE");
        filter.addAction("com.dralebex.dralebex.api.ACTION_DELETE_ACCOUNT_NO_PHONE_AND_EMAIL");
        return filter;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The avatar response stores headPath as the account token only when the message is
            // "success", and then announces the change. The delete response either goes on to
            // cache cleanup or closes the wait dialog and shows a failure toast.
            switch (intent.getAction()) {
                case "com.dralebex.dralebex.api.ACTION_UPDATE_USERAVATAR_RESPONSE":
                    String msg = intent.getStringExtra("message");
                    if (msg.equals("success")) {
                        App.showToast(getString(R.string.avatar_upload_success));
                        // The token field is what loadUserAvatar and the long-press preview read
                        // as the avatar location.
                        if (App.getInstance().getUserAccount() != null) App.getInstance().getUserAccount().setToken(headPath);
                        sendBroadcast(new Intent(ACTION_ON_RESET_USERINFO_SUCCESS));
                    } else {
                        App.showToast(getString(R.string.avatar_upload_failed));
                    }
                    break;
                case "com.dralebex.dralebex.api.ACTION_DELETE_ACCOUNT_NO_PHONE_AND_EMAIL":
                    String strMsg = intent.getStringExtra("message");
                    if ("success".equals(strMsg)) {
                        // The wait dialog stays up here; deleteCache dismisses it once cleaning
                        // finishes.
                        deleteCache();
                    } else {
                        cancelWaitDialog();
                        App.showToast(getString(R.string.request_failed_generic));
                    }
                    break;
            }
        }
    };

    private void cancelWaitDialog() {
        // Does nothing when no wait dialog has been created yet.
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
    }

    @SuppressLint("CheckResult")
    private void initEvent() {
        // Each click stream forwards to onClick, which dispatches on the view id. The account row
        // is wired separately in initView, depending on status.
        RxViews.clicks(btnBack).subscribe(this::onClick);
        RxViews.clicks(ltModify).subscribe(this::onClick);
        RxViews.clicks(ltDeleteAccount).subscribe(this::onClick);
        RxViews.clicks(ltQRCode).subscribe(this::onClick);
        RxViews.clicks(civHead).subscribe(this::onClick);
        RxViews.clicks(rlHead).subscribe(this::onClick);
        // Opens the full-size view only when a stored avatar location exists. Returning true
        // consumes the long press, so the normal click does not also start the picker.
        civHead.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (userInfo != null && !TextUtils.isEmpty(userInfo.getToken())) {
                    displayImage(userInfo.getToken());
                }
                return true;
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The cropped file at headPath is decoded, turned into a head image for the view and
            // uploaded with the login token. The outcome arrives later as
            // ACTION_UPDATE_USERAVATAR_RESPONSE.
            case UCrop.REQUEST_CROP:
                if (resultCode == RESULT_OK) {
                    if (UCrop.getOutput(data) != null) {
                        Bitmap bitmap = BitmapFactory.decodeFile(headPath);

                        civHead.setImageBitmap(BitmapUtils.toHeadImage(bitmap));
                        ApiManager.getInstance().updateUserAvatar(LoginActivity.getLoginToken(), headPath);
                    }
                }
                break;
            // The picked image is decoded and passed with 1080 by 1080 to BitmapUtils.resize. It
            // is then saved as head_upload.jpg and handed to UCrop through a content Uri.
            case REQUEST_CODE_SELECT_IMAGE:
                if (resultCode == RESULT_OK) {
                    try {
                        final Uri uri = data.getData();
                        if (uri == null) {
                            return;
                        }
                        //使用content的接口
                        final ContentResolver cr = this.getContentResolver();
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr, uri);
                        bitmap = BitmapUtils.resize(bitmap, 1080, 1080);

                        String tempFolder = FileUtils.getImageCacheDirPath();
                        File filePath = new File(tempFolder);
                        if (!filePath.exists()) {
                            filePath.mkdirs();
                        }
                        // The directory path is joined to the name directly, so it must end with a
                        // separator.
                        String filePathUri = tempFolder + "head_upload.jpg";
                        if (bitmap != null) {
                            AppUtils.saveBitmap(bitmap, filePathUri);
                        }

                        // UCrop reads the source through this FileProvider authority, the package
                        // name plus ".selector.provider", which must match a provider declared for
                        // the app.
                        final Uri sourceUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".selector.provider", new File(filePathUri));// 通过FileProvider创建一个content类型的Uri
                        UCrop.Options options = new UCrop.Options();
                        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                        options.setCompressionQuality(80);

                        headPath = FileUtils.getImageCacheDirPath();
                        File file = new File(headPath);
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        // Seconds since the epoch name the crop output. For example, 12,345,678 ms
                        // gives 12345, so headPath becomes the cache directory plus "12345.jpg".
                        headPath += System.currentTimeMillis() / 1000 + ".jpg";
                        // Crops to a square no larger than 512 by 512, saved as JPEG at quality
                        // 80, with the result returned under UCrop.REQUEST_CROP.
                        UCrop.of(sourceUri, Uri.fromFile(new File(headPath)))
                            .withAspectRatio(1, 1).withMaxResultSize(512, 512)
                            .withOptions(options).start(UserActivity.this);
                        // Returning skips the break. An exception only prints its trace and leaves
                        // the avatar unchanged.
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case SEND_REQUEST_CODE:
                // The new name is shown and saved, and status becomes 1 so that initView hides the
                // arrow next time. The row also stops taking clicks now.
                if (resultCode == RESULT_OK) {
                    final String account = data.getStringExtra("account");
                    tvCount.setText(account);
                    ivMoreAccount.setBackgroundResource(R.color.transparent);

                    UserAccount user = App.getInstance().getUserAccount();
                    user.setNickname(account);
                    user.setStatus(1);
                    App.getInstance().setUser(user);
                    ltAccount.setClickable(false);//state do just once
                    sendBroadcast(new Intent(ACTION_ON_RESET_USERINFO_SUCCESS));
                }
                break;
            default:
                break;
        }
    }

    private void loadUserAvatar(UserAccount user) {
        if (user != null && !TextUtils.isEmpty(user.getToken())) {
            // Glide loads the token as the image source and crops it to a circle. It shows the
            // default head image while loading and on error; with no token the view keeps its
            // layout image.
            Glide.with(this)
                .load(user.getToken())
                .apply(((RequestOptions) RequestOptions
                    .bitmapTransform(new CircleCrop())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).placeholder(R.mipmap.img_default_head))
                    .error(R.mipmap.img_default_head)).into(civHead);
        }
    }

    /**
     * 点击空白处隐藏键盘
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Acts only on ACTION_DOWN, and only when a focused view has a window token; the event is
        // still passed to the superclass.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * 压缩图片
     */
    public static Bitmap compressImage(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Starts at quality 100 and lowers it by 10 on each pass until the JPEG is at most 1000
        // KiB, counted by integer division.
        int quality = 100;
        image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        // For example, 1,025,024 bytes gives 1001 and forces another pass, while 1,024,999 bytes
        // gives 1000 and stops the loop.
        while (!(baos.toByteArray().length / 1024 <= 1000)) {
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, quality -= 10, baos);
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        // The final compressed bytes are decoded into a new bitmap, which is returned in place of
        // the input.
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);
        return bitmap;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lt_qrcode: {
                Intent intent = new Intent(this, MyQrcodeActivity.class);
                intent.putExtra("UserVo", userInfo);
                startActivity(intent);
            }

            break;
            // Both the header row and the avatar open the system image picker, whose result
            // returns as REQUEST_CODE_SELECT_IMAGE.
            case R.id.rl_head:
            case R.id.civ_head: {
                Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, REQUEST_CODE_SELECT_IMAGE);
            }

            break;
            case R.id.top_bar: {
                finish();
            }
            break;
            case R.id.lt_account_number:
                Intent intent = new Intent(this, ModifyUserNameActivity.class);
                startActivityForResult(intent, SEND_REQUEST_CODE);
                break;
            case R.id.lt_modify_pwd:
                Intent intent3 = new Intent(this, ModifyPasswordActivity.class);
                intent3.putExtra("UserVo", userInfo);
                startActivity(intent3);
                break;
            case R.id.lt_delete_account:
                if (userInfo == null) {
                    return;
                }
                // Checks run in order. Level 1 accounts cannot delete, and any entry in
                // App.deviceList blocks deletion. An account with a value in getAvatarUrl or
                // getPhone goes to DeleteAccountActivity, and only the remaining case is confirmed
                // here.
                if (userInfo.getLevel() == 1) {
                    App.showToast(getString(R.string.delete_account_not_allowed));
                    return;
                } else if (!App.deviceList.isEmpty()) {
                    App.showToast(getString(R.string.delete_devices_first));
                    return;
                } else if (!TextUtils.isEmpty(userInfo.getAvatarUrl()) || !TextUtils.isEmpty(userInfo.getPhone())) {
                    startActivity(new Intent(this, DeleteAccountActivity.class));
                } else
                {
                    showDeleteMediaDialog();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 删除账号dialog
     */
    @SuppressLint("CheckResult")
    private void showDeleteMediaDialog() {
        final Dialog alertDialog = new AlertDialog.Builder(this,
            R.style.DialogAlert).create();
        // The dialog is shown before setContentView because an AlertDialog installs its own
        // content when first shown, which would replace a view set earlier.
        alertDialog.show();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_delete_account, null);
        Button btnCancel = view.findViewById(R.id.bt_cancel);
        Button btnOkFalse = view.findViewById(R.id.btn_ok_false);
        // Each button carries the dialog as its tag, so its handler can dismiss it.
        btnCancel.setTag(alertDialog);
        btnOkFalse.setTag(alertDialog);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof AlertDialog) {
                    ((AlertDialog) v.getTag()).dismiss();
                }
            }
        });
        RxViews.clicks(btnOkFalse).subscribe(v -> {
            if (v.getTag() instanceof AlertDialog) {
                ((AlertDialog) v.getTag()).dismiss();
            }
            // deleteAccount calls showWaitDialog again; that call dismisses the first dialog, so
            // only one stays on screen.
            showWaitDialog("");
            deleteAccount();
        });
        alertDialog.setContentView(view);
    }
    private void deleteAccount() {
        showWaitDialog("");
        // Nothing is returned here. The outcome arrives as
        // ACTION_DELETE_ACCOUNT_NO_PHONE_AND_EMAIL in the receiver.
        ApiManager.getInstance().deleteAccountNoPhoneAndEmail();
    }
    private void deleteCache() {
        new CacheCleaner(UserActivity.this, true, -1, new CacheCleaner.CleanCallback() {
            @Override
            public void onFinished() {
                // The callback posts its work to the UI thread, since the work dismisses a dialog,
                // shows a toast and starts an activity.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        UserAccountStore accountStore = new UserAccountStore(UserActivity.this);
                        SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
                        // Removes the stored entry for the saved login account, then blanks the
                        // saved account and password so the login screen starts empty.
                        String Count = sp.getString(LoginActivity.USER_COUNT, "");
                        accountStore.remove(Count);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("user_count", "");
                        editor.putString("user_password", "");
                        editor.apply();
                        App.getInstance().clearSession();
                        cancelWaitDialog();
                        App.showToast(getString(R.string.account_deleted));
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        // These flags clear the whole task, so back navigation cannot return to
                        // this screen once the account is gone.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                });
            }
        }).start();
    }
    public void showWaitDialog(String msg) {
        // Replaces any wait dialog still showing. The new one ignores back presses and outside
        // taps, and closes only through cancelWaitDialog or a later call here.
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
        waitDialog = new AlertDialog.Builder(this, R.style.DialogAlert).create();
        View view_load = LayoutInflater.from(this).inflate(R.layout.dialog_account_wait, null);
        tvContent = view_load.findViewById(R.id.tv_warning_content);
        // An empty message leaves the text view with the visibility set in its layout.
        if (!TextUtils.isEmpty(msg)) {
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(msg);
        }
        waitDialog.setCancelable(false);
        waitDialog.show();
        // Set after show for the same reason as in showDeleteMediaDialog.
        waitDialog.setContentView(view_load);
    }
}
