/*
 * Stand-in for the host platform's service API: a service could not be called.
 */
package com.pb.spectrum.api.product.service;

public class ProductServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProductServiceException(String message) {
        super(message);
    }
}
