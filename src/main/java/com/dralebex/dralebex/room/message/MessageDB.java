package com.dralebex.dralebex.room.message;

import androidx.room.p_2;
import androidx.room.q_2;

import app.message.MessageDao;

import com.dralebex.dralebex.App;

public abstract class MessageDB extends q_2 {

    /**
     * Volatile, so callers that skip the lock in getInstance never see a half-built object.
     */
    private static volatile MessageDB instance;

    public abstract MessageDao messageDao();

    public static MessageDao getMessageDao() {
        return getInstance().messageDao();
    }

    // Lazily builds the shared database instance (double-checked locking)
    public static MessageDB getInstance() {
        if (instance == null) {
            synchronized (MessageDB.class) {
                if (instance == null) {
                    instance = p_2.a(App.getInstance().getApplicationContext(), MessageDB.class, "camsc_message_list.db").b().c();
                }
            }
        }
        return instance;
    }

    /**
     * Resets only while u() returns true. A later getInstance or getMessageDao call then opens a
     * new instance.
     */
    public static void destroyInstance() {
        if (instance != null && instance.u()) {
            instance.f();
            instance = null;
        }
    }

}
