/*
 * Static helpers for files on disk, SHA-256 hashing and display density conversions. The file
 * helpers close their streams with try-with-resources and report failure as false or null, logging
 * most of it, rather than throwing. deleteDirectory and getFolderSize walk a folder tree
 * recursively. Every conversion between dp and pixels rests on the display density from
 * getDisplayDpiScale.
 */
package fi.selbenix.common;

import android.content.Context;
import android.util.DisplayMetrics;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File, hashing and display helpers shared by the SDK and the app.
 */
public final class Helpers {
    /**
     * With only static members, the private constructor stops instances from being made.
     */
    private Helpers() {
    }

    /** Deletes [directory] with everything in it; true when nothing is left at its path. */
    public static boolean deleteDirectory(File directory) {
        // listFiles gives null for a plain file or an unreadable folder, so those go straight to
        // deleting the path itself.
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // The recursive result is not checked; a child left behind makes the final
                    // delete of this folder fail instead.
                    deleteDirectory(child);
                } else if (!child.delete()) {
                    Log.warn("Could not delete " + child);
                }
            }
        }
        // Also true when the path was already gone, so deleting a missing folder counts as
        // success.
        return directory.delete() || !directory.exists();
    }

    /** Copies [source] to [destination], creating its parent folders; false on any failure. */
    public static boolean copyFile(File source, File destination) {
        File parent = destination.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        // Opening the output stream creates or truncates destination; both streams are closed even
        // when copying fails.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            Log.warn("Copying " + source + " to " + destination + " failed", e);
            return false;
        }
    }

    public static JSONObject loadJsonObject(File file) {
        String text = loadStringFromDisk(file);
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            Log.warn("Invalid JSON in " + file, e);
            return null;
        }
    }

    /** The file's content as UTF-8, or null when it can't be read. */
    public static String loadStringFromDisk(File file) {
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized from the file's length at the moment of reading.
            byte[] bytes = new byte[(int) file.length()];
            int offset = 0;
            int read;
            // One read may return fewer bytes than asked, so this loops until the buffer is full
            // or the stream ends, and only the offset bytes actually read are decoded.
            while (offset < bytes.length && (read = in.read(bytes, offset, bytes.length - offset)) != -1) {
                offset += read;
            }
            return new String(bytes, 0, offset, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Unlike the other file helpers, this logs nothing.
            return null;
        }
    }

    /** Writes [bytes] to [file] (replacing it), creating its parent folders. */
    public static boolean saveBytesToDisk(File file, byte[] bytes) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            return true;
        } catch (IOException e) {
            Log.warn("Writing " + file + " failed", e);
            return false;
        }
    }

    /** Total size in bytes of the files under [directory] (or of the file itself). */
    public static long getFolderSize(File directory) {
        File[] children = directory.listFiles();
        if (children == null) {
            // A plain file counts its own length; an unreadable folder counts as 0.
            return directory.isFile() ? directory.length() : 0;
        }
        long size = 0;
        for (File child : children) {
            size += getFolderSize(child);
        }
        return size;
    }

    /** Lower-case hex SHA-256 of the UTF-8 bytes of [text]. */
    public static String sha256Hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff turns the signed byte into 0..255, so a byte of -1 prints as
                // "ff" and every byte gives exactly two digits, 64 characters in all.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    public static float convertDpToPixels(Context context, float dp) {
        // Pixels are dp times the density; at density 2.0, 16 dp become 32 pixels.
        return dp * getDisplayDpiScale(context);
    }

    public static float convertDpToPixels(Context context, int dp) {
        return convertDpToPixels(context, (float) dp);
    }

    public static float convertPixelsToDp(Context context, int pixels) {
        return pixels / getDisplayDpiScale(context);
    }

    public static int clamp(int value, int min, int max) {
        // For example clamp(15, 0, 10) gives 10 and clamp(-3, 0, 10) gives 0; when min is above
        // max, min is returned.
        return Math.max(min, Math.min(max, value));
    }

    /** Display size in pixels. */
    public static IntSize getDisplayResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new IntSize(metrics.widthPixels, metrics.heightPixels);
    }

    public static float getDisplayDpiScale(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getDisplayDpiScaleCeiled(Context context) {
        // A density of 2.625 rounds up to 3.
        return (int) Math.ceil(getDisplayDpiScale(context));
    }

    /** A square whose side is the longer display side, in dp. */
    public static IntSize getSquaredMaxDisplayResolutionDP(Context context) {
        IntSize resolution = getDisplayResolution(context);
        // For example 1080 by 2400 pixels at density 2.625: 2400 / 2.625 = 914.29 dp, rounded up
        // to a 915 by 915 square.
        int side = (int) Math.ceil(convertPixelsToDp(context, Math.max(resolution.getWidth(), resolution.getHeight())));
        return new IntSize(side, side);
    }
}
