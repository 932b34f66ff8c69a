package com.dralebex.dralebex.room.message;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.message.MessageDao;

import com.dralebex.dralebex.App;

public abstract class MessageDB extends RoomDatabase {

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
                    instance = Room.databaseBuilder(App.getInstance().getApplicationContext(), MessageDB.class, "camsc_message_list.db").allowMainThreadQueries().build();
                }
            }
        }
        return instance;
    }

    /**
     * Resets only while isOpen() returns true. A later getInstance or getMessageDao call then opens a
     * new instance.
     */
    public static void destroyInstance() {
        if (instance != null && instance.isOpen()) {
            instance.close();
            instance = null;
        }
    }

}
