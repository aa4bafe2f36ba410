package com.g1.dcg.graph.util;

import java.io.File;
import java.util.Properties;

/**
 * The hub directory and the settings of its hub.properties file. The hub directory is named by
 * the system property "hub.dir" (default: the folder "hub" under the working directory); the file
 * is read once, when this class is loaded.
 */
public class GraphPropertiesUtil {

    /**
     * A relative hub.dir is resolved against the working directory at load time. Later changes to
     * either have no effect.
     */
    public static final String HUB_DIR = new File(System.getProperty("hub.dir", "hub")).getAbsolutePath();

    private static final File PROPERTIES_FILE = new File(HUB_DIR, "hub.properties");

    /**
     * A missing file gives empty properties, so every lookup returns null or the default.
     */
    private static final Properties PROPERTIES = PropertyUtils.loadProperties(PROPERTIES_FILE);

    private GraphPropertiesUtil() {
    }

    /**
     * This tells a missing file apart from one with no settings, which getProperty cannot.
     */
    public static boolean propertiesFileExists() {
        return PROPERTIES_FILE.isFile();
    }

    /**
     * @return the value set in hub.properties, or null when it sets none
     */
    public static String getProperty(String key) {
        return PROPERTIES.getProperty(key);
    }

    /**
     * @return the value set in hub.properties, or defaultValue when it sets none
     */
    public static String getProperty(String key, String defaultValue) {
        return PROPERTIES.getProperty(key, defaultValue);
    }
}
