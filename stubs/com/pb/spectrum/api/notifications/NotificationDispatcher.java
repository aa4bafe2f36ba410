/*
 * Stand-in for the host platform's notification dispatcher. No mail server is to be had: every
 * message it is given is appended, with the time it was given, to notifications.log in the hub
 * directory (named by the system property hub.dir, as for the module; default: the folder hub under
 * the working directory) and logged.
 */
package com.pb.spectrum.api.notifications;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NotificationDispatcher {

    private static final Log log = LogFactory.getLog(NotificationDispatcher.class);

    private static final String HUB_DIR_PROPERTY = "hub.dir";
    private static final String HUB_DIR_DEFAULT = "hub";
    private static final String NOTIFICATIONS_FILE = "notifications.log";

    public synchronized void send(NotificationMessage message) throws NotificationDispatcherException {
        File file = new File(System.getProperty(HUB_DIR_PROPERTY, HUB_DIR_DEFAULT), NOTIFICATIONS_FILE).getAbsoluteFile();
        String entry = "--- " + OffsetDateTime.now() + System.lineSeparator() + message + System.lineSeparator();
        file.getParentFile().mkdirs();
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            writer.write(entry);
        } catch (IOException e) {
            throw new NotificationDispatcherException("Cannot record notification in " + file, e);
        }
        log.info("Notification recorded in " + file + ":" + System.lineSeparator() + message);
    }
}
