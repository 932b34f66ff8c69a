/*
 * Serializable profile of a signed-in user with id, nickname, contact details, avatar, points,
 * level and membership expiry. The constructor does not set the token or status, which stay null
 * and 0 until their setters run. The getters add two derived views: a masked phone number, and a
 * level that reads 0 while expireTime is 0.
 */
package app.model;

import android.text.TextUtils;

import java.io.Serializable;

public class UserAccount implements Serializable {
    private long userId;
    private String nickname;
    private String email;
    private String phone;
    private String avatarUrl;
    private String token;
    private int points;
    private int status;
    private int level;
    private long expireTime;

    public UserAccount(long userId, String nickname, String email, String avatarUrl, String mobile, int points, int level, long expire_time) {
        this.userId = userId;
        this.nickname = nickname;
        this.email = email;
        this.avatarUrl = avatarUrl;
        this.phone = mobile;
        this.points = points;
        this.level = level;
        this.expireTime = expire_time;
    }


    public String getNickname() {
        return nickname;
    }

    public String getToken() {
        return token;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }


    public long getUserId() {
        return userId;
    }


    public int getStatus() {
        return this.status;
    }

    public String getPhone() {
        return phone;
    }

    public String getMaskedPhone() {
        // Null, empty, or numbers of seven characters or fewer come back unchanged, since there is
        // no middle left to hide.
        if(TextUtils.isEmpty(this.phone) || this.phone.length() <= 7){
            return this.phone;
        }else {
            // For "12345678901", the first three and last four characters are kept and the four in
            // between are starred, giving "123****8901".
            String replace = this.phone.substring(3, this.phone.length() - 4);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < replace.length(); i++) {
                sb.append("*");
            }
            // Only the middle part between the first 3 and last 4 characters is masked.
            return this.phone.substring(0, 3) + sb.toString() + this.phone.substring(this.phone.length() - 4);
        }
    }

    public String getEmail() {
        return email;
    }


    public int getLevel() {
        // An expireTime of 0 gives level 0, whatever level is stored.
        if(this.expireTime == 0){
            return 0;
        }
        return level;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
