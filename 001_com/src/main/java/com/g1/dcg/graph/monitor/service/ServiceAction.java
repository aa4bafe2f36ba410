/*
 * Runs a named service when a monitored graph item changes. Each field mapping evaluates an
 * argument against the item's after state, and the results fill a single data map. That one-record
 * list is passed to ServiceInvokerManager along with the configured options, and the records the
 * service returns are not used. Fields are serialized by hand in a fixed order.
 */
package com.g1.dcg.graph.monitor.service;

import com.g1.cdq.util.StringUtil;
import com.g1.dcg.graph.DcgPropertyContainer;
import com.g1.dcg.graph.Graph;
import com.g1.dcg.graph.monitor.EventMonitorAction;
import com.g1.dcg.graph.tinkerpop.expression.argument.Argument;
import com.g1.dcg.graph.util.jaxb.MapXmlAdapter;
import com.g1.dcg.stage.DataMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@XmlType(name = "ServiceAction")
public class ServiceAction extends EventMonitorAction {

  private static final long serialVersionUID = 1770656947000794950L;
  public String serviceName;
  @XmlJavaTypeAdapter(MapXmlAdapter.class)
  public Map<String, String> options;
  @XmlJavaTypeAdapter(MapXmlAdapter.class)
  public Map<String, Argument> fieldMappings;

  public ServiceAction() {
  }

  public ServiceAction(String serviceName, Map<String, String> options,
                       Map<String, Argument> fieldMappings) {
    this.serviceName = serviceName;
    this.options = options;
    this.fieldMappings = fieldMappings;
  }

  @Override
  protected void execute(Graph graph, DcgPropertyContainer itemBefore, DcgPropertyContainer itemAfter) {
    ArrayList<DataMap> dataMaps = new ArrayList<DataMap>();

    try {
      DataMap dataMap = ServiceInvokerManager.createDataMap();
      // fieldMappings must be non-null; the before state is not consulted.
      mapFields(fieldMappings, dataMap, itemAfter);
      dataMaps.add(dataMap);
      ServiceInvokerManager.invokeService(serviceName, options, dataMaps);

    } catch (ServiceInvokerException e) {
      String exceptionMessage = e.getMessage();
      // A blank exception message is replaced by one that names the service, so the error still
      // identifies which call failed.
      String message = StringUtil.isBlank(exceptionMessage) ? "Exception invoking service: " + serviceName : exceptionMessage;
      throw new RuntimeException(message, e);
    }
  }

  private void mapFields(Map<String, Argument> fieldMappings,
      DataMap dataMap, DcgPropertyContainer item) {
    Entry<String, Argument> mapping;
    String fieldName;
    Argument argument;
    for (Iterator<Entry<String, Argument>> iterator = fieldMappings
        .entrySet().iterator(); iterator.hasNext();) {
      mapping = iterator.next();
      fieldName = mapping.getKey();
      argument = mapping.getValue();
      // Each key names a data map field, and its value is the mapping's argument evaluated against
      // the item, so a map {"City": arg} puts arg.getValue(item) under City.
      dataMap.put(fieldName, argument.getValue(item));
    }
  }

  private void readObject(ObjectInputStream objectInputStream)
      throws IOException, ClassNotFoundException {
    // Read order must match writeObject; serviceName is written with writeUTF, so it must be
    // non-null when serializing.
    serviceName = objectInputStream.readUTF();
    options = (Map<String, String>) objectInputStream.readObject();
    fieldMappings = (Map<String, Argument>) objectInputStream.readObject();
  }

  private void writeObject(ObjectOutputStream objectOutputStream)
      throws IOException {
    objectOutputStream.writeUTF(serviceName);
    objectOutputStream.writeObject(options);
    objectOutputStream.writeObject(fieldMappings);
  }
}
