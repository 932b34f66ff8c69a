/*
 * Records a live stream to raw files and turns them into an MP4. openH264AndAac, or openAac for
 * audio alone, opens append-mode files, and writeH264 and writeAac add data to them; video is
 * dropped until the first chunk that holds an IDR frame. finishRecording closes the streams,
 * clears the state and, on a new thread, muxes the files with mp4parser, rotates the result if
 * asked, and broadcasts its path. The paths and streams are fields shared by these calls, so
 * opening must come before writing and finishing.
 */
package app.media;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.dralebex.dralebex.App;
import com.googlecode.mp4parser.BasicContainer;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;
import com.googlecode.mp4parser.util.Matrix;
import com.googlecode.mp4parser.util.Path;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Mp4Coder {

    private String logTag = "Mp4Coder>>";//log标识

    private long startTimeMs;
    private int frameRate;
    private byte[] pendingBytes = null;
    /**
     * Stays false until a chunk with an IDR frame arrives and is cleared by finishRecording, so
     * each recording's video starts at a keyframe.
     */
    private boolean h264Started = false;

    public Mp4Coder(long startTimeMs, int frameRate) {
        this.startTimeMs = startTimeMs;
        this.frameRate = frameRate;
    }

    /**
     * Masks each byte with 0xff so negative bytes map to 0..255, then writes two lowercase hex
     * digits with a leading 0 where needed; bytes -1 and 5 become "ff" and "05". Null or empty
     * input yields null.
     */
    private String toHex(byte[] bs) {
        StringBuilder sb = new StringBuilder();
        if (bs != null && bs.length > 0) {
            for (byte b : bs) {
                String hv = Integer.toHexString(b & 0xff);
                if (hv.length() < 2) {
                    sb.append(0);
                }
                sb.append(hv);
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Searches the hex text for the four-byte start code 00 00 00 01 plus the byte after it, keeps
     * that byte's low four bits, and returns true at the first value of 5, the H.264 IDR slice
     * type. A header byte of 0x65 gives 5 and counts; 0x41 gives 1 and does not. Input of five
     * bytes or fewer is never scanned.
     */
    private boolean containsIdrFrame(byte[] bs) {
        if (bs != null && bs.length > 5) {
            String s = toHex(bs);
            String pattern = "00000001[0-9a-f]{2}";
            Pattern r = Pattern.compile(pattern);
            Matcher m = r.matcher(s);
            while (m.find()) {
                String find = m.group();
                int t = Integer.parseInt(find.substring(find.length() - 2), 16);
                t &= 0x0f;
                if (t == 5) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Does nothing if the H.264 file is missing. The AAC track is added only if its file exists.
     * Both side files are deleted after the MP4 (the H.264 path without ".h264") is written, and a
     * nonzero rotate then rewrites
     * the file through a "_cache" copy.
     */
    private void muxToMp4(String h264Path, String aacPath, int rotate) throws IOException {
        System.out.println(logTag + "record >>" + h264Path);
        File h264File = new File(h264Path), aacFile = new File(aacPath);
        // The H.264 path must end in ".h264"; "/rec/a.h264" becomes "/rec/a", the same string that
        // finishRecording later broadcasts as baseName.
        String mp4Path = h264Path.substring(0, h264Path.length() - ".h264".length());
        if (h264File.exists()) {
            FileDataSourceImpl h264Source = new FileDataSourceImpl(h264File);

            FileDataSourceImpl aacSource = aacFile.exists() ? new FileDataSourceImpl(aacPath) : null;

            H264TrackImpl h264Track = new H264TrackImpl(h264Source, "eng", this.startTimeMs, frameRate);

            Movie movieBuilder = new Movie();
            movieBuilder.addTrack(h264Track);

            if (aacSource != null) movieBuilder.addTrack(new AACTrackImpl(aacSource));

            DefaultMp4Builder mp4Builder = new DefaultMp4Builder();
            Container mp4File = mp4Builder.build(movieBuilder);

            FileChannel fileChannel = new FileOutputStream(new File(mp4Path)).getChannel();
            mp4File.writeContainer(fileChannel);
            fileChannel.close();
            h264Source.close();
            if (aacSource != null) aacSource.close();

            // The raw files are deleted only after the MP4 has been written. An exception from
            // building or writing leaves the method early and keeps them.
            h264File.delete();
            aacFile.delete();

            if (rotate != 0) {
                rotateVideo(new File(mp4Path), new File(mp4Path + "_cache"), rotate);
            }
        }
    }

    private void broadcastFile(String path) {
        Intent intent = new Intent("com.renvovio.cu80.Mp4Coder.ACTION_ON_VIDEO_ENCODE_COMPLETE");
        intent.putExtra("EXTRA_PATH", path);
        App.getInstance().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
        App.getInstance().sendBroadcast(intent);
    }

    /**
     * Set by the open methods and read by finishRecording and stopAacCache; a non-null h264Out or
     * aacOut marks that stream as open.
     */
    private String h264Path;
    private String aacPath;
    private String baseName;
    private FileOutputStream h264Out, aacOut;

    /**
     * 旋转视频
     */
    public static void rotateVideo(File srcFile, File desFile, int rotate) throws IOException {
        // Loads srcFile as an ISO container, sets the matrix of the track header found at
        // /moov/trak/tkhd, and writes the whole container to desFile. It then moves desFile onto
        // srcFile's path, so callers keep the original name. The file must contain a track header;
        // otherwise setMatrix is called on null.
        String inputFile = srcFile.getAbsolutePath();
        String outputFile = desFile.getAbsolutePath();
        BasicContainer h264Vidio = new IsoFile(inputFile);
        FileChannel fileChanel = new FileOutputStream(outputFile).getChannel();
        // 修改视频的旋转角度
        A_2ForTkhd:
        {
        }
        TrackHeaderBox mainTkhd = (TrackHeaderBox) Path.getPath(h264Vidio, "/moov/trak/tkhd");
        // 根据角度 90、180、270 设置对应的旋转矩阵，其他角度使用默认矩阵
        switch (rotate) {
            case 90:
                mainTkhd.setMatrix(Matrix.ROTATE_90);
                break;
            case 180:
                mainTkhd.setMatrix(Matrix.ROTATE_180);
                break;
            case 270:
                mainTkhd.setMatrix(Matrix.ROTATE_270);
                break;
            default:
                mainTkhd.setMatrix(Matrix.ROTATE_0);
                break;
        }
        h264Vidio.writeContainer(fileChanel);
        fileChanel.close();
        ((IsoFile) h264Vidio).close();
        String temp = srcFile.getAbsolutePath();
        // The source is closed and deleted before the rename so the rotated copy can take its
        // path.
        srcFile.delete();
        desFile.renameTo(new File(temp));
    }

    public boolean writeH264(byte[] h264Bytes) {
        // Returns true whenever the input has at least five bytes and a stream is open, even if
        // the chunk is dropped before a keyframe or the write fails. A five-byte chunk is written
        // only after recording has started, because containsIdrFrame needs more than five bytes.
        if (h264Bytes != null && h264Bytes.length >= 5 && h264Out != null) {

            if (containsIdrFrame(h264Bytes)) {
                if (!h264Started) {
                    Log.d(logTag, "cacheH264: ");
                    h264Started = true;
                }
            }
            try {
                if (h264Started && h264Out != null) {
                    h264Out.write(h264Bytes);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    public boolean writeAac(byte[] pcmBytes, int len) {
        if (pcmBytes != null && len > 0 && aacOut != null) {
            // Encodes a copy of the first len bytes through App.aacEncoder.EncAAC. A len above the
            // array length pads the copy with zero bytes, as Arrays.copyOf does. A null encoder
            // result writes nothing but still returns true.
            byte[] aac = App.aacEncoder.EncAAC(Arrays.copyOf(pcmBytes, len));
            try {
                if (aacOut != null && aac != null) {
                    aacOut.write(aac);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }

    public boolean openH264AndAac(String dir, String name) {

        // A second call while a recording is open returns false and keeps the current paths. dir
        // must end with a separator, since name is appended to it directly. Existing files with
        // the same names are appended to, not replaced.
        if (h264Out == null) {
            baseName = dir + name;
            File dirFile = new File(dir);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            this.h264Path = dir + name + ".h264";
            this.aacPath = dir + name + ".aac";
            File h264File = new File(this.h264Path), aacFile = new File(this.aacPath);
            try {
                h264Out = new FileOutputStream(h264File, true);
                aacOut = new FileOutputStream(aacFile, true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }

    public boolean openAac(String dir, String name) {
        // Opens only the audio file. finishRecording needs h264Out, so an audio-only recording is
        // ended with stopAacCache instead.
        if (aacOut == null) {
            baseName = dir + name;
            File dirFile = new File(dir);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            this.aacPath = dir + name + ".aac";
            File aacFile = new File(this.aacPath);
            try {
                aacOut = new FileOutputStream(aacFile, true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }


    public boolean finishRecording(final int rotate) {
        if (h264Out != null) {
            try {
                h264Out.flush();
                h264Out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (aacOut != null) {
                try {
                    aacOut.flush();
                    aacOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            h264Out = null;
            aacOut = null;
            pendingBytes = null;
            h264Started = false;
            // The paths are copied into locals before the thread starts, because a later open call
            // may overwrite the fields while muxing is still running. Returning true means the
            // work was started; mux or broadcast failures are only printed.
            final String h264PathNow = h264Path, aacPathNow = aacPath, baseNameNow = baseName;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        muxToMp4(h264PathNow, aacPathNow, rotate);
                        broadcastFile(baseNameNow);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            return false;
        }
        return true;
    }

    public String stopAacCache() {

        try {
            // aacOut must be open, because a null stream here throws NullPointerException, which
            // the IOException handler does not catch. The path is returned even if closing failed.
            aacOut.flush();
            aacOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        aacOut = null;
        Logger.logInfo(logTag, "stopCachePCM: " + this.aacPath);
        return this.aacPath;
    }

}
