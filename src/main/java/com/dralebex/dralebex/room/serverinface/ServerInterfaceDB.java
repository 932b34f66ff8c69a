package com.dralebex.dralebex.room.serverinface;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.sync.ServerInterfaceDao;

import com.dralebex.dralebex.App;

public abstract class ServerInterfaceDB extends RoomDatabase {

    private static volatile ServerInterfaceDB instance;

    public abstract ServerInterfaceDao serverInterfaceDao();

    public static ServerInterfaceDao getServerInterfaceDao() {
        return getInstance().serverInterfaceDao();
    }

    // Lazily builds the shared database instance (double-checked locking)
    public static ServerInterfaceDB getInstance() {
        if (instance == null) {
            synchronized (ServerInterfaceDB.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(App.getInstance().getApplicationContext(), ServerInterfaceDB.class, "camsc_server_interface.db").allowMainThreadQueries().build();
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
