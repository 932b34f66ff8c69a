/*
 * Robolectric test of editing the local album as a signed-in user. It writes two small PNG files
 * named by a uid, today's date and a time, then opens the album tab of the messages page. It
 * deletes one photo through the confirm dialog, opens the other in ImageActivity, and shares it
 * from the long-press menu. rows and albumRows find the album's visible rows across the
 * LocalAlbumFragment children.
 */
package com.dralebex.dralebex;

import static com.dralebex.dralebex.DeviceSteps.waitFor;
import static com.dralebex.dralebex.MessagesTest.openMessages;
import static com.dralebex.dralebex.MessagesTest.uid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.dralebex.dralebex.fragment.LocalAlbumFragment;
import com.dralebex.dralebex.fragment.MessageFragment;
import com.dralebex.dralebex.view.ImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AlbumEditTest {

    /**
     * Depth-first; for each visible item_layout it adds the item's parent, the whole row that
     * holds the delete icon. Hidden items are skipped.
     */
    private static void rows(View view, List<View> found) {
        if (view.getId() == R.id.item_layout && view.getVisibility() == View.VISIBLE) found.add((View) view.getParent());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) rows(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /**
     * Only LocalAlbumFragment children whose views exist are searched, so the list is empty until
     * the album tab has been built.
     */
    private static List<View> albumRows(MessageFragment messages) {
        List<View> found = new ArrayList<>();
        for (Fragment f : messages.getChildFragmentManager().getFragments()) {
            if (f instanceof LocalAlbumFragment && f.getView() != null) rows(f.getView(), found);
        }
        return found;
    }

    /**
     * An 8 by 8 PNG, a real image the viewer can decode into a drawable.
     */
    private static File photo(File dir, String name) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void albumPhotoIsDeletedAndAnotherShared() throws Exception {
        StandIns.server();
        StandIns.signIn("albumedit1", "secret123");
        // Formatted the same way as the date part of the album file names.
        String day = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date());
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("Album");
        // Two photos from the same day, at 10:00:00 and 11:00:00, so the names differ only in the
        // time.
        File first = photo(dir, uid("EDIT") + "_" + day + "_10_00_00.png");
        File second = photo(dir, uid("EDIT") + "_" + day + "_11_00_00.png");
        MessageFragment messages = openMessages();
        messages.getView().findViewById(R.id.tv_album).performClick();
        // The album is listed after the click, so the test polls until both rows show.
        waitFor(() -> albumRows(messages).size() == 2);

        // each photo carries its delete icon; deleting asks first
        View row = albumRows(messages).get(0);
        row.findViewById(R.id.delete_button).performClick();
        // The latest dialog is the delete confirmation; its ensure button goes ahead with the
        // delete.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_ensure_btn).performClick();
        // Runs the main-thread work queued by the delete, so the list is redrawn before it is
        // counted.
        ShadowLooper.idleMainLooper();
        assertEquals(1, albumRows(messages).size());
        // Exactly one of the two files must remain; which one depends on row order, so the test
        // does not assume it.
        assertTrue(first.exists() != second.exists());
        File kept = first.exists() ? first : second;

        // the one left opens in the image viewer, whose long press offers to share it
        albumRows(messages).get(0).findViewById(R.id.item_layout).performClick();
        // Clicking a row starts the image viewer with the file's path in EXTRA_PATH.
        Intent open = shadowOf(messages.getActivity()).getNextStartedActivity();
        assertEquals(kept.getPath(), open.getStringExtra("EXTRA_PATH"));
        ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, open).setup().get();
        ImageView image = viewer.findViewById(R.id.ivImageItem);
        // The image loads after setup, so the test waits for a drawable.
        waitFor(() -> image.getDrawable() != null);
        long now = SystemClock.uptimeMillis();
        // A down event with no up, followed by moving the clock past the long-press timeout plus
        // 100 ms, makes the view fire its long press.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvShare).performClick();
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share goes out as a chooser that wraps an ACTION_SEND intent; its stream is a
        // content URI under the app's file provider authority.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.dralebex.dralebex.selector.provider", uri.getAuthority());
        // the photo is shared through its copy in the Share folder
        assertTrue(uri.getPath().contains("/Share/share_"));
    }
}
