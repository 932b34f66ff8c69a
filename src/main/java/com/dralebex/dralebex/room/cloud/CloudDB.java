package com.dralebex.dralebex.room.cloud;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.cloud.CloudDao;

import com.dralebex.dralebex.App;

public abstract class CloudDB extends RoomDatabase {
    /**
     * Volatile, so a thread reading it outside the lock in getInstance never sees a half-built
     * object.
     */
    private static volatile CloudDB instance;

    public abstract CloudDao cloudDao();

    public static CloudDao getCloudDao() {
        return getInstance().cloudDao();
    }


    // Lazily builds the shared database instance (double-checked locking)
    public static CloudDB getInstance() {
        if (instance == null) {
            synchronized (CloudDB.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(App.getInstance().getApplicationContext(), CloudDB.class, "camsc_cloud_list.db").allowMainThreadQueries().build();
                }
            }
        }
        return instance;
    }

    /**
     * Closes and clears the instance only while isOpen() returns true. After that, getInstance builds a
     * fresh one.
     */
    public static void destroyInstance(){
        if(instance!=null&&instance.isOpen()){
            instance.close();
            instance=null;
        }
    }

}
