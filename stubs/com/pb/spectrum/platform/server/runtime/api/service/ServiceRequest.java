/*
 * Stand-in for the host platform's service request: the name of the service to call, its options
 * and the records it is handed.
 */
package com.pb.spectrum.platform.server.runtime.api.service;

import com.g1.dcg.stage.DataMap;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ServiceRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String serviceName;
    private Map<String, String> options;
    private List<DataMap> dataMaps;

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setOptions(Map<String, String> options) {
        this.options = options;
    }

    public void setDataMaps(List<DataMap> dataMaps) {
        this.dataMaps = dataMaps;
    }

}
