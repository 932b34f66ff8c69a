/*
 * Checks that talking through the live page with a sound-changer option picked sends raised-pitch
 * audio to the camera. setUp grants the microphone permission and makes every AudioRecord read
 * return a continuous 500 Hz tone, and tearDown removes that source. The test opens the page with
 * LiveViewTest.openLive, uses tapRow on the bottom-bar row of type 6 and then on the second
 * sound-changer row, and keeps the microphone on until the device has received more than 8000
 * bytes. It then scores that A-law audio with crossingsPerSample, where a higher pitch shows as
 * more sign changes per sample.
 */
package com.dralebex.dralebex;

import static com.dralebex.dralebex.DeviceSteps.waitFor;
import static com.dralebex.dralebex.LiveControlTest.read;
import static com.dralebex.dralebex.LiveViewTest.openLive;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.model.ControlButton;

import com.dralebex.dralebex.view.LiveViewActivity;
import com.renvovio.api.IVIEWSAVAPIs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveTalkTest {
    /**
     * With the 8000 samples a second the source divides by, one period of this tone is 8000 / 500
     * = 16 samples, and each period crosses zero twice, giving the 0.125 sign changes per sample
     * that the assertion compares against.
     */
    private static final int TONE_HZ = 500;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The phone's microphone hears a 500 Hz tone (8 kHz, 16 bit).
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Running sample index shared by both read methods, so the tone keeps its phase across
            // reads whichever form AudioRecord is read in.
            private long sample;

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++) {
                    // An amplitude of 8000 keeps the wave well inside the 16-bit range of -32768
                    // to 32767.
                    audioData[offsetInShorts + i] = (short) (8000 * Math.sin(2 * Math.PI * TONE_HZ * sample++ / 8000));
                }
                return sizeInShorts;
            }

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Writes each sample as two bytes, low byte first (16-bit little-endian PCM); the
                // i + 1 bound stops before a lone last byte.
                for (int i = 0; i + 1 < sizeInBytes; i += 2) {
                    short v = (short) (8000 * Math.sin(2 * Math.PI * TONE_HZ * sample++ / 8000));
                    audioData[offsetInBytes + i] = (byte) v;
                    audioData[offsetInBytes + i + 1] = (byte) (v >> 8);
                }
                // Reports only whole samples: for 1025 bytes asked, 1024 are written and returned,
                // and the odd byte is left as it was.
                return sizeInBytes - sizeInBytes % 2;
            }
        });
    }

    @After
    public void tearDown() {
        // Without this, a later test's AudioRecord would keep reading the tone.
        ShadowAudioRecord.clearSource();
    }

    /** Lays the list out and taps the first clickable view of the row. */
    static void tapRow(RecyclerView list, int position) {
        // Scrolling first and then measuring and laying out at a fixed 1080 by 1920 makes the list
        // bind a holder for the position; without the layout, findViewHolderForAdapterPosition
        // returns null and the tap below throws.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        clickable(list.findViewHolderForAdapterPosition(position).itemView).performClick();
    }

    private static View clickable(View view) {
        // Searches depth first, parent before children, and returns the first view that has a
        // click listener; a row with none yields null.
        if (view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Sign changes per sample of A-law audio (bit 7 is the sign once 0x55 is taken off). */
    static double crossingsPerSample(byte[] alaw) {
        int changes = 0;
        for (int i = 1; i < alaw.length; i++) {
            // XOR of the two bytes cancels the 0x55 mask that both carry, so bit 7 of the result
            // is set exactly when the two signs differ, with no unmasking needed.
            if (((alaw[i] ^ alaw[i - 1]) & 0x80) != 0) {
                changes++;
            }
        }
        // Divides by the full length rather than the number of adjacent pairs; for 8000 bytes the
        // difference is one part in 8000.
        return (double) changes / alaw.length;
    }

    @Test
    public void talkWithTheVoiceChangerSendsHigherVoiceToTheCamera() throws Exception {
        String uid = "TLKUID00000000000001";
        ActivityController<LiveViewActivity> controller = openLive("talk1", uid, 1);
        LiveViewActivity live = controller.get();
        IVIEWSAVAPIs.Device device = IVIEWSAVAPIs.device(uid);

        List<ControlButton> items = ReflectionHelpers.getField(live, "buttonVos");
        // Keeps the last row whose type is 6; if there is no such row it stays -1.
        int changer = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getType() == 6) {
                changer = i;
            }
        }
        tapRow(live.findViewById(R.id.rv_bottom), changer);
        // Picks the second row of the sound-changer list.
        tapRow(live.findViewById(R.id.rv_sound_changer), 1);

        live.findViewById(R.id.cb_mic).performClick();
        // A-law takes one byte per sample, so the wait lasts until more than 8000 samples of talk
        // have arrived.
        waitFor(() -> read(device, () -> device.talkAudio.size()) > 8000);
        live.findViewById(R.id.cb_mic).performClick();
        byte[] heard = read(device, () -> device.talkAudio.toByteArray());
        // a 500 Hz tone changes sign 0.125 times a sample; 8 semitones up about 0.2
        assertTrue(String.valueOf(crossingsPerSample(heard)), crossingsPerSample(heard) > 0.16);
        controller.pause().stop().destroy();
    }
}
