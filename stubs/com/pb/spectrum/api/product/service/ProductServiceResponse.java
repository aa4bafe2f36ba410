/*
 * Stand-in for the host platform's service API: the records a service answered, or the error it
 * failed with.
 */
package com.pb.spectrum.api.product.service;

import com.g1.dcg.stage.DataMap;

import java.util.List;

public class ProductServiceResponse {

    private final List<DataMap> dataMaps;
    private final String error;

    ProductServiceResponse(List<DataMap> dataMaps, String error) {
        this.dataMaps = dataMaps;
        this.error = error;
    }

    public List<DataMap> getDataMaps() {
        return dataMaps;
    }

    public String getError() {
        return error;
    }
}
