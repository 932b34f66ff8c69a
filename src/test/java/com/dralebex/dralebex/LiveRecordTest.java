package com.dralebex.dralebex;

import static com.dralebex.dralebex.LiveViewTest.openLive;
import static com.dralebex.dralebex.LiveViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;
import android.widget.TextView;

import app.api.ServerConfig;
import app.model.MediaFile;

import com.dralebex.dralebex.view.LiveViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LiveRecordTest {
    @Before
    public void setUp() throws Exception {
        StandIns.server();
        ServerConfig.initServer(RuntimeEnvironment.getApplication());
    }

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

    /** The clip's frames go to the app's JPEG-to-MP4 code; Robolectric has no H.264 encoder to finish the MP4. */
    @Test
    public void recordingRunsTheTimerAndShowsTheClip() throws Exception {
        ActivityController<LiveViewActivity> controller = openLive("rec2", "RECUID00000000000002", 1);
        LiveViewActivity live = controller.get();
        View record = live.findViewById(R.id.cb_record);
        record.performClick();
        TextView time = live.findViewById(R.id.tv_live_rec_time);
        waitFor(() -> live.findViewById(R.id.lv_live_rec_status).getVisibility() == View.VISIBLE
                && !"00:00".equals(time.getText().toString()));
        record.performClick();
        assertEquals(View.GONE, live.findViewById(R.id.lv_live_rec_status).getVisibility());
        assertEquals(View.VISIBLE, live.findViewById(R.id.ivThumbnail).getVisibility());
        controller.pause().stop().destroy();
    }
}
