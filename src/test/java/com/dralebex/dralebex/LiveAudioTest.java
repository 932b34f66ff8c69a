/*
 * Checks LiveAudioActivity, reached from the device list for a type-15 device through
 * LiveViewTest.openFromDeviceList. The first test waits for playback (visualizer and battery
 * shown, progress bar gone), then pauses the page, taps Play and resumes, expecting playback to
 * come back. The second revokes the app's token on the server and expects the cloud button's query
 * to end in the action_failed toast. Each test closes its controller at the end.
 */
package com.dralebex.dralebex;

import static com.dralebex.dralebex.DeviceSteps.lastToast;
import static com.dralebex.dralebex.DeviceSteps.waitFor;
import static com.dralebex.dralebex.LiveViewTest.openFromDeviceList;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.dralebex.dralebex.view.LiveAudioActivity;
import com.dralebex.dralebex.view.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LiveAudioTest {
    @Test
    public void audioDevicePlaysWithTheVisualizerAndBattery() throws Exception {
        Intent next = openFromDeviceList("audio1", "AUDUID00000000000001", 15);
        // Type 15 must route the list tap to LiveAudioActivity rather than another page.
        assertEquals(LiveAudioActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<LiveAudioActivity> controller = Robolectric.buildActivity(LiveAudioActivity.class, next).setup();
        LiveAudioActivity page = controller.get();
        // Playback counts as running when the visualizer and battery are shown and the progress
        // bar is not.
        waitFor(() -> page.findViewById(R.id.line_bar_visualizer).getVisibility() == View.VISIBLE
                && page.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE
                && page.findViewById(R.id.battery_view).getVisibility() == View.VISIBLE);
        // Leaving the page stops the sound and offers Play, which starts it again
        controller.pause();
        View play = page.findViewById(R.id.status_action_button);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        // Play shows the progress bar at once, before the sound is back.
        assertEquals(View.VISIBLE, page.findViewById(R.id.progress_bar).getVisibility());
        controller.resume();
        // After resume the progress bar must go and the visualizer show again.
        waitFor(() -> page.findViewById(R.id.line_bar_visualizer).getVisibility() == View.VISIBLE
                && page.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        controller.pause().stop().destroy();
    }

    /** The cloud button's query answers on the main thread, so a refused one shows its toast. */
    @Test
    public void refusedCloudQueryIsReported() throws Exception {
        Intent next = openFromDeviceList("audio2", "AUDUID00000000000002", 15);
        ActivityController<LiveAudioActivity> controller = Robolectric.buildActivity(LiveAudioActivity.class, next).setup();
        LiveAudioActivity page = controller.get();
        // Revoking the token the app holds makes the server refuse the next request.
        StandIns.server().revoke(LoginActivity.getLoginToken());
        page.findViewById(R.id.image_icon_1).performClick();
        // The refused reply must show action_failed as the last toast.
        waitFor(() -> page.getString(R.string.action_failed).equals(lastToast()));
        controller.pause().stop().destroy();
    }
}
