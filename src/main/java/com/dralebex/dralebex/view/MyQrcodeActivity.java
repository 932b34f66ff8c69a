/*
 * Shows the user's QR code card. The UserAccount passed as the "UserVo" extra supplies the
 * nickname, a secondary text line and the image for the round head view. Without such an extra the
 * activity finishes at once. The QR bitmap is built from that account, with a logo made from the
 * head image. It is generated only after the head image load succeeds or fails, and is posted to
 * the QR view so the parent's width is known.
 */
package com.dralebex.dralebex.view;

import app.model.QrCodePayload;
import app.model.UserAccount;

import app.media.AppUtils;
import app.media.BitmapUtils;
import app.media.Logger;

import qrcode.QrCodeEncoder;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.widget.RoundedImageView;

import rx.RxViews;

public class MyQrcodeActivity extends BaseActivity implements View.OnClickListener {
    private Button btnBack;
    private RoundedImageView ivHead;
    private ImageView ivQrcode;
    /**
     * Set only when the extra is a UserAccount; encodeQRCode checks it before drawing.
     */
    private UserAccount vo;
    private TextView tvTitle,tvAccount,tvEmail;
    private String TAG = "MyQrcodeActivity>>";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_qrcode);
        initView();
        initEvent();
    }



    private void initView() {
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.my_qrcode);
        ivHead = findViewById(R.id.iv_head);
        btnBack = findViewById(R.id.btn_back);
        ivQrcode = findViewById(R.id.iv_qrcode);
        tvAccount = findViewById(R.id.tv_account);
        tvEmail = findViewById(R.id.tv_email);

        Intent intent = getIntent();
        // instanceof also rejects a missing extra (null), which leads to finish().
        Object extra = intent.getSerializableExtra("UserVo");
        if (extra instanceof UserAccount){
            vo = (UserAccount) extra;
            tvAccount.setText(vo.getNickname());
            // The secondary line is hidden when getEmail finds nothing.
            String head = getEmail(vo);
            if (TextUtils.isEmpty(head)){
                tvEmail.setVisibility(View.GONE);
            }else{
                tvEmail.setVisibility(View.VISIBLE);
                tvEmail.setText(head);
            }
            // Loads the value of getToken() as a Bitmap. Both listener callbacks return false, so
            // Glide still passes the result on to the target below.
            Glide.with(this).asBitmap().load(vo.getToken()).listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object o, Target<Bitmap> target, boolean b) {
                    // Sets the default head first so encodeQRCode has a drawable to turn into a
                    // logo.
                    ivHead.setImageResource(R.mipmap.img_default_head);
                    // post runs after pending layout passes, when the parent has a measured width.
                    ivQrcode.post(new Runnable() {
                        @Override
                        public void run() {
                            encodeQRCode();

                        }
                    });
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap bitmap, Object o, Target<Bitmap> target, DataSource dataSource, boolean b) {
                    return false;
                }
            }).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                    // The success path shows the loaded head image, then builds the QR code the
                    // same way.
                    ivHead.setImageBitmap(bitmap);
                    ivQrcode.post(new Runnable() {
                        @Override
                        public void run() {
                            encodeQRCode();

                        }
                    });
                }
            });



        }else{
            finish();
        }
    }

    private void encodeQRCode(){
        if (vo != null) {
            // Uses the parent's current width for both sides. For example, a 900 px parent gives a
            // 900×900 view and bitmap.
            int width = ((View) ivQrcode.getParent()).getWidth();
            ivQrcode.setLayoutParams(new LinearLayout.LayoutParams(width, width));
            // The payload is built from the account's JSON and then encoded at the measured size
            // with the head-image logo.
            String data = QrCodePayload.encode(1000, QrCodePayload.toUserDataJson(vo));
            Logger.logInfo(TAG, "encodeQRCode: "+width);
            Bitmap bitmap = QrCodeEncoder.createQrCode(data, width, width, 3,
                    BitmapUtils.prepareLogo(AppUtils.drawableToBitmap((ivHead.getDrawable()))));
            ivQrcode.setImageBitmap(bitmap);
        }

    }

    /**
     * Checks run in order, so a non-empty avatar URL wins over a phone number, and empty is
     * returned when both are empty. For example, phone "123" with an empty avatar returns "123".
     */
    private String getEmail(UserAccount vo) {
        String target_string = "";
        if (!TextUtils.isEmpty(vo.getPhone())){
            target_string = vo.getPhone();
        }
        if (!TextUtils.isEmpty(vo.getAvatarUrl())){
            target_string = vo.getAvatarUrl();
        }
        return target_string;
    }


    @SuppressLint("CheckResult")
    private void initEvent() {
     // Back is the only control wired to onClick here.
     RxViews.clicks(btnBack).subscribe(this::onClick);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }
}
