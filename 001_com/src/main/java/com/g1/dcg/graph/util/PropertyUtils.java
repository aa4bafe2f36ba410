package com.g1.dcg.graph.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads properties files.
 */
public class PropertyUtils {

    private PropertyUtils() {
    }

    /**
     * Loads the given properties file. A null or missing file gives empty properties; a file that
     * exists but cannot be read throws.
     */
    public static Properties loadProperties(File propertiesFile) {
        Properties properties = new Properties();
        // isFile() is false for a directory too, which is then treated like a missing file.
        if (propertiesFile != null && propertiesFile.isFile()) {
            // try-with-resources closes the stream even when load fails.
            try (InputStream in = new FileInputStream(propertiesFile)) {
                properties.load(in);
            } catch (IOException e) {
                // When this is thrown during the static setup of GraphPropertiesUtil, that class
                // fails to load.
                throw new IllegalStateException("Unable to read properties file: " + propertiesFile.getAbsolutePath(), e);
            }
        }
        return properties;
    }
}
