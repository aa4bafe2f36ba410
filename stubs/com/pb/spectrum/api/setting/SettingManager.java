/*
 * Stand-in for the host platform's user settings: named values kept per user and per product.
 * They are read at construction from the given settings (the hub settings, or the system
 * properties by default), where a setting named "user/product/key" is the value of key for that
 * user and product; removals last for this process.
 */
package com.pb.spectrum.api.setting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class SettingManager {

    private final Map<String, Map<String, String>> settings = new TreeMap<>();

    public SettingManager() {
        this(System.getProperties());
    }

    public SettingManager(Properties properties) {
        for (String name : properties.stringPropertyNames()) {
            String[] parts = name.split("/", 3);
            if (parts.length == 3 && !parts[0].isEmpty() && !parts[1].isEmpty() && !parts[2].isEmpty()) {
                settings.computeIfAbsent(scope(parts[0], parts[1]), scope -> new TreeMap<>()).put(parts[2], properties.getProperty(name));
            }
        }
    }

    /**
     * The settings of the user for the product, by key.
     */
    public synchronized List<Entry> find(String user, String product) {
        List<Entry> entries = new ArrayList<>();
        Map<String, String> values = settings.get(scope(user, product));
        if (values != null) {
            for (String key : values.keySet()) {
                entries.add(new Entry(key));
            }
        }
        return entries;
    }

    public synchronized void remove(String user, String product, String key) {
        Map<String, String> values = settings.get(scope(user, product));
        if (values != null) {
            values.remove(key);
        }
    }

    private static String scope(String user, String product) {
        return user + '/' + product;
    }

    /**
     * One setting of a user for a product.
     */
    public static class Entry {
        private final String key;

        Entry(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
