package com.dralebex.dralebex.room.message_date;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.dralebex.dralebex.App;

import message.date.MessageDateDao;

public abstract class MessageDateDB extends RoomDatabase {

    private static volatile MessageDateDB instance;

    public abstract MessageDateDao messageDateDao();

    public static MessageDateDao getMessageDateDao() {
        return getInstance().messageDateDao();
    }

    // Lazily builds the shared database instance (double-checked locking)
    public static MessageDateDB getInstance() {
        if (instance == null) {
            synchronized (MessageDateDB.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(App.getInstance().getApplicationContext(), MessageDateDB.class, "camsc_message_date_list.db").allowMainThreadQueries().build();
                }
            }
        }
        return instance;
    }

    /**
     * Closes and clears the instance only while isOpen() returns true. After that, getInstance
     * builds a fresh one.
     */
    public static void closeInstance() {
        if (instance != null && instance.isOpen()) {
            instance.close();
            instance = null;
        }
    }

}
