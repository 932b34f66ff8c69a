package com.dralebex.dralebex;

import static com.dralebex.dralebex.LiveViewTest.openLive;
import static com.dralebex.dralebex.LiveViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.View;
import android.widget.TextView;

import app.media.FileUtils;
import app.model.MediaFile;

import com.dralebex.dralebex.view.LiveViewActivity;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.renvovio.api.IVIEWSAVAPIs;
import com.sinaapp.bashell.VoAACEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveRecordTest {
    static boolean albumHas(String uid, String extension) {
        File[] files = new File(MediaFile.getStorageDir()).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().startsWith(uid + "_") && f.getName().endsWith(extension) && f.length() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void snapshotGoesToTheAlbum() throws Exception {
        String uid = "RECUID00000000000001";
        ActivityController<LiveViewActivity> controller = openLive("rec1", uid, 1);
        LiveViewActivity live = controller.get();
        live.findViewById(R.id.btnPhoto).performClick();
        waitFor(() -> albumHas(uid, ".png"));
        assertEquals(View.VISIBLE, live.findViewById(R.id.ivThumbnail).getVisibility());
        controller.pause().stop().destroy();
    }

    /**
     * A JPEG stream (the device stand-in's default): the clip goes through Mp4Manager and
     * JpegToMp4Encoder. The phone's H.264 encoder is host configuration, here one that copies its
     * YUV input. Robolectric's MediaMuxer writes the raw samples, not MP4 boxes, so the album file
     * is no MP4 here, and with sound the app's muxing (isoparser MovieCreator) would read past its
     * end forever; this test phone has no AAC encoder, so the app takes its no-sound branch and
     * copies the video to the album.
     */
    @Test
    public void recordingPutsTheClipInTheAlbum() throws Exception {
        int frameBytes = 320 * 180 * 3 / 2;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 180))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build())
                .build());
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(frameBytes, frameBytes, (in, out) -> out.put(in)));
        App.aacEncoder = new VoAACEncoder(); // not initialised: no AAC, as where InitAAC finds no encoder
        String uid = "RECUID00000000000002";
        ActivityController<LiveViewActivity> controller = openLive("rec2", uid, 1);
        LiveViewActivity live = controller.get();
        View record = live.findViewById(R.id.cb_record);
        record.performClick();
        TextView time = live.findViewById(R.id.tv_live_rec_time);
        waitFor(() -> live.findViewById(R.id.lv_live_rec_status).getVisibility() == View.VISIBLE
                && !"00:00".equals(time.getText().toString()));
        record.performClick();
        assertEquals(View.GONE, live.findViewById(R.id.lv_live_rec_status).getVisibility());
        assertEquals(View.VISIBLE, live.findViewById(R.id.ivThumbnail).getVisibility());
        // done when the frames' work folder is removed and only the emptied aac/ folder is left
        File cache = new File(FileUtils.getJpegCacheDirPath());
        waitFor(() -> albumHas(uid, ".mp4") && cache.list().length == 1 && new File(cache, "aac").list().length == 0);
        File[] clips = new File(MediaFile.getStorageDir()).listFiles((dir, name) -> name.startsWith(uid + "_") && name.endsWith(".mp4"));
        assertEquals(1, clips.length);
        // frames, each whole through the encoder
        assertTrue(clips[0].length() > 0);
        assertEquals(0, clips[0].length() % frameBytes);
        controller.pause().stop().destroy();
    }

    /**
     * A device that streams H.264: the app records the stream through AvClient.startRecording and
     * Mp4Coder, whose isoparser muxing writes the MP4 (the native decoder stand-in decodes no
     * H.264, so the page keeps loading meanwhile). The sound track holds what Robolectric's AAC
     * codec gives (the PCM, copied), its length not paced by a real AudioTrack.
     */
    @Test
    public void recordingAnH264StreamWritesAnMp4() throws Exception {
        String uid = "RECUID00000000000003";
        IVIEWSAVAPIs.Device device = IVIEWSAVAPIs.device(uid);
        synchronized (device) {
            device.h264 = true;
        }
        Intent next = LiveViewTest.openFromDeviceList("rec3", uid, 1);
        ActivityController<LiveViewActivity> controller = Robolectric.buildActivity(LiveViewActivity.class, next).setup();
        LiveViewActivity live = controller.get();
        waitFor(() -> {
            synchronized (device) {
                return device.received.contains(20);
            }
        });
        View record = live.findViewById(R.id.cb_record);
        record.performClick();
        TextView time = live.findViewById(R.id.tv_live_rec_time);
        // two seconds: the recording starts at a key frame (one a second), and isoparser writes
        // no chunk for a video track of one picture
        waitFor(() -> live.findViewById(R.id.lv_live_rec_status).getVisibility() == View.VISIBLE
                && time.getText().toString().compareTo("00:02") >= 0);
        record.performClick();
        // done when the muxing has removed the stream's side files
        waitFor(() -> albumHas(uid, ".mp4") && !albumHas(uid, ".h264"));
        File[] clips = new File(MediaFile.getStorageDir()).listFiles((dir, name) -> name.startsWith(uid + "_") && name.endsWith(".mp4"));
        assertEquals(1, clips.length);
        List<String> handlers = new ArrayList<>();
        for (Track track : MovieCreator.build(clips[0].getPath()).getTracks()) {
            handlers.add(track.getHandler() + (track.getSamples().isEmpty() ? "" : "+"));
        }
        assertEquals(Arrays.asList("vide+", "soun+"), handlers);
        waitFor(() -> live.findViewById(R.id.ivThumbnail).getVisibility() == View.VISIBLE);
        controller.pause().stop().destroy();
    }
}
