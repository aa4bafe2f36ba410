/*
 * Stand-in for the host platform's dataflow runner, its part for one stage: the input ports deliver
 * records from lists, the output ports collect the written records into lists. The stage's
 * settings, options, job values and the host's services (DataMapFactory, RowSorterFactory,
 * DataSourceFactory) are handed in; the licence is always the licence server's stand-in, which
 * refuses.
 */
package com.g1.dcg.stage;

import com.g1.dcg.stage.sort.MemoryRowSorterFactory;
import com.g1.dcg.stage.sort.RowSorterFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ListStageContext implements StageContext {

    private final Settings settings;
    private final Map<String, String> values = new HashMap<>();
    private final Map<String, Serializable> options = new HashMap<>();
    private final Map<Class<?>, Object> interfaces = new HashMap<>();
    private final Map<String, ListInputPort> inputPorts = new LinkedHashMap<>();
    private final Map<String, ListOutputPort> outputPorts = new LinkedHashMap<>();
    private final License license = new RefusingLicense();
    private volatile boolean cancelled = false;

    public ListStageContext(Settings settings) {
        this.settings = settings;
        interfaces.put(RowSorterFactory.class, new MemoryRowSorterFactory());
    }

    /**
     * Sets a value of the running job, such as "StageLabel", "DataflowName" or "JobID".
     */
    public ListStageContext setValue(String key, String value) {
        values.put(key, value);
        return this;
    }

    public ListStageContext setOption(String key, Serializable value) {
        options.put(key, value);
        return this;
    }

    /**
     * Hands a host service to the stage. The licence is the host's own and cannot be replaced.
     */
    public <T> ListStageContext setInterface(Class<T> interfaceClass, T instance) {
        if (interfaceClass == License.class) {
            throw new IllegalArgumentException("The licence is the licence server's and cannot be replaced");
        }
        interfaces.put(interfaceClass, instance);
        return this;
    }

    /**
     * Adds the next input port, which delivers the given records in order.
     */
    public ListStageContext addInputPort(String portName, List<DataMap> records) {
        inputPorts.put(portName, new ListInputPort(records));
        return this;
    }

    /**
     * Adds the next output port; connected ports collect the records written to them.
     */
    public ListStageContext addOutputPort(String portName, boolean connected) {
        outputPorts.put(portName, new ListOutputPort(connected));
        return this;
    }

    /**
     * The records written so far to the named output port.
     */
    public List<DataMap> getWritten(String portName) {
        return outputPorts.get(portName).records;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public int getNumberInputPorts() {
        return inputPorts.size();
    }

    @Override
    public List<InputPort> getInputPorts() {
        return new ArrayList<>(inputPorts.values());
    }

    @Override
    public InputPort getInputPort(int portNumber) {
        return portNumber < inputPorts.size() ? getInputPorts().get(portNumber) : null;
    }

    @Override
    public InputPort getInputPort(String portName) {
        return inputPorts.get(portName);
    }

    @Override
    public String getInputPortName(int portNumber) {
        return portNumber < inputPorts.size() ? new ArrayList<>(inputPorts.keySet()).get(portNumber) : null;
    }

    @Override
    public int getNumberOutputPorts() {
        return outputPorts.size();
    }

    @Override
    public List<OutputPort> getOutputPorts() {
        return new ArrayList<>(outputPorts.values());
    }

    @Override
    public <T> T getInterface(Class<T> interfaceClass) {
        if (interfaceClass == License.class) {
            return interfaceClass.cast(license);
        }
        return interfaceClass.cast(interfaces.get(interfaceClass));
    }

    @Override
    public OutputPort getOutputPort(int portNumber) {
        return portNumber < outputPorts.size() ? getOutputPorts().get(portNumber) : null;
    }

    @Override
    public OutputPort getOutputPort(String portName) {
        return outputPorts.get(portName);
    }

    @Override
    public String getOutputPortName(int portNumber) {
        return portNumber < outputPorts.size() ? new ArrayList<>(outputPorts.keySet()).get(portNumber) : null;
    }

    @Override
    public Map<String, Serializable> getOptions() {
        return options;
    }

    @Override
    public Settings getSettings() {
        return settings;
    }

    @Override
    public List<String> getInputPortFieldNames(int portNumber) {
        String portName = getInputPortName(portNumber);
        return portName == null ? null : getInputPortFieldNames(portName);
    }

    /**
     * The field names of the port's records, in the order they first appear.
     */
    @Override
    public List<String> getInputPortFieldNames(String portName) {
        ListInputPort port = inputPorts.get(portName);
        if (port == null) {
            return null;
        }
        Set<String> names = new LinkedHashSet<>();
        for (DataMap record : port.records) {
            names.addAll(record.keySet());
        }
        return new ArrayList<>(names);
    }

    @Override
    public boolean isPreview() {
        return false;
    }

    private static class ListInputPort implements InputPort {

        private final List<DataMap> records;
        private int next = 0;

        ListInputPort(List<DataMap> records) {
            this.records = records;
        }

        @Override
        public synchronized DataMap read() {
            return next < records.size() ? records.get(next++) : null;
        }
    }

    private static class ListOutputPort implements OutputPort {

        private final List<DataMap> records = new ArrayList<>();
        private final boolean connected;

        ListOutputPort(boolean connected) {
            this.connected = connected;
        }

        @Override
        public synchronized void write(DataMap dataMap) {
            if (connected) {
                records.add(dataMap);
            }
        }

        @Override
        public boolean isConnected() {
            return connected;
        }
    }
}
