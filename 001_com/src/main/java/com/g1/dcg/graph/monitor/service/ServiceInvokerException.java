package com.g1.dcg.graph.monitor.service;

/**
 * A service that a monitor action calls could not be invoked, or answered with an error.
 */
public class ServiceInvokerException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceInvokerException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so its trace shows beside the service error.
     */
    public ServiceInvokerException(String message, Throwable cause) {
        super(message, cause);
    }
}
