/*
 * Stand-in for the host platform's notification API: a message with its subject, body and
 * recipients.
 */
package com.pb.spectrum.api.notifications;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NotificationMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String subject;
    private final String body;
    private final List<String> recipients;

    public NotificationMessage(String subject, String body, List<String> recipients) {
        this.subject = subject;
        this.body = body;
        this.recipients = new ArrayList<>(recipients);
    }

    @Override
    public String toString() {
        return "To: " + String.join(", ", recipients) + System.lineSeparator()
                + "Subject: " + subject + System.lineSeparator()
                + System.lineSeparator()
                + body;
    }
}
