/*
 * Signs a user in, loads the account from the server, and opens the QR page from UserActivity.
 * Once the page's image holds a bitmap, its pixels are decoded with ZXing's QRCodeReader. The text
 * is then parsed by QrCodePayload, and its code, id and account fields are compared with the
 * signed-in user.
 */
package com.dralebex.dralebex;

import static com.dralebex.dralebex.FriendsTest.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.ApiManager;
import app.model.QrCodePayload;

import com.dralebex.dralebex.view.LoginActivity;
import com.dralebex.dralebex.view.MyQrcodeActivity;
import com.dralebex.dralebex.view.UserActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** My account's QR code, drawn with ZXing, read back with ZXing. */
@RunWith(RobolectricTestRunner.class)
public class MyQrcodeTest {
    @Test
    public void myCodeCarriesMyIdAndAccount() throws Exception {
        FriendsTest.User me = FriendsTest.me("kim");
        // The user info is fetched and awaited so the account is cached before UserActivity is
        // built.
        ApiManager.getInstance().getUserInfo(LoginActivity.getLoginToken());
        until(() -> App.getInstance().getUserAccount() != null);
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
        user.findViewById(R.id.lt_qrcode).performClick();
        // Unlike MineTest.started, nothing is skipped here; the very first started activity must
        // be the QR page.
        Intent next = shadowOf(user).getNextStartedActivity();
        assertEquals(MyQrcodeActivity.class.getName(), next.getComponent().getClassName());

        MyQrcodeActivity activity = Robolectric.buildActivity(MyQrcodeActivity.class, next).setup().get();
        ImageView code = activity.findViewById(R.id.iv_qrcode);
        // The image is set later, so the test polls until a bitmap drawable is present.
        until(() -> code.getDrawable() instanceof BitmapDrawable);
        assertEquals(me.name, ((TextView) activity.findViewById(R.id.tv_account)).getText().toString());

        Bitmap bitmap = ((BitmapDrawable) code.getDrawable()).getBitmap();
        // The array holds one ARGB int per pixel; a 300 by 300 bitmap would need 90000 entries.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // The stride equals the width, so the rows are packed back to back.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // HybridBinarizer turns luminance into black and white, and QRCodeReader throws if it
        // finds no code.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        QrCodePayload payload = QrCodePayload.decode(text);
        // The payload's code must be 1000.
        assertEquals(1000, payload.getCode());
        JSONObject data = new JSONObject(payload.getPayload().toString());
        // Key "i" holds the user id and key "a" holds the account name.
        assertEquals(me.id, data.getLong("i"));
        assertEquals(me.name, data.getString("a"));
    }
}
