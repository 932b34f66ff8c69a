/*
 * Encodes a command number and a data value as Base64 JSON text for QR codes, and decodes such
 * text back into a payload. encode puts the command under key "1" and the data under key "2".
 * decode reads the same keys, so both sides must keep them in step.
 */
package app.model;

import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class QrCodePayload {

    private static String TAG = "QRCodeVo>>";
    private int code;
    private Object payload;
    public QrCodePayload(int cmd,Object data) {
        code = cmd;
        payload = data;
    }

    public Object getPayload() {
        return payload;
    }

    public int getCode() {
        return code;
    }

    /**
     * A null user yields empty text; otherwise the keys "i" and "a" carry the user id and the
     * nickname.
     */
    public static Object toUserDataJson(UserAccount user){
        if(user == null){
            return "";
        }
        JSONObject json = new JSONObject();
        try {
            json.put("i", user.getUserId());
            json.put("a", user.getNickname());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "UserData: "+json.toString()+"<<");
        return json;
    }

    /**
     * Returns null when Base64 decoding fails, or when the JSON lacks an integer "1" or any "2".
     */
    public static QrCodePayload decode(String qcode){
        byte [] data = null;

        try {
             data = Base64.decode(qcode,Base64.DEFAULT);
        }
        catch (Exception e){
            Log.e("QRCode>>","decode:error ");
        }

        QrCodePayload codeVo = null;
        if(data!=null){
            String code = new String(data);
            Log.d("QRCode>>", "decode: "+code);
            try {
                JSONObject json = new JSONObject(code);
                int cmd = json.getInt("1");
                Object d = json.get("2");

                codeVo = new QrCodePayload(cmd,d);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return codeVo;
    }

    public static String encode(int cmd,Object data){
        JSONObject json = new JSONObject();
        try {
            json.put("1", cmd);
            json.put("2",data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "encode: "+json.toString()+"<<");
        // The bytes use the platform default charset, which matches new String(data) in decode.
        return Base64.encodeToString(json.toString().getBytes(),Base64.DEFAULT);
    }

}
