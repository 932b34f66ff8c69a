/*
 * Static info, debug and error logging calls that each take a tag and a message.
 */
package app.media;

public class Logger {

    public static void logInfo(String tag, String message) {
    }

    public static void logDebug(String tag, String message) {
    }

    public static void logError(String tag, String message) {
    }
}
