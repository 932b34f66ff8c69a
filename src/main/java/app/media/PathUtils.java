package app.media;

public class PathUtils {

    /**
     * Returns the name minus the path and extension.
     * <p>
     * This method will handle a file in either Unix or Windows format.
     * The text after the last forward or backslash and before the last dot is returned.
     * <pre>
     * a/b/c.txt --> c
     * a.txt     --> a
     * a/b/c     --> c
     * a/b/c/    --> ""
     * </pre>
     * The output will be the same irrespective of the machine that the code is running on.
     *
     * @param filename the filename to query, null returns null
     * @return the name of the file without the path, or an empty string if none exists
     */
    public static String getBaseName(String filename) {
        // Path first, then extension: "a/b.c/d" gives "d", while "a/b.c/d.txt" gives "d".
        return removeExtension(getFileName(filename));
    }

    /**
     * get file name from path, including its extension
     * <p>
     * The text after the last forward or backslash is returned.
     * <pre>
     *      PathUtils.getFileName(null)                 =   null
     *      PathUtils.getFileName("file.ext")           =   "file.ext"
     *      PathUtils.getFileName("/path/file.ext")     =   "file.ext"
     *      PathUtils.getFileName("/path/")             =   ""
     * </pre>
     *
     * @param filePath the path to query, null returns null
     * @return file name from path
     */
    public static String getFileName(String filePath) {
        if (filePath == null) {
            return null;
        }
        // With no separator the index is -1, so the whole string is returned; a trailing separator
        // gives "".
        return filePath.substring(getLastSeparatorIndex(filePath) + 1);
    }

    /**
     * The extension separator character.
     */
    private static final char EXTENSION_SEPARATOR = '.';

    /**
     * Returns the index of the last extension separator character, which is a dot.
     * <p>
     * This method also checks that there is no directory separator after the last dot.
     * To do this it uses {@link #getLastSeparatorIndex(String)} which will
     * handle a file in either Unix or Windows format.
     * <p>
     * The output will be the same irrespective of the machine that the code is running on.
     * <p>
     * Note that this method does <b>not</b> validate its arguments.
     *
     * @param filename the filename to find the last path separator in, null returns -1
     * @return the index of the last separator character, or -1 if there
     * is no such character
     */
    public static int getExtensionIndex(String filename) {
        if (filename == null) {
            return -1;
        }
        int extensionPos = filename.lastIndexOf(EXTENSION_SEPARATOR);
        int lastSeparator = getLastSeparatorIndex(filename);
        // A dot before the last separator belongs to a directory: "a.b\c" has its dot at 1 and
        // separator at 3, so -1.
        return lastSeparator > extensionPos ? -1 : extensionPos;
    }

    /**
     * The Unix separator character.
     */
    private static final char UNIX_SEPARATOR = '/';

    /**
     * The Windows separator character.
     */
    private static final char WINDOWS_SEPARATOR = '\\';

    /**
     * Returns the index of the last directory separator character.
     * <p>
     * This method will handle a file in either Unix or Windows format.
     * The position of the last forward or backslash is returned.
     * <p>
     * The output will be the same irrespective of the machine that the code is running on.
     *
     * @param filename the filename to find the last path separator in, null returns -1
     * @return the index of the last separator character, or -1 if there
     * is no such character
     */
    public static int getLastSeparatorIndex(String filename) {
        if (filename == null) {
            return -1;
        }
        int lastUnixPos = filename.lastIndexOf(UNIX_SEPARATOR);
        int lastWindowsPos = filename.lastIndexOf(WINDOWS_SEPARATOR);
        // Both separators count on any platform; "a/b\c" gives 3, and "abc" gives -1.
        return Math.max(lastUnixPos, lastWindowsPos);
    }

    /**
     * Removes the extension from a filename.
     * <p>
     * This method returns the textual part of the filename before the last dot.
     * There must be no directory separator after the dot.
     * <pre>
     * foo.txt    --> foo
     * a\b\c.jpg  --> a\b\c
     * a\b\c      --> a\b\c
     * a.b\c      --> a.b\c
     * </pre>
     * <p>
     * The output will be the same irrespective of the machine that the code is running on.
     *
     * @param filename the filename to query, null returns null
     * @return the filename minus the extension
     */
    public static String removeExtension(String filename) {
        if (filename == null) {
            return null;
        }
        int index = getExtensionIndex(filename);
        if (index == -1) {
            return filename;
        } else {
            // A leading dot counts as an extension: ".bashrc" becomes "".
            return filename.substring(0, index);
        }
    }
}
