/*
 * Stand-in for the host platform's event service: an event could not be delivered or a listener
 * failed on it.
 */
package com.pb.spectrum.api.event;

public class ProductEventException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProductEventException(String message, Throwable cause) {
        super(message, cause);
    }
}
