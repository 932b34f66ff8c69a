package download;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.media.FileUtils;
import com.dralebex.dralebex.view.LoginActivity;

/**
 * One audio file on the device's SD card and its download state.
 * Status: 0 not downloaded, 1 downloading, 2 downloaded, 3 stopped or failed, 4 playing, 5 paused.
 */
public class DownloadProgress {
    /** Command (inside command 1000) that deletes files on the card; the device answers 233. */
    private static final int CMD_DELETE_FILE = 232;

    private final String id;
    private final long time;
    private final long size;
    private final long ownerId;
    private float progress;
    private int status;

    public DownloadProgress(String id, long time, long size, long ownerId) {
        this.id = id;
        this.time = time;
        this.size = size;
        this.ownerId = ownerId;
        this.status = new File(getFilePath()).length() == size && size > 0 ? 2 : 0;
        this.progress = status == 2 ? 1f : 0f;
    }

    /**
     * Parses a file list reply (229): a JSON array of {"id": file name, "time": seconds, "size": bytes,
     * "owner": user id}. A reply that does not parse gives an empty list.
     */
    public static List<DownloadProgress> parseList(byte[] data, String uid) {
        List<DownloadProgress> list = new ArrayList<>();
        if (data == null || data.length == 0) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8).trim());
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                list.add(new DownloadProgress(item.getString("id"), item.optLong("time"),
                        item.optLong("size"), item.optLong("owner")));
            }
        } catch (JSONException e) {
            list.clear();
        }
        return list;
    }

    /** Wrapped delete request for command 1000: LE32 cmd, LE32 length, file name. */
    public byte[] getDeleteRequest() {
        byte[] name = id.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(8 + name.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(CMD_DELETE_FILE).putInt(name.length).put(name).array();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return id;
    }

    public String getName() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(time * 1000));
    }

    /** Where the downloaded file is kept. */
    public String getFilePath() {
        return FileUtils.getWavDirPath() + new File(id).getName();
    }

    public String getPlayPath() {
        return getFilePath();
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isOwner() {
        return ownerId == LoginActivity.getLoginId();
    }

    /** Downloaded, so it can be played or shared. */
    public boolean isActive() {
        return status == 2 || status == 4 || status == 5;
    }

    public boolean isDeletable() {
        return status != 1;
    }
}
