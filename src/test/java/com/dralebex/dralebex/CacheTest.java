/*
 * Checks that starting the main screen prunes the message days cached in MessageDateManager: a day
 * 40 days back is removed, and one 2 days back keeps its total of 1.
 */
package com.dralebex.dralebex;

import static com.dralebex.dralebex.DeviceSteps.waitFor;
import static org.junit.Assert.assertEquals;

import com.dralebex.dralebex.view.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import message.date.MessageDate;
import message.date.MessageDateManager;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    @Test
    public void mainStartDropsCachedDaysOlderThanAMonth() throws Exception {
        StandIns.signIn("cache1", "secret123");
        LoginActivity.getLoginResponseVo();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // Days are yyyy-MM-dd strings in the default locale, taken 40 and 2 days before now.
        String old = day.format(new Date(System.currentTimeMillis() - 40L * 86400000L));
        String recent = day.format(new Date(System.currentTimeMillis() - 2L * 86400000L));
        List<MessageDate> cached = new ArrayList<>();
        cached.add(new MessageDate(old, 3));
        cached.add(new MessageDate(recent, 1));
        MessageDateManager.getInstance().saveDates(cached);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Polls, since the old day may only be dropped after setup has returned.
        waitFor(() -> MessageDateManager.getInstance().getDate(old) == null);
        assertEquals(1, MessageDateManager.getInstance().getDate(recent).getTotal());
    }
}
