/*
 * Robolectric test showing that the album lists video and talk-audio files, picks up new ones on
 * refresh, and opens each kind in its own player. It writes an mp4 of zero bytes into the Album
 * folder and a valid WAV into the Wav folder, then waits for two rows. Next it adds a PNG and
 * calls the refresh listener directly, then waits for three rows. Each row is clicked and its
 * intent stored by EXTRA_PATH; the video must open VideoActivity and the audio AudioPlayActivity,
 * which then prepares and plays.
 */
package com.dralebex.dralebex;

import static com.dralebex.dralebex.DeviceSteps.waitFor;
import static com.dralebex.dralebex.MessagesTest.openMessages;
import static com.dralebex.dralebex.MessagesTest.uid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dralebex.dralebex.fragment.LocalAlbumFragment;
import com.dralebex.dralebex.fragment.MessageFragment;
import com.dralebex.dralebex.view.AudioPlayActivity;
import com.dralebex.dralebex.view.VideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AlbumMediaTest {
    /**
     * Runs before each test.
     */
    @Before
    public void setUp() throws Exception {
        StandIns.server();
        // Robolectric's player knows no file by itself; here it reads every media file as one second long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Unlike the row search in AlbumEditTest, this adds the item_layout itself, the view that
     * takes the click.
     */
    private static void items(View view, List<View> found) {
        if (view.getId() == R.id.item_layout && view.getVisibility() == View.VISIBLE) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) items(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /** One second of 8 kHz 16-bit mono silence, as the app records talk audio. */
    private static void writeWav(File file) throws Exception {
        int samples = 8000;
        // WAV stores its numbers little-endian.
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
    }

    @Test
    public void albumRefreshesAndOpensVideoAndAudioInTheirPlayers() throws Exception {
        StandIns.signIn("media1", "secret123");
        String day = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date());
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("Album");
        // Same uid_date_time naming as the photos. Its 64 bytes are all zeros and the test never
        // decodes them.
        File video = new File(dir, uid("MDIA") + "_" + day + "_10_00_00.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[64]);
        }
        // talk recordings are named uid_yyyyMMddHHmmss.wav in the Wav folder
        File audio = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("Wav"), "MDIAWAVABCDEFGHIJKLM_" + day.replace("-", "") + "110000.wav");
        writeWav(audio);
        MessageFragment messages = openMessages();
        messages.getView().findViewById(R.id.tv_album).performClick();
        List<View> rows = new ArrayList<>();
        // The rows are collected again on each poll, and clearing first keeps rows from being
        // counted twice.
        waitFor(() -> {
            rows.clear();
            for (Fragment f : messages.getChildFragmentManager().getFragments()) {
                if (f instanceof LocalAlbumFragment && f.getView() != null) items(f.getView(), rows);
            }
            return rows.size() == 2;
        });
        // a photo taken since the album opened shows after a pull to refresh
        File photo = new File(dir, uid("MDIA") + "_" + day + "_12_00_00.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[64]);
        }
        // SwipeRefreshLayout offers no getter for its listener, so the private mListener field is
        // read by reflection and onRefresh is called as a pull would.
        for (Fragment f : messages.getChildFragmentManager().getFragments()) {
            if (f instanceof LocalAlbumFragment && f.getView() != null) {
                androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipe = f.getView().findViewById(R.id.swipe_refresh);
                ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener)
                        org.robolectric.util.ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
                // After the refresh, only this fragment's rows are collected again, and the new
                // PNG makes three.
                waitFor(() -> {
                    rows.clear();
                    items(f.getView(), rows);
                    return rows.size() == 3;
                });
            }
        }
        // Keyed by path, so the order of the rows doesn't matter.
        Map<String, Intent> opened = new HashMap<>();
        for (View row : rows) {
            row.performClick();
            // getNextStartedActivity removes the intent it returns, so each click reads only the
            // intent it started.
            Intent open = shadowOf(messages.getActivity()).getNextStartedActivity();
            opened.put(open.getStringExtra("EXTRA_PATH"), open);
        }
        assertEquals(VideoActivity.class.getName(), opened.get(video.getPath()).getComponent().getClassName());
        assertEquals(AudioPlayActivity.class.getName(), opened.get(audio.getPath()).getComponent().getClassName());
        // The video page must stay open for the file.
        assertFalse(Robolectric.buildActivity(VideoActivity.class, opened.get(video.getPath())).setup().get().isFinishing());
        AudioPlayActivity player = Robolectric.buildActivity(AudioPlayActivity.class, opened.get(audio.getPath())).setup().get();
        // Moves the clock 100 ms so the zero-delay prepare and its callbacks run.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // prepared: the length is shown and it plays
        assertEquals(app.model.MediaFile.formatDuration(1000), ((TextView) player.findViewById(R.id.trackTitle)).getText().toString());
        // The player is read from its private mediaPlayer field by reflection.
        assertTrue(((android.media.MediaPlayer) org.robolectric.util.ReflectionHelpers.getField(player, "mediaPlayer")).isPlaying());
    }
}
