package com.g1.dcg.graph.util;

import com.g1.dcg.graph.GraphException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.commons.logging.Log;

/**
 * Utils for working with Files
 *
 *
 */
public class FileUtils {

    /**
     * Closes an object if it is a {@link AutoCloseable}
     *
     * @param closeable {@link Object} to check if it is {@link AutoCloseable}
     */
    public static void closeQuietly(Object closeable) {
        // Other kinds of object are silently ignored.
        if (closeable instanceof AutoCloseable) {
            closeQuietly((AutoCloseable)closeable);
        }
    }

    /**
     * Closes an object
     *
     * @param closeable {@link AutoCloseable} to be closed
     */
    public static void closeQuietly(AutoCloseable closeable) {
        try {
            if (closeable != null) {
                // Every exception from close() is swallowed, so cleanup cannot mask an earlier
                // failure.
                closeable.close();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Writes a serializable object to a file.
     *
     * @param storeType Store type
     * @param serializableObject Serializable object to be written into the file
     * @param dataFile File to be written to
     * @param logger {@link Log}
     */
    public static void serializeObjectToFile(String storeType, Serializable serializableObject, File dataFile, Log logger) {
        // Re-write the store file
        ObjectOutputStream storeStream = null;
        // Opening happens in its own try block, so the finally block below runs only when the
        // stream exists.
        try {
            storeStream = new ObjectOutputStream(new FileOutputStream(dataFile));
        } catch (FileNotFoundException e) {
            throw new GraphException("Unable to locate " + storeType + " store: " + dataFile.getAbsolutePath(), e);
        } catch (IOException e) {
            throw new GraphException("Exception opening " + storeType + " store: " + dataFile.getAbsolutePath(), e);
        }
        try {
            storeStream.writeObject(serializableObject);
        } catch (Exception e) {
            throw new GraphException("Exception writing " + storeType + " store: " + dataFile.getAbsolutePath(), e);
        } finally {
            try {
                // A close failure is logged rather than thrown, so it does not replace a write
                // exception.
                storeStream.close();
            } catch (IOException | RuntimeException e) {
                // The logger may be null here, but the deserialize path calls it without a check.
                if (logger != null) {
                    logger.warn("Exception caught while closing " + storeType + " store: " + dataFile.getAbsolutePath(), e);
                }
            }
        }
    }

    /**
     * Reads a serializable object from a file.
     *
     * @param dataFile File to be read from
     * @param storeType Store type
     * @param logger {@link Log}
     * @param allowNullResult whether returning a null result is allowed
     * @return Serializable object read in from the file
     */
    public static Serializable deserializeObjectFromFile(File dataFile, String storeType, Log logger, boolean allowNullResult) {
        // Load the store file
        ObjectInputStream storeStream = null;
        try {
            storeStream = new ObjectInputStream(new FileInputStream(dataFile));
        } catch (FileNotFoundException e) {
            throw new GraphException("Unable to locate " + storeType + " store: " + dataFile.getAbsolutePath(), e);
        } catch (IOException e) {
            throw new GraphException("Exception opening " + storeType + " store: " + dataFile.getAbsolutePath(), e);
        }
        Serializable serializableObject;
        try {
            // A ClassCastException from a non-Serializable object is also wrapped as a read
            // failure.
            serializableObject = (Serializable) storeStream.readObject();
        } catch (Exception e) {
            throw new GraphException("Exception reading " + storeType + " store: " + dataFile.getAbsolutePath(), e);
        } finally {
            try {
                storeStream.close();
            } catch (IOException | RuntimeException e) {
                logger.warn("Exception caught closing " + storeType + " store: " + dataFile.getAbsolutePath(), e);
            }
        }
        // The null check runs after the stream is closed, so the file is released even when it is
        // rejected.
        if (!allowNullResult && (serializableObject == null)) {
            throw new GraphException("Loaded null object from " + storeType + " store: " + dataFile.getAbsolutePath());
        }
        return serializableObject;
    }

    /**
     * Utility method for listing all the file names in a directory and all its sub-directories delimited by the given delimiter.
     * <p>
     * This method will perform a depth-first traversal of all files. Note that the order of files from
     * File.listFiles() is OS specific and may result in small differences in the resulting file name list.
     *
     * @param path The path for which to list all files.
     * @param delimiter The delimiter to use in the resulting String
     * @return Return a delimited string containing the names of all the files in the given path +
     *          all of its sub-directories.
     */
    public static String listFiles(File path, final String delimiter)
    {
        StringBuilder sb = new StringBuilder();
        sb = listFiles(sb, path, delimiter);
        // Trims the trailing delimiter added after the last file. For example, "a;b;" becomes
        // "a;b".
        if (sb.length() > 0 && sb.substring(sb.length() - delimiter.length()).equals(delimiter)) {
            sb.setLength(sb.length() - delimiter.length()); //Remove last delimiter
        }
        return sb.toString();
    }

    /**
     * See {@link #listFiles(File, String)}
     *
     * @param sb The stringBuilder to append the list of files to.
     * @param path The path for which to list all files.
     * @param delimiter The delimiter to use in the resulting String
     *
     * @return Return a delimited string containing the names of all the files in the given path + 
     *         all of its sub-directories.
     */
    private static StringBuilder listFiles(StringBuilder sb, File path, final String delimiter) {
        if (path.isDirectory()) {
            // listFiles() returns null on an I/O error or when the directory cannot be read, so
            // such a directory is skipped.
            File[] files = path.listFiles();
            for (File file : files != null ? files : new File[0]) {
                listFiles(sb, file, delimiter);
            }
        } else {
            // Directories themselves are never listed, only the files inside them.
            sb.append(path).append(delimiter);
        }

        return sb;
    }
}
