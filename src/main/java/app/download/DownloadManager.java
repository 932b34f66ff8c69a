/*
 * Downloads event videos from devices one at a time, through a singleton queue. addTask puts an
 * event into the TaskQueue and loadNextTask takes the next node. loadTask makes that event
 * currentTask and, 600 ms later via handler message 2, fetchDevice gets a token and connect opens
 * an AvClient that asks for playback starting at the bytes already cached. writeFileChunk appends
 * each incoming file frame to the cache file and renames the file once its size reaches the
 * frame's count, reporting through notifyProgress to the DownloadListener. Each stop goes through
 * stopCurrent, which releases the connection, clears currentTask, and then either loads the next
 * task or empties the queue.
 */
package app.download;

import app.api.ApiManager;
import app.api.AvClient;

import app.media.AppUtils;
import app.media.Logger;

import app.message.EventInfo;
import app.message.MessageManager;

import app.model.Credentials;
import app.model.MediaFile;
import app.model.PacketFrame;

import app.queue.QueueNode;
import app.queue.TaskQueue;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.widget.PlaybackView;
import com.renvovio.api.JavaToC;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

public class DownloadManager {
    private final String tag = DownloadManager.class.getSimpleName();
    /**
     * Watchdog for the chunk flow: each file frame re-arms message 0 with this delay, so 15 s
     * without a frame stops the task and moves on.
     */
    private final int timeoutMs = 15000;
    /**
     * Volatile so that the double-checked lock in getInstance sees a fully built instance.
     */
    private volatile static DownloadManager instance = null;
    /**
     * Runs on the main looper. Message 0 is the timeout, 1 is the connection failure and 2 is the
     * delayed device fetch for currentTask.
     */
    private final Handler handler;
    private final TaskQueue<EventInfo> taskQueue;
    private DownloadListener listener;
    /**
     * The task being fetched. Null means idle, and loadTask only proceeds when it is null.
     */
    private EventInfo currentTask = null;
    private AvClient connection;
    /**
     * Token from the last successful fetch. Once set, fetchDevice reuses it for every later task
     * until clearUserId empties it.
     */
    private String userId = "";
    /**
     * Starts at 0, so the first chunk of a run reports at once.
     */
    private long lastProgressTime;

    private DownloadManager() {
        handler = new Handler(Looper.getMainLooper(), this::handleMessage);
        taskQueue = new TaskQueue<>();
    }

    /**
     * Synchronized on the instance, like addTask and stopCurrent, so a chunk is not written while
     * those methods change the current task.
     */
    private synchronized void writeFileChunk(PacketFrame packetFrame) {
        if (currentTask == null) return;
        MediaFile videoFile = currentTask.getVideoFile();
        if (videoFile == null) {
            return;
        }
        // The storage dir is created before the first append, because FileOutputStream does not
        // create missing parent directories.
        File path = new File(MediaFile.getStorageDir());
        File cache = new File(videoFile.getCachePath());
        if (!path.exists()) {
            path.mkdirs();
        }
        // A directory at the cache path would make the append fail. File.delete only removes it if
        // it is empty.
        if (cache.isDirectory()) {
            cache.delete();
        }
        // An empty or missing payload is logged and skipped without ending the task, and the
        // watchdog keeps running.
        if (packetFrame.getPayload() == null || packetFrame.getPayload().length <= 0) {
            Logger.logDebug(tag, "handleFileResp: " + (packetFrame.getPayload() != null ? packetFrame.getPayload().length : null));
            return;
        }
        // Opened in append mode, so chunks stack in arrival order. A write failure drops this task
        // and loads the next one.
        try (FileOutputStream writer = new FileOutputStream(cache, true)) {
            writer.write(packetFrame.getPayload());
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
            stop(false, true, 7);
            return;
        }
        File localFile = new File(videoFile.getCachePath());
        // The frame's length is overwritten with the bytes now on disk. notifyProgress compares
        // that value to count, the full file size.
        packetFrame.setLength((int) localFile.length());
        // 记录事件资源文件大小
        if (currentTask.getVideoFile().getTotalSize() != packetFrame.getCount()) {
            // Reached when the reported file size differs from the stored one. The new size is
            // saved on the task and its file, and it is passed with the task id to
            // MessageManager.deleteMessages.
            currentTask.setVideoSize(packetFrame.getCount());
            currentTask.getVideoFile().setTotalSize(packetFrame.getCount());
            MessageManager.getInstance().deleteMessages(currentTask.getId(), packetFrame.getCount());
        }
        videoFile.setTotalSize(packetFrame.getCount());
        videoFile.setCachedSize(localFile.length());
        long now = System.currentTimeMillis();
        // Progress is reported at most once per second. The final chunk is reported only by the
        // completion report below, after the rename.
        if (now - lastProgressTime >= 1000 && localFile.length() != packetFrame.getCount()) {
            lastProgressTime = now;
            notifyProgress(packetFrame);
        }
        // Completion: once the cache holds exactly count bytes, for example 5,242,880 of
        // 5,242,880, the file is moved to its final name.
        if (localFile.length() == packetFrame.getCount()) {
            File newFile = new File(renamedPath(packetFrame, videoFile.getPath()));
            // Any earlier file with that name is deleted first so the rename can take its place.
            if (newFile.exists()) {
                newFile.delete();
            }
            cache.renameTo(newFile);
            // Here length equals count, so notifyProgress takes its completion branch.
            notifyProgress(packetFrame);
        }
    }

    /**
     * Ends and clears every queued task, then shows the device message with the given name or id
     * filled in.
     */
    private void showDeviceError(String utid) {
        stop(true, false, 9);
        App.showToast(String.format(App.getInstance().getString(R.string.tips_device_null), utid));
    }

    /**
     * Returns false so the Handler still runs its own handleMessage after this callback.
     */
    private boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0: {
                // Timeout: drops the current task and loads the next one.
                stop(false, true, 0);
                App.showToast(App.getInstance().getString(R.string.timeout_play));
                break;
            }
            case 1: {
                // Connection failure clears the whole queue. The next flag has no effect because
                // clear is set.
                stop(true, true, 1);
                App.showToast(App.getInstance().getString(R.string.device_error));
                break;
            }
            case 2: {
                fetchDevice(currentTask.getUid());
                break;
            }
        }
        return false;
    }

    /**
     * Opens an AvClient session to the current task's device with the given token. The listener
     * below drives the rest of the download.
     */
    private void connect(String token) {
        connection = new AvClient(currentTask.getUid(), token, new AvClient.ConnectionListener() {
            @Override
            public void onStatus(String token, int status) {
                // A non-negative status asks for playback of the event's time range starting at
                // the bytes already cached, so a resumed task continues its partial file. It also
                // arms the chunk timeout.
                if (status >= 0) {
                    long from = currentTask.getStarttime();
                    long to = currentTask.getEndtime();
                    long index = currentTask.getVideoFile().getCachedSize();
                    PlaybackView.PlaybackParams params = new PlaybackView.PlaybackParams(from, to, index, (byte) 0);
                    connection.sendPlaybackPlay(params);
                    handler.sendEmptyMessageDelayed(0, timeoutMs);
                } else {
                    // A negative status schedules the failure message after 1.5 s. Command 10002
                    // arriving before then cancels it.
                    handler.sendEmptyMessageDelayed(1, 1500);
                }
                if (listener != null) {
                    listener.onTaskLoaded(currentTask);
                }
            }

            @Override
            public void onCommand(String uid, int frameId, byte[] payload, Object extra) {
                switch (frameId) {
                    case 27: {
                        stop(true, false, 5);
                        break;
                    }
                    case 153: {
                        if (payload != null && payload.length > 0) {
                            // The first payload byte is read as unsigned. A value of 2 shows the
                            // card-pulled message and clears the queue.
                            int operate = payload[0] & 0xFF;
                            if (operate == 2) {
                                App.showToast(App.getInstance().getString(R.string.card_pull));
                                stop(true, false, 4);
                            }
                        }
                        break;
                    }
                    case 127: {
                        // Each file frame re-arms the 15 s timeout.
                        handler.removeMessages(0);
                        handler.sendEmptyMessageDelayed(0, timeoutMs);
                        // extra carries the valid byte count of payload. A frame of 36 bytes or
                        // less, or one claiming more bytes than the payload holds, carries no
                        // data.
                        int dataSize = (int) extra;
                        if (payload != null && dataSize > 36 && dataSize <= payload.length) {
                            // the 36-byte header is parsed natively, the rest is file data
                            byte[] framePara = new byte[2];
                            long[] longPara = new long[5];
                            // The native call fills framePara and longPara from the header, and
                            // these become the PacketFrame fields below.
                            JavaToC.ctrlJava2c(frameId, framePara, longPara, payload, dataSize);
                            // Example: a dataSize of 1060 gives a 1024-byte chunk taken from bytes
                            // 36 to 1059.
                            byte[] packet = Arrays.copyOfRange(payload, 36, dataSize);
                            long time = longPara[0];
                            long offset = longPara[1];
                            int count = (int) longPara[2];
                            int length = (int) longPara[3];
                            int checkSum = (int) longPara[4];
                            PacketFrame fileInfo = new PacketFrame((byte) framePara[0], time, offset, count, length, checkSum, (byte) framePara[1], packet);
                            writeFileChunk(fileInfo);
                        } else {
                            System.out.println("数据大小小于36：" + AppUtils.toHexString(payload));
                            // A placeholder frame with count 0 makes notifyProgress drop this task
                            // and load the next one.
                            PacketFrame fileInfo = new PacketFrame((byte) 0, 0, 0, 0, 0, 0, (byte) 0, new byte[1]);
                            notifyProgress(fileInfo);
                        }
                        break;
                    }
                    case 10002: {
                        // Cancels the pending failure message from onStatus. The username from the
                        // JSON payload is then looked up for a readable device name before the
                        // error is shown.
                        handler.removeMessages(1);
                        if (payload == null) break;
                        String user = (String) AvClient.parseJsonField(new String(payload), "username", "");
                        resolveAlias(user);
                        break;
                    }
                    case 115: {
                        // Only a null payload ends the task and clears the queue.
                        if (payload != null) break;
                        stop(true, false, 6);
                        if (listener != null) listener.onTaskFailed(currentTask);
                        break;
                    }
                }
            }
        });

    }


    /**
     * Does nothing while another task is active, so loadNextTask can be called at any time. The
     * device fetch waits 600 ms on message 2, and during that time addTask ignores the same event.
     */
    private void loadTask(EventInfo msg) {
        if (currentTask != null) {
            return;
        }
        currentTask = msg;
        MediaFile videoFile = msg.getVideoFile();
        // An event with nothing to fetch leaves the queue, and the next one loads.
        if (null == videoFile) {
            stop(false, true, 7);
            return;
        }
        if (null != connection) {
            stop(false, false, 2);
        }
        if (null != listener) {
            listener.onTaskLoaded(msg);
        }
        handler.sendEmptyMessageDelayed(2, 600);
    }

    /**
     * Double-checked lock: the outer check skips locking once the instance exists, and the inner
     * check keeps two threads from both building it.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Looks up the device alias for the error message. The first map's alias is used if present;
     * otherwise the raw id is shown.
     */
    private void resolveAlias(final String deviceId) {
        ApiManager.getInstance().subscribeAliasMap(deviceId, new Observer<List<Map<String, String>>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(List<Map<String, String>> maps) {
                String alias = deviceId;
                if (maps != null && maps.size() > 0 && maps.get(0).containsKey("alias")) {
                    alias = maps.get(0).get("alias");
                }
                showDeviceError(alias);
            }

            @Override
            public void onError(Throwable e) {
                String errMsg = ApiManager.getInstance().parseError(e);
                // An invalid token logs the user out instead of showing the device error, and the
                // queue is not cleared on this path.
                if (ApiManager.isInvalidToken(errMsg)) {
                    App.getInstance().forceLogout();
                    return;
                }
                showDeviceError(deviceId);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Three outcomes by count: 0 means there is no usable size, so the task is dropped and the
     * next one loads. A count equal to length means the file is complete. Any other value only
     * refreshes the listener.
     */
    private void notifyProgress(PacketFrame packet) {
        if (packet == null) return;
        if (packet.getCount() == 0) {
            stop(false, true, 7);
            return;
        }
        if (packet.getCount() == packet.getLength()) {
            App.showToast(App.getInstance().getString(R.string.download_complete));
            // file done, notify media provider
            String readyPath = renamedPath(packet, currentTask.getVideoFile().getPath());
            App.getInstance().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + readyPath)));
            if (listener != null && currentTask != null && currentTask.getVideoFile() != null) {
                listener.onFileReady(currentTask, readyPath);
            }
            // Code 8 ends this task, keeps the rest of the queue and loads the next one.
            stop(false, true, 8);
            return;
        }
        if (listener != null) {
            listener.onTaskLoaded(currentTask);
        }
    }

    /**
     * Picks the extension from the frame type: MARK_THREE gives .mkv, MARK_TWO .mov and MARK_ONE
     * .avi, and any other type keeps the path. String.replace swaps every ".mp4" in the path, not
     * only the suffix, so clip.mp4 with MARK_TWO becomes clip.mov.
     */
    private String renamedPath(PacketFrame packetFrame, String filePath) {
        if (packetFrame.getType() == PacketFrame.MARK_THREE) {
            return filePath.replace(".mp4", ".mkv");
        } else if (packetFrame.getType() == PacketFrame.MARK_TWO) {
            return filePath.replace(".mp4", ".mov");
        } else if (packetFrame.getType() == PacketFrame.MARK_ONE) {
            return filePath.replace(".mp4", ".avi");
        }
        return filePath;
    }

    /**
     * Uses the cached token when there is one; otherwise it asks the API for a token and caches it
     * before connecting.
     */
    private void fetchDevice(String deviceId) {
        if (TextUtils.isEmpty(userId)) {
            ApiManager.getInstance().subscribeLiveToken(deviceId, new Observer<Credentials>() {
                @Override
                public void onSubscribe(Disposable s) {

                }

                @Override
                public void onNext(Credentials token) {
                    userId = token.getToken();
                    connect(userId);
                }

                @Override
                public void onError(Throwable e) {
                    String errMsg = ApiManager.getInstance().parseError(e);
                    // Error strings are matched case-insensitively to choose the message. Any
                    // fetch failure clears the whole queue.
                    if ("device uid no exist".equalsIgnoreCase(errMsg)) {
                        App.showToast(App.getInstance().getString(R.string.tips_device_null_playback));
                    } else if ("Not sharing time".equalsIgnoreCase(errMsg)) {
                        App.showToast(App.getInstance().getString(R.string.tips_device_no_sharing_time));
                    } else {
                        App.showToast(App.getInstance().getString(R.string.share_void));
                    }
                    stop(true, false, 3);
                }

                @Override
                public void onComplete() {

                }
            });
        } else {
            connect(userId);
        }
    }

    /**
     * Makes the next fetchDevice request a fresh token.
     */
    public void clearUserId() {
        userId = "";
    }

    /**
     * add the task to the task board, or toggle its state if it is already there
     **/
    public synchronized void addTask(EventInfo message) {
        if (message == null) return;
        // While message 2 is pending the current event is still connecting, so a repeated call is
        // ignored rather than toggling the event off.
        if (message == currentTask && handler.hasMessages(2))
            return;
        QueueNode<EventInfo> node = taskQueue.find(message);
        // A new event is queued and loaded at once if nothing is running. Otherwise loadTask
        // returns early and the event waits.
        if (node == null) {
            taskQueue.add(message);
            loadNextTask(0);
        } else {
            // A paused node is restored and gets a load attempt.
            if (node.paused) {
                taskQueue.restore(message);
                loadNextTask(0);
            } else {
                // An active node is toggled off. If it is the one downloading, the connection is
                // dropped with keep set to false, so detach is skipped and the next task loads.
                // The return skips onTaskLoaded because stopCurrent has already sent
                // onTaskRemoved.
                taskQueue.markRemoved(message);
                if (message == currentTask) {
                    stopCurrent(false, true, false, 12);
                    return;
                }
            }
        }
        // Refreshes the listener for the event whose queue state changed.
        if (listener != null) {
            listener.onTaskLoaded(message);
        }
    }

    /**
     * stop current task
     *
     * @param clear stop all task and remove them
     * @param next wait next task
     **/
    public void stop(boolean clear, boolean next, int code) {
        // keep is always true here, so the current task is detached from the queue. stopCurrent
        // does not read code.
        stopCurrent(clear, next, true, code);
    }

    /**
     * The listener gets onTaskRemoved before currentTask is cleared. The pending timeout and fetch
     * messages are removed so neither fires for a task that has ended.
     */
    public synchronized void stopCurrent(boolean clear, boolean next, boolean keep, int code) {
        if (currentTask != null && keep)
            taskQueue.detach(currentTask);
        if (null != listener) {
            listener.onTaskRemoved(currentTask);
        }
        handler.removeMessages(0);
        handler.removeMessages(2);
        if (null != connection) {
            // Command 21 with a one-byte zero payload is sent before the connection is released.
            connection.sendRaw(21, new byte[1], 0);
            connection.release();
        }
        connection = null;
        currentTask = null;
        if (clear) {
            // stop all task, notify their status and remove
            List<QueueNode<EventInfo>> list = new ArrayList<>(taskQueue.snapshot());
            taskQueue.clear();
            for (QueueNode<EventInfo> node : list) {
                if (null != listener) {
                    listener.onTaskRemoved(node.task);
                }
            }
        } else if (next) {
            // Runs only when clear is false. loadNextTask may find nothing, which leaves the
            // manager idle.
            loadNextTask(1);
        }
    }

    /**
     * code only goes to the log. Loading does nothing when next returns null or when a task is
     * already active.
     */
    public void loadNextTask(int code) {
        Log.d(tag, "findTaskAndLoad: " + code);
        QueueNode<EventInfo> node = taskQueue.next();
        if (node != null) {
            loadTask(node.task);
        }
    }

    /**
     * Codes: 5 means not queued, 4 paused, 2 downloading now and 3 queued and waiting. A paused
     * node reports 4 even if it is the current task.
     */
    public int getTaskState(EventInfo message) {
        int status;
        QueueNode<EventInfo> node = taskQueue.find(message);
        if (node == null) {
            status = 5;
        } else if (node.paused) {
            status = 4;
        } else if (message == currentTask) {
            status = 2;
        } else {
            status = 3;
        }
        return status;
    }

    public float getTaskProgress(EventInfo message) {
        float progress;
        // Any failure, such as a missing video file, reads as 0.
        try {
            progress = message.getVideoFile().getProgress();
        } catch (Exception e) {
            progress = 0;
        }
        return progress;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks run on whichever thread caused the change. onTaskRemoved receives null when
     * stopCurrent runs with no current task.
     */
    public interface DownloadListener {
        void onFileReady(EventInfo message, String path);

        void onTaskLoaded(EventInfo message);

        void onTaskRemoved(EventInfo message);

        void onTaskFailed(EventInfo message);
    }
}
