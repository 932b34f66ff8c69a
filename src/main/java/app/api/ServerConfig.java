/*
 * Holds the process-wide current ServerRegion, loaded lazily from the "config" shared preferences
 * under config_local_server_id, where -100 means none saved and falls back to the id-1 region.
 * applyServer pushes the region's hosts into IVIEWSAVAPIs.init and SSLPushService.setHost, and
 * only initServer and setCurrentServer call it; getCurrentServer alone loads the value without
 * applying it. host() lets a system property redirect every region address.
 */
package app.api;

import android.content.Context;

import com.dralebex.dralebex.App;
import com.renvovio.api.IVIEWSAVAPIs;
import com.renvovio.libpush.api.SSLPushService;

import java.util.ArrayList;
import java.util.List;

public class ServerConfig {
    public static int count = 0;
    public static String usaRegion = "USA";
    public static String euRegion = "EUR";
    private static ServerRegion currentServer;

    public static ServerRegion chinaServer() {
        return new ServerRegion(0);
    }

    /**
     * Any saved id, even one ServerRegion does not know, becomes a region with that id; an unknown
     * id gets the id-0 hosts.
     */
    private static ServerRegion loadSavedServer(Context ctx) {
        int saved = ctx.getSharedPreferences("config", 0).getInt("config_local_server_id", -100);
        if (saved == -100) {
            return defaultServer();
        }
        return new ServerRegion(saved);
    }

    private static ServerRegion defaultServer() {
        return usaServer();
    }

    public static ServerRegion europeServer() {
        return new ServerRegion(2);
    }

    public static synchronized ServerRegion getCurrentServer() {
        ServerRegion serverRegion;
        synchronized (ServerConfig.class) {
            if (currentServer == null) {
                currentServer = loadSavedServer(App.getInstance());
            }
            serverRegion = currentServer;
        }
        return serverRegion;
    }

    /**
     * Builds fresh regions for ids 0, 2 and 1 and marks the one matching the saved id, read from
     * preferences rather than from the cached current server; a saved id of 3 or an unknown id
     * leaves none marked.
     */
    public static List<ServerRegion> listServers() {
        List<ServerRegion> servers = new ArrayList<>();
        servers.add(chinaServer());
        servers.add(europeServer());
        servers.add(usaServer());
        ServerRegion selected = loadSavedServer(App.getInstance());
        for (int i = 0; i < servers.size(); i++) {
            servers.get(i).setSelected(selected.getServerId() == servers.get(i).getServerId());
        }
        return servers;
    }

    /**
     * Ids 1, 2 and 3 each pick their own host, while 0 and any other id fall through to the id-0
     * host; each result then goes through host().
     */
    public static String getPaymentUrl() {
        int id = getCurrentServerId();
        if (id != 1) {
            if (id != 2) {
                if (id != 3) {
                    return host("http://chniot.service.example/paypal/index.html?");
                }
                return host("http://push.service.example/paypal/index.html?");
            }
            return host("http://euriot.service.example/paypal/index.html?");
        }
        return host("http://usaiot.service.example/paypal/index.html?");
    }

    /**
     * With the system property dralebex.host (like http://127.0.0.1:8080) set, a URL keeps its path
     * on that server and a bare host name becomes its host:port. Unset, the url is returned as is.
     */
    public static String host(String url) {
        // e.g. with the property set, a URL with a scheme keeps only its path, so one ending in
        // :6448/ becomes the property value plus "/".
        String local = System.getProperty("dralebex.host");
        if (local == null) {
            return url;
        }
        return url.contains("://") ? local + url.replaceFirst("^[a-z]+://[^/]*", "") : local.replaceFirst("^[a-z]+://", "");
    }

    public static int getCurrentServerId() {
        return getCurrentServer().getServerId();
    }

    public static ServerRegion usaServer() {
        return new ServerRegion(1);
    }

    public static void initServer(Context ctx) {
        currentServer = loadSavedServer(ctx);
        applyServer();
    }

    private static void applyServer() {
        IVIEWSAVAPIs.init(currentServer.getIotHost());
        SSLPushService.setHost(currentServer.getPushHost());
    }

    public static synchronized void setCurrentServer(ServerRegion server) {
        synchronized (ServerConfig.class) {
            if (server != null) {
                currentServer = server;
                // apply() writes the id asynchronously, but currentServer is already updated, so
                // later reads in this process see the new region at once.
                App.getInstance().getSharedPreferences("config", 0).edit().putInt("config_local_server_id", currentServer.getServerId()).apply();
                applyServer();
            }
        }
    }
}
