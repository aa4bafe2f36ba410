/*
 * Stand-in for the host platform's service manager: calls a service registered by name in this
 * process with the given records and options. An unknown name fails the call; a service that
 * fails answers its error in the response.
 */
package com.pb.spectrum.api.product.service;

import com.g1.dcg.stage.DataMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProductServiceManager {

    private static final Log log = LogFactory.getLog(ProductServiceManager.class);

    /**
     * A service of this process: answers records for the records and options it is given.
     */
    public interface Service {
        List<DataMap> invoke(List<DataMap> dataMaps, Map<String, String> options) throws Exception;
    }

    private final Map<String, Service> services = new ConcurrentHashMap<>();

    public void registerService(String serviceName, Service service) {
        services.put(serviceName, service);
    }

    public ProductServiceResponse invokeService(String serviceName, List<DataMap> dataMaps,
            Map<String, String> options) throws ProductServiceException {
        Service service = services.get(serviceName);
        if (service == null) {
            throw new ProductServiceException("No service named " + serviceName);
        }
        try {
            List<DataMap> result = service.invoke(dataMaps,
                    options == null ? Collections.emptyMap() : options);
            return new ProductServiceResponse(result, null);
        } catch (Exception e) {
            log.warn("Service " + serviceName + " failed", e);
            String message = e.getMessage();
            return new ProductServiceResponse(null, message != null ? message : e.getClass().getName());
        }
    }
}
