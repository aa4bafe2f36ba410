/*
 * Stand-in for the host platform's HTTP client failure: the request could not be sent or was
 * answered with an error status.
 */
package com.pb.spectrum.api.http;

public class HttpClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public HttpClientException(String message) {
        super(message);
    }

    public HttpClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
