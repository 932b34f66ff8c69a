package com.dralebex.dralebex;

import com.dralebex.dralebex.view.LoginActivity;

import java.lang.reflect.Field;

/**
 * The app as the tests run it (robolectric.properties): each test is a fresh process start, so the
 * static state a new process would not have is cleared, and the stand-ins are up and named by
 * dralebex.host before App.onCreate reads its hosts.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        try {
            StandIns.server();
            for (String cached : new String[]{"preferences", "loginResponseVo"}) {
                Field field = LoginActivity.class.getDeclaredField(cached);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        App.deviceList.clear();
        super.onCreate();
    }
}
