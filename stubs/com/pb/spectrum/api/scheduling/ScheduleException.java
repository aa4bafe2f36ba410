/*
 * Stand-in for the host platform's scheduling API: a callback could not be scheduled or cancelled.
 */
package com.pb.spectrum.api.scheduling;

public class ScheduleException extends Exception {

    private static final long serialVersionUID = 1L;

    public ScheduleException(String message) {
        super(message);
    }

    public ScheduleException(String message, Throwable cause) {
        super(message, cause);
    }
}
