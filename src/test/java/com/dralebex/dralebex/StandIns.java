package com.dralebex.dralebex;

import android.content.Context;

import com.dralebex.dralebex.view.LoginActivity;
import com.google.gson.JsonObject;
import com.renvovio.api.IVIEWSAVAPIs;

import org.robolectric.RuntimeEnvironment;

import vendor.VendorServer;

/** Starts the server stand-in once per test JVM and points the app's hosts and the device stand-in at it. */
public final class StandIns {
    private static VendorServer server;

    public static synchronized VendorServer server() throws Exception {
        if (server == null) {
            server = VendorServer.start(0);
            System.setProperty("dralebex.host", "http://127.0.0.1:" + server.port());
        }
        IVIEWSAVAPIs.validator = VendorServer::checkDevice;
        return server;
    }

    /** A new user on the server, signed in as LoginActivity stores a login; returns the user's id. */
    public static long signIn(String username, String password) throws Exception {
        long id = server().addUser(username, username + "@mail.example", password);
        JsonObject session = server.signIn(id);
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putString(LoginActivity.HTTP_ACCESS_TOKEN, session.get("token").getAsString())
                .putString(LoginActivity.HTTP_TOKEN_REFRESH_KEY, session.get("reflash_key").getAsString())
                .putLong(LoginActivity.HTTP_TOKEN_ID, id)
                .putLong(LoginActivity.HTTP_TOKEN_TIME, session.get("time").getAsLong())
                .commit();
        return id;
    }
}
