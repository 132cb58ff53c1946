/*
 * Reads, writes and deletes files under the roots set by initDirectories, which must run first
 * because every helper builds its paths from those roots. Files are addressed by a name plus an
 * optional subfolder path relative to the files root, and getFile creates that subfolder on
 * demand. Objects are stored as JSON through MPJsonParser, and readObject removes a file whose
 * JSON fails to parse. Failures show up as null or empty-string results rather than exceptions.
 */
package com.quadarix.core;

import android.content.Context;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;

/**
 * Static helpers for files under the app's files and cache directories, each rooted in a
 * ".quadarix" subfolder.
 */
final class FileStore {

    public static final int DEFAULT_MODE = 0x0;
    private static String filesRoot;
    private static String cacheRoot;

    /**
     * Only the first call sets the roots; later calls, even with another context, keep them. Both
     * roots are set together, so one being non-null means both are.
     */
    static void initDirectories(Context context) {
        if (filesRoot == null) {
            filesRoot = PathJoiner.join(new StringBuilder().append(context.getFilesDir().getAbsolutePath()), File.separator, ".quadarix");
            cacheRoot = context.getCacheDir().getAbsolutePath() + File.separator + ".quadarix";
        }
    }

    /**
     * Removes the folder at localPath under the files root together with everything inside it.
     */
    static void deleteDirectory(String localPath) {
        File file = new File(filesRoot, localPath);
        deleteRecursively(file);
    }

    /**
     * A null path puts fileName directly under the files root. A non-null path creates that
     * subfolder first, so a write through the returned File finds its parent.
     */
    static File getFile(String fileName, String path) {
        String directoryName;
        if (path != null) {
            directoryName = PathJoiner.join(new StringBuilder().append(filesRoot), File.separator, path);
        } else {
            directoryName = filesRoot;
        }
        if (path != null) {
            getFilesDirectory(path);
        }
        File file = new File(directoryName, fileName);
        return file;
    }

    /**
     * Returns null when the file is absent or cannot be opened; the caller owns the returned
     * stream and must close it.
     */
    static InputStream openStream(String fileName, String path) {
        InputStream value = null;
        if (fileExists(fileName, path)) {
            try {
                File file = getFile(fileName, path);
                value = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Works depth first: children are removed before their parent because a directory that still
     * holds entries is not deleted. listFiles returns null for a plain file, which ends the
     * recursion there.
     */
    private static void deleteRecursively(File directory) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteRecursively(file);
                file.delete();
            }
        }
        directory.delete();
    }

    static void deleteFile(String fileName, String path) {
        if (fileExists(fileName, path)) {
            File target = getFile(fileName, path);
            target.delete();
        }
    }

    /**
     * Creates the cache subfolder, and any missing parents, when it is absent, then returns it.
     */
    static File getCacheDirectory(String name) {
        File cacheDirectory = new File(cacheRoot, name);
        if (!fileExists(name, null)) {
            cacheDirectory.mkdirs();
        }
        return cacheDirectory;
    }

    /**
     * Does the same under the files root; getFile uses it to prepare subfolders.
     */
    static File getFilesDirectory(String name) {
        File filesDirectory = new File(filesRoot, name);
        if (!fileExists(name, null)) {
            filesDirectory.mkdirs();
        }
        return filesDirectory;
    }

    static void deleteFileAtRoot(String fileName) {
        String directoryName = PathJoiner.join(new StringBuilder().append(filesRoot), File.separator, fileName);
        File candidate = new File(directoryName);
        if (candidate.exists()) {
            candidate.delete();
        }
    }

    static boolean fileExists(String fileName, String path) {
        String directoryName;
        if (path != null) {
            directoryName = PathJoiner.join(new StringBuilder().append(filesRoot), File.separator, path);
        } else {
            directoryName = filesRoot;
        }
        File file = new File(directoryName, fileName);
        boolean exists = file.exists();
        return exists;
    }

    /**
     * Returns null when the file is missing or reading fails. A JSON syntax or JSON IO error
     * deletes the file so a corrupt copy is not parsed again; a plain IOException leaves it in
     * place. The stream is closed by try-with-resources either way.
     */
    static <T> T readObject(String filename, String completePath, Class<T> targetClass) {
        T result = null;
        try (InputStream inputFile = openStream(filename, completePath)) {
            if (null == inputFile) {
                MPDebugLog.LogW("k0", "fileToObject() InputStream is null for file: " + filename);
                return null;
            }
            result = MPJsonParser.parse(inputFile, targetClass);
        } catch (IOException | JsonSyntaxException | JsonIOException e) {
            if (!(e instanceof IOException)) {
                deleteFile(filename, completePath);
            }
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Serializes using the object's runtime class and overwrites any existing file. Returns null
     * when writing fails, so callers check the result to learn whether the object was stored.
     */
    static File writeObject(String filename, String completePath, Object object) {
        File file = getFile(filename, completePath);
        try {
            FileWriter out = new FileWriter(file);
            try {
                out.write(MPJsonParser.toJson(object, (Type) object.getClass()));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            MPDebugLog.LogE("k0", Strings.newStringBuilder("IO Exception: ").append(e.getMessage()).toString());
            file = null;
        }
        return file;
    }

    /**
     * Returns the file once data is written, or null when opening or writing throws.
     */
    static File writeBytes(String filename, String completePath, byte[] data) {
        File file = getFile(filename, completePath);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                if (file.exists() || file.length() == 0) {
                    out.write(data);
                    return file;
                }
            } finally {
                out.close();
            }
        } catch (IOException ex) {
        }
        return null;
    }

    /**
     * Copies source into target in 8 KB chunks. Closing the buffered wrapper also closes source,
     * so the caller must not reuse it. Returns null on any IOException, which can leave a partial
     * target.
     */
    static File copyStream(File target, InputStream source) {
        try (FileOutputStream outStream = new FileOutputStream(target);
             BufferedInputStream inStream = new BufferedInputStream(source, 8192)) {

            int n;
            byte[] cbuf = new byte[8192];

            while ((n = inStream.read(cbuf)) != -1) {
                outStream.write(cbuf, 0, n);
            }

            outStream.flush();
            return target;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Gives an empty string for a missing file, for a last-modified time of 0 or less
     * (File.lastModified returns 0 when the time is unknown), and when the formatter throws
     * ArrayIndexOutOfBoundsException. Otherwise it returns the text from HttpDateFormat.formatRfc.
     */
    static String formatLastModified(File file) {
        if (!file.exists()) {
            return "";
        }

        long lastModifiedMs = file.lastModified();

        if (lastModifiedMs <= 0)
            return "";

        try {
            return HttpDateFormat.formatRfc(lastModifiedMs);
        } catch (ArrayIndexOutOfBoundsException ex) {
            MPDebugLog.LogW("k0", Strings.newStringBuilder("getLastModified( ").append(file.getName()).append(" ) WARNING: ").append(lastModifiedMs).toString());
            return "";
        }
    }
}
