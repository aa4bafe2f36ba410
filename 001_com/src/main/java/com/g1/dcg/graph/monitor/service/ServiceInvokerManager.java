/*
 * Holds the most recently constructed instance in a static field so that static calls from
 * ServiceAction can reach its injected collaborators: a factory for blank data maps and a product
 * service manager that runs services. Both setters must be called on that instance before use, or
 * the static methods throw ServiceInvokerException.
 */
package com.g1.dcg.graph.monitor.service;

import com.g1.dcg.graph.util.ExceptionUtil;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.pb.spectrum.api.product.service.ProductServiceException;
import com.pb.spectrum.api.product.service.ProductServiceManager;
import com.pb.spectrum.api.product.service.ProductServiceResponse;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;

import java.util.List;
import java.util.Map;

public class ServiceInvokerManager {

  private static ServiceInvokerManager instance;

  private ProductServiceManager productServiceManager;

  private DataMapFactory dataMapFactory;

  public ServiceInvokerManager() {
    // Each construction replaces the shared instance, so the last one created is the one used.
    instance = this;
  }

  public void setProductServiceManager(ProductServiceManager productServiceManager) {
    this.productServiceManager = productServiceManager;
  }

  public void setDataMapFactory(DataMapFactory dataMapFactory) {
    this.dataMapFactory = dataMapFactory;
  }

  /**
   * Fails with ServiceInvokerException rather than NullPointerException when the instance or its
   * factory is missing.
   */
  static DataMap createDataMap() throws ServiceInvokerException {
    if (instance == null)
      throw new ServiceInvokerException("ServiceInvokerManager not initialized.");

    if (instance.dataMapFactory == null)
      throw new ServiceInvokerException("ServiceInvokerManager has null DataMapFactory.");

    return instance.dataMapFactory.create();
  }

  static List<DataMap> invokeService(String serviceName, Map<String, String> options,
                                     List<DataMap> dataMaps)
      throws ServiceInvokerException {
    if (instance == null)
      throw new ServiceInvokerException("ServiceInvokerManager not initialized.");

    if (instance.productServiceManager == null)
      throw new ServiceInvokerException("ServiceInvokerManager has null ServiceGateway.");

    ServiceRequest serviceRequest = new ServiceRequest();
    serviceRequest.setServiceName(serviceName);
    if (options != null && !options.isEmpty()) {
      serviceRequest.setOptions(options);
    }
    serviceRequest.setDataMaps(dataMaps);
    try {
      // Options are passed to the service manager as given, even when null or empty.
      ProductServiceResponse serviceResponse =
          instance.productServiceManager.invokeService(serviceName, dataMaps, options);
      String error = serviceResponse.getError();
      // A non-null error in the response becomes an exception that carries the service name;
      // otherwise the response's data maps are returned.
      if (error != null)
        throw new ServiceInvokerException("Call to service (" + serviceName + ")"
            + " returned error: " + error);
      return serviceResponse.getDataMaps();
    } catch (ProductServiceException e) {
      // Service failures are rethrown as ServiceInvokerException with a message taken from
      // ExceptionUtil.
      throw new ServiceInvokerException(ExceptionUtil.getMessage(e), e);
    }
  }
}
