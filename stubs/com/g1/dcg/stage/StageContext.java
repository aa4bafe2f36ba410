/*
 * Stand-in for the host platform's dataflow stage SDK: what the dataflow runner hands a stage -
 * its ports, settings, options, job values and the host's services.
 */
package com.g1.dcg.stage;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface StageContext {

    boolean isCancelled();

    /**
     * A value of the running job, such as "StageLabel", "DataflowName" or "JobID".
     */
    String get(String key);

    int getNumberInputPorts();

    List<InputPort> getInputPorts();

    InputPort getInputPort(int portNumber);

    InputPort getInputPort(String portName);

    String getInputPortName(int portNumber);

    int getNumberOutputPorts();

    List<OutputPort> getOutputPorts();

    /**
     * The host's service of the given type (DataMapFactory, RowSorterFactory, DataSourceFactory,
     * License), or null.
     */
    <T> T getInterface(Class<T> interfaceClass);

    OutputPort getOutputPort(int portNumber);

    OutputPort getOutputPort(String portName);

    String getOutputPortName(int portNumber);

    Map<String, Serializable> getOptions();

    Settings getSettings();

    List<String> getInputPortFieldNames(int portNumber);

    List<String> getInputPortFieldNames(String portName);

    boolean isPreview();
}
