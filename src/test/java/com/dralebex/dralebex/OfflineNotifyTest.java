/*
 * Runs one offline-event scenario under Robolectric. CallRingingTest sets up the app and starts
 * the main screen with push, and the server helper then registers a device for the user, reports
 * it online and adds an event. The test waits until a notification is posted and the device list
 * holds that one row, binds the row to check its title, and follows the notification's intent.
 */
package com.dralebex.dralebex;

import static com.dralebex.dralebex.DeviceSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A device-offline push posts a notification and refreshes the device list. */
@RunWith(RobolectricTestRunner.class)
public class OfflineNotifyTest {
    @Before
    public void setUp() throws Exception {
        CallRingingTest.prepare();
    }

    @Test
    public void offlinePushNotifiesAndRefreshesTheDeviceList() throws Exception {
        long me = CallRingingTest.startWithPush("offl1");
        MainActivity main = CallRingingTest.main;
        RecyclerView list = main.findViewById(R.id.rv_device);
        // The list must start empty so that a later count of one can only come from the
        // push-driven refresh.
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        // a device the list does not show yet goes offline
        String uid = DeviceSteps.newUid();
        StandIns.server().addDevice(me, uid, "Shed", 4);
        StandIns.server().deviceOnline(uid, "20");
        StandIns.server().addEvent(uid, "20", "", "");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getAllNotifications().size() > 0 && list.getAdapter().getItemCount() == 1);
        RecyclerView.Adapter adapter = list.getAdapter();
        // Binding a fresh holder reads row 0 straight from the adapter, so the check does not
        // depend on layout having placed child views.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        assertEquals(main.getString(R.string.offline_string), ((TextView) row.itemView.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals(MainActivity.class.getName(), shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
