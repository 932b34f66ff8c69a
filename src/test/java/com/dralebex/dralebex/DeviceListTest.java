/*
 * Tests of MainActivity's Devices tab, built with Robolectric's buildActivity().setup() for a
 * freshly signed-in user. Devices are registered on the server before the activity is built, so
 * the first list request already sees them. One test binds every row by hand and compares their
 * texts as a set, which ignores row order. Another relies on the broadcast reply of the list
 * request to tell "loaded and empty" from "not loaded yet". The last follows the add button
 * through search and type selection to BleConfigFirstActivity.
 */
package com.dralebex.dralebex;

import static com.dralebex.dralebex.DeviceSteps.reply;
import static com.dralebex.dralebex.DeviceSteps.waitFor;
import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralebex.dralebex.bleconfig.BleConfigActivity;
import com.dralebex.dralebex.bleconfig.BleConfigFirstActivity;
import com.dralebex.dralebex.bleconfig.DeviceAutoSearchActivity;
import com.dralebex.dralebex.view.SelectDeviceTypeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The Devices tab lists the signed-in user's devices, or shows the empty state; adding one by device type. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    /**
     * Action of the broadcast sent when the list request completes, looked up through
     * DeviceSteps.reply.
     */
    private static final String LIST_REPLY = "com.dralebex.dralebex.api.ACTION_GET_ALL_DEVICE_LIST_RESPONSE";

    @Test
    public void devicesTabListsMyDevices() throws Exception {
        long me = DeviceSteps.signIn("list");
        String porch = DeviceSteps.newUid();
        StandIns.server().addDevice(me, porch, "Porch", 4);
        // Only Porch is marked online; Recorder is left as registered, so their status texts
        // differ.
        StandIns.server().deviceOnline(porch, "21");
        StandIns.server().addDevice(me, DeviceSteps.newUid(), "Recorder", 15);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.rv_device);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        Set<String> rows = new HashSet<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        // Creating and binding holders directly covers every position, whatever the screen size,
        // without any layout pass.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            // Each entry is subtitle + " " + title.
            rows.add(((TextView) row.itemView.findViewById(R.id.subtitleTextView)).getText() + " "
                    + ((TextView) row.itemView.findViewById(R.id.titleTextView)).getText());
        }
        // Porch's subtitle is its name and its title the online text, giving "Porch " plus
        // online_string. Recorder's title is empty, so its entry is "Recorder " with a trailing
        // space.
        assertEquals(new HashSet<>(Arrays.asList("Porch " + main.getString(R.string.online_string), "Recorder ")), rows);
        assertEquals(View.GONE, main.findViewById(R.id.no_data).getVisibility());
    }

    @Test
    public void noDevicesShowsTheEmptyState() throws Exception {
        DeviceSteps.signIn("none");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting on the reply rather than the item count is needed here, because a count of 0
        // already holds before the request finishes.
        waitFor(() -> reply(LIST_REPLY) != null);
        assertEquals("success", reply(LIST_REPLY).getStringExtra("message"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_data).getVisibility());
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.rv_device)).getAdapter().getItemCount());
    }

    @Test
    public void addByTypeOpensTheConfigForThatType() throws Exception {
        DeviceSteps.signIn("add");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_add).performClick();
        DeviceAutoSearchActivity search = DeviceSteps.next(main, DeviceAutoSearchActivity.class);
        search.findViewById(R.id.pipple_title_text).performClick();
        SelectDeviceTypeActivity select = DeviceSteps.next(search, SelectDeviceTypeActivity.class);
        RecyclerView types = select.findViewById(R.id.rv);
        // Two device types are offered, and position 1 is the one picked.
        assertEquals(2, types.getAdapter().getItemCount());
        types.scrollToPosition(1);
        // An exact 1000 by 2000 measure and layout make the holder for position 1 exist before it
        // is clicked.
        types.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        types.layout(0, 0, 1000, 2000);
        types.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent config = shadowOf(select).getNextStartedActivity();
        assertEquals(BleConfigFirstActivity.class.getName(), config.getComponent().getClassName());
        // Picking position 1 must pass type "15" and leave the security camera name in the static
        // BleConfigActivity.deviceName.
        assertEquals("15", config.getStringExtra(SelectDeviceTypeActivity.EXTRA_TYPE));
        assertEquals(select.getString(R.string.device_type_security_camera), BleConfigActivity.deviceName);
    }
}
