package app.model;

import java.io.Serializable;

/**
 * Login result: user id, access token, refresh key and the server's time.
 */
public class UserLoginResponseVo implements Serializable {
    private long id;
    private String accessToken;
    private String refreshKey;
    private long time;

    public UserLoginResponseVo(long id, String accessToken, String refreshKey, long time) {
        this.id = id;
        this.accessToken = accessToken;
        this.refreshKey = refreshKey;
        this.time = time;
    }

    public long getId() {
        return id;
    }

    // The id is the user's id.
    public long getUserId() {
        return id;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshKey() {
        return refreshKey;
    }

    public long getTime() {
        return time;
    }
}
