/*
 * Parses a recording file name into a start timestamp, a 20-character device UID and an extension.
 * Names ending in .wav must carry a compact 14-digit stamp after the UID, and other names must
 * carry a dashed yyyy-MM-dd_HH_mm_ss stamp. A name that fits neither pattern leaves timestamp at 0
 * and UID and extension null, while path and name are set in every case.
 */
package app.model;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecordingFile {

    private String path;
    private String name;
    private String extension;
    private long timestamp;
    private String deviceUid;

    public RecordingFile(File file) {
        this.path = file.getPath();
        this.name = file.getName();

        // The suffix check decides which pattern applies, so a .wav name in the dashed form is not
        // parsed.
        if (name.endsWith(".wav")) {
            String regex = "^[A-Za-z0-9]{20}_[0-9]{4}[0-9]{2}[0-9]{2}[0-9]{2}[0-9]{2}[0-9]{2}.[A-Za-z0-9]{3,5}$";
            if (name.matches(regex)) {
                // Each extractor rescans the name on its own, and the pattern match above is what
                // guarantees that each finds its part.
                timestamp = parseCompactTimestamp(name);
                deviceUid = extractDeviceUid(name);
                extension = extractExtension(name);

            }
        } else {
            String regex2 = "^[A-Za-z0-9]{20}_[0-9]{4}-[0-9]{2}-[0-9]{2}_[0-9]{2}_[0-9]{2}_[0-9]{2}.[A-Za-z0-9]{3,5}$";
            if (name.matches(regex2)) {
                timestamp = parseDashedTimestamp(name);
                deviceUid = extractDeviceUid(name);
                extension = extractExtension(name);
                if (name.endsWith(".wav")) {
                    System.out.println(name + "   " + timestamp + "   " + deviceUid + "   " + extension);
                }

            }
        }
    }

    private static String extractExtension(String name) {
        // Uses the last dot so that only the final suffix counts: "clip.mp4" gives "mp4", and a
        // name with no dot gives "".
        int dotPosition = name.lastIndexOf(".");
        if (dotPosition == -1) {
            return "";
        }
        String extension = name.substring(dotPosition).replace(".", "");
        return extension;
    }

    /**
     * Returns seconds since the epoch, reading the stamp in the JVM's default time zone. It
     * returns 0 when no stamp is found or parsing fails. The first match is the stamp because a
     * UID contains no dashes.
     */
    public static long parseDashedTimestamp(String fileName) {
        long fileDate = 0;

        Matcher m_dateTime = Pattern.compile("[0-9]{4}-[0-9]{2}-" +
                "[0-9]{2}_" +
                "[0-9]{2}_" +
                "[0-9]{2}_" +
                "[0-9]{2}").matcher(fileName);
        if (m_dateTime.find()) {
            SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
            try {
                Date date = fileDateFormat.parse(m_dateTime.group());
                fileDate = date.getTime() / 1000L;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return fileDate;
    }

    /**
     * Follows the same result rules as parseDashedTimestamp. A 14-digit run can also occur inside
     * an all-digit UID, so the loop keeps the last run. In a matching name that is the run after
     * the underscore, because an extension of 3 to 5 characters is too short to match.
     */
    public static long parseCompactTimestamp(String fileName) {
        long fileDate = 0;
        Matcher m_dateTime = Pattern.compile("[0-9]{4}" +
                "[0-9]{2}" +
                "[0-9]{2}" +
                "[0-9]{2}" +
                "[0-9]{2}" +
                "[0-9]{2}").matcher(fileName);

        String lastMatch = null;
        while (m_dateTime.find()) {
            lastMatch = m_dateTime.group();
        }
        if (lastMatch != null) {
            SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                Date date = fileDateFormat.parse(lastMatch);
                fileDate = date.getTime() / 1000L;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return fileDate;
    }

    /**
     * In a matching name the UID comes first, so the first 20-character run is the UID. Returns ""
     * when no such run exists.
     */
    private static String extractDeviceUid(String fileName) {
        Matcher matcher = Pattern.compile("[0-9a-zA-Z]{20}").matcher(fileName);
        if (matcher.find()) {
            return matcher.group();
        }
        return "";
    }

    public String getPath() {
        return path;
    }

    public String getExtension() {
        return extension;
    }

    public String getFileName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getDeviceUid() {
        return deviceUid;
    }
}
