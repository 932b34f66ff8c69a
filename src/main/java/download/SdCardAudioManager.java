package download;

import android.media.MediaPlayer;

import app.model.CheckedItem;
import app.model.Int32Pair;

import com.dralebex.dralebex.view.LiveAudioActivity;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads SD-card audio files of one device, one at a time in task order, and plays the
 * downloaded ones. A task is checked while it still has to be downloaded.
 * <p>
 * Request 230 (wrapped in 1000): LE32 offset, then the file id in UTF-8; offset -1 stops the
 * transfer. Reply 231, one per chunk: LE32 file size, LE32 chunk offset, LE32 id length, the id,
 * then the chunk bytes.
 * <p>
 * Record status: 0 not downloaded, 1 waiting or downloading, 2 downloaded, 3 stopped, 4 playing.
 */
public class SdCardAudioManager {

    private static SdCardAudioManager instance;

    private final List<CheckedItem> tasks = new ArrayList<>();
    private DownloadProgress current;
    private DownloadProgress playingItem;
    private MediaPlayer mediaPlayer;
    private String ownerUid = "";
    private Callback callback;

    private SdCardAudioManager() {}

    public static synchronized SdCardAudioManager getInstance() {
        if (instance == null) {
            instance = new SdCardAudioManager();
        }
        return instance;
    }

    public void setOwnerUid(String ownerUid) {
        this.ownerUid = ownerUid;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public List<CheckedItem> getTasks() {
        return tasks;
    }

    public CheckedItem getCheckedItem(DownloadProgress record) {
        for (CheckedItem item : tasks) {
            if (item.getItem().getId().equals(record.getId())) {
                return item;
            }
        }
        return null;
    }

    public boolean isDownloading(DownloadProgress record) {
        return current != null && current.getId().equals(record.getId());
    }

    // While a file is coming in, list requests are held back so their reply does not interleave
    // with the file data; the list on screen stays as it is.
    public boolean hasCachedList() {
        return current != null;
    }

    // Downloaded tasks, shown as the badge on the download button.
    public int getDownloadedCount() {
        int count = 0;
        for (CheckedItem item : tasks) {
            if (!item.isChecked()) {
                count++;
            }
        }
        return count;
    }

    public boolean isAllStopped() {
        for (CheckedItem item : tasks) {
            if (item.isChecked() && item.getItem().getStatus() == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stops the record when it is waiting or downloading. Otherwise queues it, adding a task for a
     * record not yet in the list.
     */
    public void stopDownload(DownloadProgress record) {
        CheckedItem item = getCheckedItem(record);
        if (item != null && item.isChecked() && item.getItem().getStatus() == 1) {
            item.getItem().setStatus(3);
            if (isDownloading(record)) {
                cancelTransfer();
                startNext();
            }
            notifyChanged(item.getItem());
            return;
        }
        if (item == null) {
            item = new CheckedItem(record);
            item.setChecked(true);
            tasks.add(item);
        }
        resumeDownload(item.getItem());
    }

    public void resumeDownload(DownloadProgress record) {
        record.setStatus(1);
        notifyChanged(record);
        startNext();
    }

    public void startAll() {
        for (CheckedItem item : tasks) {
            if (item.isChecked()) {
                item.getItem().setStatus(1);
            }
        }
        startNext();
        if (callback != null) {
            callback.onStartLoad();
        }
    }

    public void stopAll() {
        cancelTransfer();
        for (CheckedItem item : tasks) {
            if (item.isChecked()) {
                item.getItem().setStatus(3);
            }
        }
        if (callback != null) {
            callback.onStopLoad();
        }
    }

    // Drops an unfinished task and its partial file.
    public void handleCanceled(DownloadProgress record) {
        CheckedItem item = getCheckedItem(record);
        if (item != null) {
            removeTask(item);
        }
    }

    public void removeTask(CheckedItem item) {
        DownloadProgress record = item.getItem();
        if (isDownloading(record)) {
            cancelTransfer();
        }
        if (playingItem != null && playingItem.getId().equals(record.getId())) {
            stopPlay();
        }
        tasks.remove(item);
        if (item.isChecked()) {
            new File(record.getFilePath()).delete();
            record.setStatus(0);
        }
        if (callback != null) {
            callback.onItemRemove(record);
        }
        startNext();
    }

    /**
     * Writes one 231 chunk into the current file. The last chunk marks the task downloaded and
     * moves on to the next waiting task.
     */
    public void handleReceivedData(byte[] data) {
        if (current == null || data.length < 12) {
            return;
        }
        int size = readInt(data, 0);
        int offset = readInt(data, 4);
        int idLength = readInt(data, 8);
        if (idLength < 0 || data.length < 12 + idLength) {
            return;
        }
        String id = new String(data, 12, idLength, StandardCharsets.UTF_8);
        if (!id.equals(current.getId())) {
            return;
        }
        int chunkLength = data.length - 12 - idLength;
        try (RandomAccessFile file = new RandomAccessFile(current.getFilePath(), "rw")) {
            file.seek(offset);
            file.write(data, 12 + idLength, chunkLength);
        } catch (IOException e) {
            e.printStackTrace();
            DownloadProgress failed = current;
            failed.setStatus(3);
            cancelTransfer();
            notifyChanged(failed);
            startNext();
            return;
        }
        DownloadProgress record = current;
        record.setProgress(size > 0 ? Math.min(1f, (offset + chunkLength) / (float) size) : 1f);
        if (offset + chunkLength >= size) {
            record.setStatus(2);
            CheckedItem item = getCheckedItem(record);
            if (item != null) {
                item.setChecked(false);
            }
            current = null;
            if (callback != null) {
                callback.onDownloadOver(record);
            }
            startNext();
        } else if (callback != null) {
            callback.onLoadDataBack(record);
        }
    }

    public DownloadProgress getPlayingItem() {
        return playingItem;
    }

    // Plays a downloaded record, or stops it when it is the one playing.
    public void togglePlay(DownloadProgress record) {
        if (playingItem != null && playingItem.getId().equals(record.getId())) {
            stopPlay();
            return;
        }
        stopPlay();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(record.getFilePath());
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        }
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopPlay();
            }
        });
        mediaPlayer.start();
        playingItem = record;
        record.setStatus(4);
        notifyChanged(record);
    }

    public void stopPlay() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (playingItem != null) {
            DownloadProgress record = playingItem;
            playingItem = null;
            record.setStatus(2);
            notifyChanged(record);
        }
    }

    // Ends the running transfer and leaves the unfinished tasks stopped.
    public void stop() {
        stopAll();
    }

    // Stops playback and transfers and forgets the tasks; the next getInstance starts afresh.
    public void release() {
        stopPlay();
        cancelTransfer();
        tasks.clear();
        callback = null;
        ownerUid = "";
        synchronized (SdCardAudioManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    // Starts the first waiting task when nothing is being transferred.
    private void startNext() {
        if (current != null) {
            return;
        }
        for (CheckedItem item : tasks) {
            if (item.isChecked() && item.getItem().getStatus() == 1) {
                current = item.getItem();
                if (callback != null) {
                    callback.onDownloadFileChanged(null, current);
                }
                sendRequest(current, (int) new File(current.getFilePath()).length());
                return;
            }
        }
    }

    private void cancelTransfer() {
        if (current != null) {
            DownloadProgress record = current;
            current = null;
            sendRequest(record, -1);
            if (callback != null) {
                callback.onDownloadFileChanged(record, null);
            }
        }
    }

    private void sendRequest(DownloadProgress record, int offset) {
        if (LiveAudioActivity.avClientManager == null) {
            return;
        }
        byte[] id = record.getId().getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[4 + id.length];
        System.arraycopy(Int32Pair.toBytes(offset), 0, body, 0, 4);
        System.arraycopy(id, 0, body, 4, id.length);
        byte[] request = new Int32Pair(230, body).pack();
        LiveAudioActivity.avClientManager.send(1000, request, request.length);
    }

    private void notifyChanged(DownloadProgress record) {
        if (callback != null) {
            callback.onLoadDataBack(record);
        }
    }

    private static int readInt(byte[] data, int from) {
        return (data[from] & 0xff) | (data[from + 1] & 0xff) << 8 | (data[from + 2] & 0xff) << 16 | (data[from + 3] & 0xff) << 24;
    }

    public interface Callback {
        void onDownloadFileChanged(DownloadProgress lastFile, DownloadProgress currentFile);

        void onDownloadOver(DownloadProgress downloadProgress);

        void onItemRemove(DownloadProgress downloadProgress);

        void onLoadDataBack(DownloadProgress downloadProgress);

        void onStartLoad();

        void onStopLoad();
    }
}
