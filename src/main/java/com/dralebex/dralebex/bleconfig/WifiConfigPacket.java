/*
 * Serialises a Wi-Fi SSID and password into one of two byte layouts: a fixed 49-byte block, or a
 * run of length-tag-value records ending in a byte from ChecksumCalculator. Both encode strings
 * with the platform default charset and need a non-null ssid; a null or empty password is written
 * as no password.
 */
package com.dralebex.dralebex.bleconfig;

import android.text.TextUtils;

/**
 * WiFi配置数据包
 */
public class WifiConfigPacket {

    private String ssid;          // WiFi SSID
    private String password;      // WiFi密码
    /**
     * Tag bytes for the TLV records; toTlvBytes writes the security tag as the literal 0x03, the
     * same value as tagSecurity.
     */
    private final byte tagSsid = 0x01;
    private final byte tagPassword = 0x02;
    private final byte tagSecurity = 0x03;
    private final byte tagChannel = 0x04;
    private final byte tagEnd = 0x05;

    public WifiConfigPacket(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
    }

    public byte[] toFixedBytes() {
        // 创建一个长度为49的字节数组
        byte[] byteBuffer = new byte[49];

        //获取ssid并进行编码
        byte[] ssidBytes = ssid.getBytes();

        // At most 32 SSID bytes are copied; a shorter SSID leaves the rest zero, and a longer one
        // is cut, possibly in the middle of a multi-byte character.
        System.arraycopy(ssidBytes, 0, byteBuffer, 0, Math.min(ssidBytes.length, 32));

        //密码为空时byteBuffer[32]为0，否则为4
        if (TextUtils.isEmpty(password)) {
            byteBuffer[32] = (byte) 0;
        } else {
            byteBuffer[32] = (byte) 0x04;
        }

        //写入wifi密码
        byte[] passwordBytes = TextUtils.isEmpty(password) ? new byte[0] : password.getBytes();
        // The password fills bytes 33-48 and is cut to 16 bytes; with no password those bytes stay
        // zero.
        System.arraycopy(passwordBytes, 0, byteBuffer, 33, Math.min(passwordBytes.length, 16));

        return byteBuffer;
    }

    /**
     * Each record is a length byte counting tag plus value, then the tag, then the value. For ssid
     * "ab" and no password the 12 bytes are 3,1,'a','b', then 1,2 (empty password), then 2,3,0
     * (security), then 2,5 and a last byte from ChecksumCalculator, given the buffer and index 11.
     */
    public byte[] toTlvBytes() {
        byte[] ssidBytes = ssid.getBytes();
        if (TextUtils.isEmpty(password)) {
            byte[] byteBuffer = new byte[10 + ssidBytes.length];
            byteBuffer[0] = (byte) (ssidBytes.length + 1);
            byteBuffer[1] = tagSsid;
            System.arraycopy(ssidBytes, 0, byteBuffer, 2, ssidBytes.length);
            byteBuffer[ssidBytes.length + 2] = (byte) 0x01;//长度
            byteBuffer[ssidBytes.length + 3] = tagPassword;
            byteBuffer[ssidBytes.length + 4] = (byte) 0x02;//长度
            byteBuffer[ssidBytes.length + 5] = (byte) 0x03;//类型
            byteBuffer[ssidBytes.length + 6] = (byte) 0x00;//值
            byteBuffer[ssidBytes.length + 7] = (byte) 0x02;//长度
            byteBuffer[ssidBytes.length + 8] = tagEnd;
            byteBuffer[ssidBytes.length + 9] = (byte) util.ChecksumCalculator.getValue(byteBuffer, ssidBytes.length + 9);
            return byteBuffer;
        } else {
            byte[] passwordBytes = password.getBytes();
            byte[] byteBuffer = new byte[10 + ssidBytes.length + passwordBytes.length];

            // The cast wraps for values of 255 bytes or more, so the length byte then no longer
            // matches the record.
            byteBuffer[0] = (byte) (ssidBytes.length + 1);
            byteBuffer[1] = tagSsid;
            System.arraycopy(ssidBytes, 0, byteBuffer, 2, ssidBytes.length);

            byteBuffer[ssidBytes.length + 2] = (byte) (passwordBytes.length + 1);
            byteBuffer[ssidBytes.length + 3] = tagPassword;
            System.arraycopy(passwordBytes, 0, byteBuffer, ssidBytes.length + 4, passwordBytes.length);

            byteBuffer[passwordBytes.length + ssidBytes.length + 4] = (byte) 0x02;//长度
            byteBuffer[passwordBytes.length + ssidBytes.length + 5] = (byte) 0x03;//类型
            // The security value is 0x04 when a password is present, against 0x00 in the
            // no-password branch.
            byteBuffer[passwordBytes.length + ssidBytes.length + 6] = (byte) 0x04;//值
            byteBuffer[passwordBytes.length + ssidBytes.length + 7] = (byte) 0x02;//长度
            byteBuffer[passwordBytes.length + ssidBytes.length + 8] = tagEnd;
            byteBuffer[passwordBytes.length + ssidBytes.length + 9] = (byte) util.ChecksumCalculator.getValue(byteBuffer, passwordBytes.length + ssidBytes.length + 9);
            return byteBuffer;
        }
    }
}
