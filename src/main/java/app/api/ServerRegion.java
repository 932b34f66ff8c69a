/*
 * Maps a region id to its API base URL, push host, IoT host and display-name string resource. Ids
 * 0 to 3 have their own values, and any other id reuses the id-0 values while keeping its own
 * serverId. All three addresses then go through ServerConfig.host, so the override property
 * applies whenever a region is built. isSelect is only a display flag, set by
 * ServerConfig.listServers.
 */
package app.api;

import com.dralebex.dralebex.R;

public class ServerRegion {
    private String apiUrl;
    private String iotHost;
    /**
     * Set only through setSelected; the constructor always starts it false.
     */
    private boolean isSelect;
    private String pushHost;
    private int serverId;
    private int sname;

    public ServerRegion(int serverId) {
        this.serverId = serverId;
        this.isSelect = false;
        if (serverId == 0) {
            this.apiUrl = "https://chniot.service.example:6448/";
            this.pushHost = "chnpush.service.example";
            this.iotHost = "chniot.service.example";
            this.sname = R.string.chinese;
        } else if (serverId == 1) {
            this.apiUrl = "https://usaiot.service.example:6448/";
            this.pushHost = "usapush.service.example";
            this.iotHost = "usaiot.service.example";
            this.sname = R.string.usa;
        } else if (serverId == 2) {
            this.apiUrl = "https://euriot.service.example:6448/";
            this.pushHost = "eurpush.service.example";
            this.iotHost = "euriot.service.example";
            this.sname = R.string.europe;
        } else if (serverId == 3) {
            this.apiUrl = "https://push.service.example:6448/";
            this.pushHost = "push.service.example";
            this.iotHost = "push.service.example";
            this.sname = R.string.america;
        } else {
            this.apiUrl = "https://chniot.service.example:6448/";
            this.pushHost = "chnpush.service.example";
            this.iotHost = "chniot.service.example";
            this.sname = R.string.chinese;
        }
        // Runs after the branch so every id, the fallback included, gets the same override; the
        // push and IoT hosts are bare names, so an override replaces each with the property's
        // host:port.
        this.apiUrl = ServerConfig.host(this.apiUrl);
        this.pushHost = ServerConfig.host(this.pushHost);
        this.iotHost = ServerConfig.host(this.iotHost);
    }

    public String getIotHost() {
        return this.iotHost;
    }

    public int getNameResId() {
        return this.sname;
    }

    public String getApiUrl() {
        return this.apiUrl;
    }

    public String getPushHost() {
        return this.pushHost;
    }

    public int getServerId() {
        return this.serverId;
    }

    public boolean isSelected() {
        return this.isSelect;
    }

    public void setSelected(boolean select) {
        this.isSelect = select;
    }
}
