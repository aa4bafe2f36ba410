package com.g1.cdq.util;

import java.io.File;
import java.nio.file.Files;

/**
 * File system helpers.
 */
public class FileUtil {

    private FileUtil() {
    }

    /**
     * Deletes the directory with everything under it. Deletion goes as far as it can: a file that
     * cannot be deleted is left in place, and so are the directories holding it.
     *
     * @return true if the directory no longer exists
     */
    public static boolean deleteDirectory(File directory) {
        deleteDirectoryContents(directory);
        // delete() fails while anything is still inside. The exists() check counts a directory
        // that is already gone as deleted.
        return directory.delete() || !directory.exists();
    }

    /**
     * Deletes everything under the directory and keeps the directory itself. Deletion goes as far
     * as it can, as for {@link #deleteDirectory(File)}.
     *
     * @return true if the directory is left empty
     */
    public static boolean deleteDirectoryContents(File directory) {
        boolean deleted = true;
        // listFiles gives null for a path that is not a directory or cannot be read. Nothing is
        // deleted then, and the result is true.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                // Symbolic links are deleted, not followed.
                if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
                    deleted &= deleteDirectory(file);
                } else {
                    // A file that is already gone counts as deleted.
                    deleted &= file.delete() || !file.exists();
                }
            }
        }
        return deleted;
    }
}
