/*
 * Stand-in for the host platform's notification API: a message could not be dispatched.
 */
package com.pb.spectrum.api.notifications;

public class NotificationDispatcherException extends Exception {

    private static final long serialVersionUID = 1L;

    public NotificationDispatcherException(String message, Throwable cause) {
        super(message, cause);
    }
}
