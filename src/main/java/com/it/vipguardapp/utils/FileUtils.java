package com.it.vipguardapp.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Provides utility methods for getting file names and extensions from
 * paths and URLs, as well as a few convenience methods concerning standard
 * {@link java.io.File} operations.
 * <p>
 * Both the Unix forward-slash '/' and the Windows back-slash '\' are treated
 * as directory separators.
 */
public final class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();

    /**
     * Represents the image file type extension name
     */
    public static final String IMAGE_EXTENSION = ".jpg";

    /**
     * Symbolic constant for an empty {@code String} value
     */
    private static final String EMPTY_STRING = "";

    /**
     * The separator character of the current system
     */
    private static final char SYSTEM_SEPARATOR = File.separatorChar;

    /**
     * The Unix separator character.
     */
    private static final char UNIX_SEPARATOR = '/';

    /**
     * The Windows separator character.
     */
    private static final char WINDOWS_SEPARATOR = '\\';

    /**
     * The other separator character for the platform.
     */
    private static char OTHER_SEPARATOR;

    /**
     * The extension separator character.
     */
    private static final char EXTENSION_SEPARATOR = '.';

    static {
        // Static initializers run in textual order, so SYSTEM_SEPARATOR is already set here. On a
        // '/' system the other separator is '\\'.
        if (isSystemWindows()) {
            OTHER_SEPARATOR = UNIX_SEPARATOR;
        } else {
            OTHER_SEPARATOR = WINDOWS_SEPARATOR;
        }
    }

    /**
     * Used by the indexOf(char or String) methods as a flag for "not found".
     */
    private static final int NOT_FOUND = -1;

    /**
     * Gets the file name, including its extension, from the path of a full URL.
     * It returns the sequence after the last directory separator in the URL path.
     *
     * @param path the URL to query
     * @return filename with extension ({@code text.html}).
     * @throws MalformedURLException if the given URL is malformed.
     */
    public static String getFileNameWithExtension(@NonNull String path) throws MalformedURLException {
        return FileUtils.getName((new URL(path).getPath()));
    }

    /**
     * Gets the file name from the path of a full URL with its extension
     * and all dots removed.
     *
     * @param path the URL to query
     * @return filename without extension ({@code text}).
     * @throws MalformedURLException if the given URL is malformed.
     */
    public static String getFileNameWithoutExtension(@NonNull String path) throws MalformedURLException {
        // Takes the extension off, then every remaining dot. "b.jpg" gives "b." and then "b";
        // "a.b.jpg" gives "ab".
        String fileName = FileUtils.getName((new URL(path).getPath()));
        String nameWithoutExtension = fileName.substring(0, fileName.length() - FileUtils.getExtension(fileName).length());
        if (nameWithoutExtension.contains(".")) {
            nameWithoutExtension = nameWithoutExtension.replace(".", "");
        }

        return nameWithoutExtension;
    }

    /**
     * <p>
     * Gets the name minus the path. It returns the sequence after the last
     * occurrence of a directory separator. If the path is {@code null},
     * {@code null} is returned.
     * </p>
     * <pre>
     * a/b/c.txt --> c.txt
     * a.txt     --> a.txt
     * a/b/c     --> c
     * a/b/c/    --> ""
     * </pre>
     *
     * @param path the path to query
     * @return The name of the file without the path, or an empty string if none exists.
     * @throws IllegalArgumentException if the path contains a null byte
     */
    private static String getName(String path) {
        if (path == null) {
            return null;
        }

        failIfNullBytePresent(path);
        int index = indexOfLastSeparator(path);
        // With no separator the index is -1, so the whole path is returned. A trailing separator
        // gives "".
        return path.substring(index + 1);
    }

    /**
     * Protects against poison null byte attacks
     */
    private static void failIfNullBytePresent(String path) {
        int len = path.length();
        for (int i = 0; i < len; i++) {
            if (path.charAt(i) == 0) {
                throw new IllegalArgumentException(
                        "Null byte present in file/path name. There are no "
                                + "known legitimate use cases for such data, but several injection attacks may use it");
            }
        }
    }

    /**
     * Returns the index of the last directory separator character.
     * <p>
     * This method will handle a file in either Unix or Windows format.
     * The position of the last forward or backslash is returned.
     *
     * @param path the path to query
     * @return the index of the last separator character, or -1 if there
     * is no such character
     */
    private static int indexOfLastSeparator(String path) {
        if (path == null) {
            return NOT_FOUND;
        }
        int lastUnixPos = path.lastIndexOf(UNIX_SEPARATOR);
        int lastWindowsPos = path.lastIndexOf(WINDOWS_SEPARATOR);
        // The two separators are searched separately so mixed paths work: "a\\b/c" gives 3.
        return Math.max(lastUnixPos, lastWindowsPos);
    }

    /**
     * Gets the extension of a filename.
     * <p>
     * This method returns the textual part of the filename after the last dot.
     * There must be no directory separator after the dot.
     * <pre>
     * .../foo.txt      --> txt
     * a/b/c.jpg        --> jpg
     * a/b.txt/c        --> ""
     * a/b/c            --> ""
     * </pre>
     *
     * @param path the path to query
     * @return the extension of the file or an empty string if none exists or {@code null}
     * if the filename is {@code null}.
     * @throws IllegalArgumentException if {@link #isSystemWindows()} returns true and
     *                                  filename has ADS stream delimiter (":")
     */
    public static String getExtension(String path) throws IllegalArgumentException {
        if (path == null) {
            return null;
        }
        int index = indexOfExtension(path);
        if (index == NOT_FOUND) {
            return EMPTY_STRING;
        } else {
            // The dot itself is excluded: "c.jpg" gives "jpg", and a trailing dot gives "".
            return path.substring(index + 1);
        }
    }

    /**
     * Returns the index of the last extension separator character.
     * <p>
     * The position of the last dot is returned.
     *
     * @param path the path to query
     * @return the index of the last extension separator character, or -1 if
     * there is no such character
     * @throws IllegalArgumentException if {@link #isSystemWindows()} returns true and
     *                                  filename has ADS stream delimiter (":")
     */
    private static int indexOfExtension(String path) throws IllegalArgumentException {
        if (path == null) {
            return NOT_FOUND;
        }
        if (isSystemWindows()) {
            // The colon is looked for only after the last separator, so a drive letter as in
            // "C:\\a\\b.txt" passes.
            final int offset = getAdsCriticalOffset(path);
            // Method is meaningless for NTFS alternate data streams
            int alternativeDataStreamDelimiterIndex = path.indexOf(':', offset);
            if (alternativeDataStreamDelimiterIndex != NOT_FOUND) {
                throw new IllegalArgumentException("NTFS ADS separator (':') in file" + " name is forbidden.");
            }
        }

        final int extensionSeparatorIndex = path.lastIndexOf(EXTENSION_SEPARATOR);
        final int lastSeparatorIndex = indexOfLastSeparator(path);
        // A dot before the last separator belongs to a directory. In "a/b.txt/c" the dot is at 3
        // and the separator at 7, so the result is -1.
        return lastSeparatorIndex > extensionSeparatorIndex ? NOT_FOUND : extensionSeparatorIndex;
    }


    /**
     * @param path The path to check
     * @return 0 if no folder separator was found, or the index right after the
     * last folder separator otherwise
     */
    private static int getAdsCriticalOffset(String path) {
        // Both separator kinds count, and the offset is one past whichever comes last: "x/y\\z"
        // gives 4.
        final int offset1 = path.lastIndexOf(SYSTEM_SEPARATOR);
        final int offset2 = path.lastIndexOf(OTHER_SEPARATOR);
        if (offset1 == NOT_FOUND) {
            return offset2 == NOT_FOUND ? 0 : offset2 + 1;
        }

        return offset2 == NOT_FOUND ? offset1 + 1 : Math.max(offset1, offset2) + 1;
    }

    /**
     * Returns whether the current system is using a windows file system
     *
     * @return True if the system is Microsoft Windows
     */
    private static boolean isSystemWindows() {
        // On Android File.separatorChar is '/', so this is false there and the ADS check never
        // runs.
        return SYSTEM_SEPARATOR == WINDOWS_SEPARATOR;
    }

    @SuppressLint("MissingPermission")
    @RequiresPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    @NonNull
    public static File createTempFile() throws IOException {
        // The millisecond timestamp is 13 digits, well over the three-character prefix
        // File.createTempFile requires. The file goes in the default temp directory.
        return File.createTempFile(String.valueOf(System.currentTimeMillis()), IMAGE_EXTENSION);
    }

    @NonNull
    public static Uri getFileUri(@NonNull Context context, File file) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            return Uri.fromFile(file);
        } else {
            // The authority must match the provider declared in the manifest, and the file must
            // lie under one of its configured paths, or this throws IllegalArgumentException.
            return FileProvider.getUriForFile(context,
                    context.getPackageName().concat(".provider"), file);
        }
    }

    private FileUtils() {
    }
}
