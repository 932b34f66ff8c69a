/*
 * Turns a sequence of JPEG frames plus an AAC file into an MP4 through JpegToMp4Encoder on a
 * background thread, and stores each job as a Base64-encoded work.json that loadWorkList can read
 * back. For a live job, the first constructor picks a new output directory, appendFrame saves
 * frames and notes the first frame's time, and startRecording fixes the end time and paths before
 * running. For saved jobs, the second constructor takes the loaded list and startNextWork runs the
 * first job; the encoder's finish callback starts the next until the list is empty.
 */
package app.media;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import app.model.MediaFile;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Mp4Manager implements Runnable {

    public interface CompleteCallback {
        void onComplete();
    }

    private String outputDir;
    private String workDir;
    /**
     * Path of the most recently saved frame, empty until one is saved; getResult returns it.
     */
    private String encodedData = "";
    /**
     * Queue of saved jobs, consumed from the front; null for a live job.
     */
    private List<Map<String, Object>> workList;
    private long startTime;
    private long endTime;
    private Context context;
    private String mp4Path;
    private String mp4RealPath;
    private String aacPath;
    /**
     * Seconds between startTime and endTime, both of which are in epoch seconds.
     */
    private int durationSec;
    private int orientation = 0;
    private CompleteCallback callback;

    /**
     * Creates aac/ under the JPEG cache directory on first use; the returned path ends with "/".
     */
    public static String getAacDir(Context context) {
        String aacDir = FileUtils.getJpegCacheDirPath() + File.separator + "aac/";
        File aacDirFile = new File(aacDir);
        if (!aacDirFile.exists()) {
            aacDirFile.mkdirs();
        }
        return aacDir;
    }

    public static String newWorkDir() {
        // Each call gives a directory named by the current millisecond and ending in a separator.
        // It is not created here; getJpegDir and newMp4Path create subfolders under it later.
        return FileUtils.getJpegCacheDirPath() + File.separator + System.currentTimeMillis() + File.separator;
    }

    /**
     * Returns null when the cache directory does not exist and an empty list when it is not a
     * directory. Each subdirectory's work.json goes through AppUtils.decodeBase64, the reverse of
     * saveWork's encoding. A JSONException, such as a missing required key, skips that directory.
     */
    public static List<Map<String, Object>> loadWorkList(Context context) {
        String cacheDir = FileUtils.getJpegCacheDirPath();
        File cacheFile = new File(cacheDir);
        List<Map<String, Object>> workList = null;
        if (cacheFile.exists()) {
            workList = new ArrayList<>();
            if (cacheFile.isDirectory()) {
                File[] workDirs = cacheFile.listFiles();
                for (File workDir : workDirs) {
                    if (workDir.isDirectory()) {
                        String json = AppUtils.decodeBase64(AppUtils.readFile(workDir.getAbsolutePath() + "/work.json"));
                        if (!TextUtils.isEmpty(json)) {
                            try {
                                JSONObject obj = new JSONObject(json);
                                long startTime = obj.getLong("startTime");
                                long endTime = obj.getLong("endTime");
                                String dir = obj.getString("dir");
                                String aacPath = obj.getString("aacPath");
                                String mp4realPath = obj.getString("mp4realPath");
                                // the stored orientation is used when present, otherwise 0
                                int orientation = 0;
                                try {
                                    orientation = obj.getInt("orientation");
                                } catch (Exception e) {
                                }
                                // Keys and value types mirror saveWork: times are boxed as Long
                                // and orientation as Integer, and the casts in startNextWork rely
                                // on this.
                                Map<String, Object> map = new HashMap<>();
                                map.put("startTime", startTime);
                                map.put("endTime", endTime);
                                map.put("dir", dir);
                                map.put("aacPath", aacPath);
                                map.put("orientation", orientation);
                                map.put("mp4realPath", mp4realPath);
                                workList.add(map);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return workList;
    }

    public static String getJpegDir(String workDir) {
        // workDir must end with a separator, since "jpeg" is appended directly; paths from
        // newWorkDir do.
        String jpegDir = workDir + "jpeg";
        File jpegFile = new File(jpegDir);
        if (!jpegFile.exists()) {
            jpegFile.mkdirs();
        }
        return jpegDir;
    }

    public static String newMp4Path(String workDir) {
        // The name is the current epoch second, so two paths made in the same second for one work
        // directory are equal.
        String fileName = String.valueOf(System.currentTimeMillis() / 1000);
        String mp4Dir = workDir + "mp4";
        File mp4DirFile = new File(mp4Dir);
        if (!mp4DirFile.exists()) {
            mp4DirFile.mkdirs();
        }
        return mp4Dir + File.separator + fileName + ".mp4";
    }

    public static String getMp4OutputPath(String workDir) {
        String dir = MediaFile.getStorageDir();
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        // The final MP4 goes to MediaFile.getStorageDir(), named by MediaFile.buildTimestampedName
        // from workDir.
        String fileName = MediaFile.buildTimestampedName(workDir, ".mp4");
        return dir + fileName;
    }

    public static LinkedList<String> listSortedFiles(String dir) {
        File dirFile = new File(dir);
        File[] files = dirFile.listFiles();
        // Returns null when dir is missing or cannot be listed.
        if (files == null) return null;
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // Orders files oldest first. The long difference is reduced to its sign rather
                // than cast to int, which could overflow; a difference of 5000 ms returns 1.
                // Arrays.sort on objects is stable, so files with equal times keep their listing
                // order.
                long diff = f1.lastModified() - f2.lastModified();
                if (diff > 0) {
                    return 1;
                }
                return diff == 0 ? 0 : -1;
            }

            @Override
            public boolean equals(Object obj) {
                return true;
            }
        });
        LinkedList<String> result = new LinkedList<>();
        for (File file : files) {
            result.add(file.getAbsolutePath());
        }
        return result;
    }

    private static void saveWork(long startTime, long endTime, String dir, String aacPath, String mp4RealPath, int orientation) {
        Map<String, Object> map = new HashMap<>();
        map.put("startTime", startTime);
        map.put("orientation", orientation);
        map.put("endTime", endTime);
        map.put("dir", dir);
        map.put("aacPath", aacPath);
        map.put("mp4realPath", mp4RealPath);
        Gson gson = new Gson();
        String json = gson.toJson(map);
        // dir must end with a separator to place work.json inside it. A failed write is only
        // printed, and run continues regardless.
        json = new String(Base64.encode(json.getBytes(), Base64.DEFAULT));
        try {
            Writer writer = new FileWriter(dir + "work.json");
            try {
                writer.write(json);
                writer.flush();
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Mp4Manager(Context context, String workDir, int orientation, CompleteCallback completeCallback) {
        // Live job: output goes to a fresh directory from newWorkDir, while workDir only names the
        // final MP4 in startRecording. workList stays null, so a finished encode starts nothing
        // further.
        this.context = context;
        this.workDir = workDir;
        encodedData = "";
        this.orientation = orientation;
        callback = completeCallback;
        outputDir = newWorkDir();
    }

    public Mp4Manager(List<Map<String, Object>> workList, Context context) {
        // Saved-job mode: the output directory, times and paths are filled in per job by
        // startWork.
        this.workList = workList;
        this.context = context;
    }

    public void startNextWork() {
        if (workList != null && workList.size() > 0) {
            // The first job is started before it is removed, so the list shrinks only after its
            // thread has been launched. An absent orientation key means 0.
            Map<String, Object> workMap = workList.get(0);
            int orientation = 0;
            if (workMap.containsKey("orientation")) {
                orientation = (int) workMap.get("orientation");
            }
            long startTime = (Long) workMap.get("startTime");
            long endTime = (Long) workMap.get("endTime");
            String dir = (String) workMap.get("dir");
            String aacPath = (String) workMap.get("aacPath");
            String mp4Path = (String) workMap.get("mp4realPath");
            startWork(aacPath, startTime, endTime, dir, mp4Path, orientation);
            workList.remove(0);
        }
    }

    public String getResult() {
        return encodedData;
    }

    public void appendFrame(byte[] frameData) {
        String filePath = AppUtils.saveFrame(frameData, getJpegDir(outputDir), "");
        if (!TextUtils.isEmpty(filePath)) {
            // The first saved frame sets startTime in epoch seconds; later frames only replace
            // encodedData, and a save that returns an empty path is ignored.
            if (TextUtils.isEmpty(encodedData)) {
                startTime = System.currentTimeMillis() / 1000;
            }
            encodedData = filePath;
        }
    }

    public void startRecording(String aacPath) {
        this.aacPath = aacPath;
        endTime = System.currentTimeMillis() / 1000;
        // durationSec is whole seconds since the first frame; a first frame at 100 s and a stop at
        // 112 s give 12. The temporary MP4 goes under outputDir/mp4, the final one under the
        // storage directory.
        durationSec = (int) (endTime - startTime);
        mp4Path = newMp4Path(outputDir);
        mp4RealPath = getMp4OutputPath(workDir);
        new Thread(this).start();
    }

    public void startWork(String aacPath, long startTime, long endTime, String dir, String mp4realPath, int orientation) {
        this.aacPath = aacPath;
        this.startTime = startTime;
        this.endTime = endTime;
        this.orientation = orientation;
        this.outputDir = dir;
        // Unlike startRecording, all timing comes from the saved job, and outputDir points back at
        // the job's own directory so its jpeg folder is reused.
        durationSec = (int) (endTime - startTime);
        mp4Path = newMp4Path(outputDir);
        mp4RealPath = mp4realPath;
        new Thread(this).start();
    }

    @Override
    public void run() {
        // work.json is written before encoding, so a job that stops part way can be found again by
        // loadWorkList. A directory without frames returns here and leaves that file in place.
        saveWork(startTime, endTime, outputDir, aacPath, this.mp4RealPath, this.orientation);
        String dirPath = getJpegDir(outputDir);
        LinkedList<String> paths = listSortedFiles(dirPath);
        if (paths == null || paths.size() == 0) return;
        // Frames per second are frames over duration, with a floor of one second, rounded half up:
        // 36 frames in 12 s give 3, 25 frames in 10 s give 2.5 which rounds to 3, and 30 frames in
        // 0 s give 30.
        double fps = paths.size() * 1.0 / Math.max(durationSec, 1);
        int fpsInt = (int) (fps + 0.5);
        Logger.logInfo("Mp4Manager", "帧数为 --- " + fpsInt);
        JpegToMp4Encoder encoder = new JpegToMp4Encoder(paths.get(0), fpsInt, mp4Path, mp4RealPath, orientation);
        encoder.addImagePaths(paths);
        encoder.setAudioPath(aacPath);
        encoder.setTempPath(outputDir);
        encoder.markInputFinished();
        encoder.setDeleteSources(true);
        encoder.setListener(frameListener);
        // The callback fires just before startEncode, so it marks the start of encoding, not its
        // end.
        if (this.callback != null) {
            this.callback.onComplete();
        }
        encoder.startEncode();
    }

    // starts the next queued work once an encode has finished
    private JpegToMp4Encoder.EncodeListener frameListener = new JpegToMp4Encoder.EncodeListener() {
        @Override
        public void onFinished(String filePath) {
            // For a live job workList is null, so nothing is chained.
            if (workList != null && workList.size() > 0) {
                startNextWork();
            }
        }
    };
}
