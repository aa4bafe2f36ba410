/*
 * Stage context given to the worker thread. Most calls pass through to the original context, but
 * ports and row sorter factories are wrapped so that each read, write and sort step throws once a
 * stop is requested or the original context reports cancellation. Every License request returns
 * one shared buffering CallableLicense, whose changes close replays. requestStop and close are
 * package-private and are called from the main thread in AbstractCallableStage.
 */
package com.g1.component.graph.stage;

import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.License;
import com.g1.dcg.stage.LicenseException;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.sort.RowSorterFactory;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CallableStageContext implements StageContext {

    private StageContext stageContext;
    /**
     * Volatile because the main thread sets it while the worker thread reads it.
     */
    private volatile boolean stopRequested = false;
    /**
     * Created on the first License request and then reused, so all buffered license changes
     * collect in one object for close to replay.
     */
    private CallableLicense callableLicense = null;

    public CallableStageContext(StageContext stageContext) {

        this.stageContext = stageContext;
    }

    void requestStop() {

        stopRequested = true;
    }

    public void checkCancelled() {

        if (isCancelled()) {
            // Unchecked, so it can pass through port and sorter methods that declare no
            // exceptions. It reaches the caller wrapped in ExecutionException and is turned into a
            // StageException there.
            throw new RuntimeException("Cancelled");
        }
    }

    @Override
    public boolean isCancelled() {

        return stopRequested || stageContext.isCancelled();
    }

    @Override
    public String get(String key) {

        return stageContext.get(key);
    }

    @Override
    public int getNumberInputPorts() {

        return stageContext.getNumberInputPorts();
    }

    @Override
    public List<InputPort> getInputPorts() {

        // Each port gets its own CancelableInputPort wrapper; the raw List casts let the stream of
        // wrappers be returned as List<InputPort>.
        List<?> inputPorts = (List) stageContext.getInputPorts()
                                                .stream()
                                                .map(this::asCancelable)
                                                .collect(Collectors.toList());
        return (List<InputPort>) inputPorts;
    }

    @Override
    public InputPort getInputPort(int portNumber) {

        return asCancelable(stageContext.getInputPort(portNumber));
    }

    @Override
    public InputPort getInputPort(String portName) {

        return asCancelable(stageContext.getInputPort(portName));
    }

    @Override
    public String getInputPortName(int i) {

        return stageContext.getInputPortName(i);
    }

    @Override
    public int getNumberOutputPorts() {

        return stageContext.getNumberOutputPorts();
    }

    @Override
    public List<OutputPort> getOutputPorts() {
        List<?> outputPorts = (List) stageContext.getOutputPorts()
                                                 .stream()
                                                 .map(this::asCancelable)
                                                 .collect(Collectors.toList());
        return (List<OutputPort>) outputPorts;
    }

    @Override
    public <T> T getInterface(Class<T> interfaceClass) {
        // The type of the returned instance, not the requested class, decides whether it is
        // wrapped.
        T instance = stageContext.getInterface(interfaceClass);
        if (instance instanceof License) {
            if (callableLicense == null) {
                callableLicense = new CallableLicense((License) instance);
            }
            return (T) callableLicense;
        }
        else if (instance instanceof RowSorterFactory) {
            // A new wrapper is made on each request, and every one is bound to this context.
            return (T) new CallableRowSorterFactory(this, (RowSorterFactory) instance);
        }
        return instance;
    }

    /**
     * Replays buffered license changes; does nothing if no license was ever requested.
     */
    void close() throws LicenseException {
        if (callableLicense != null) {
            callableLicense.reconcile();
        }
    }

    @Override
    public OutputPort getOutputPort(int portNumber) {

        return asCancelable(stageContext.getOutputPort(portNumber));
    }

    @Override
    public OutputPort getOutputPort(String portName) {

        return asCancelable(stageContext.getOutputPort(portName));
    }

    @Override
    public String getOutputPortName(int i) {

        return stageContext.getOutputPortName(i);
    }

    @Override
    public Map getOptions() {

        return stageContext.getOptions();
    }

    @Override
    public Settings getSettings() {

        return stageContext.getSettings();
    }

    @Override
    public List<String> getInputPortFieldNames(int i) {

        return stageContext.getInputPortFieldNames(i);
    }

    @Override
    public List<String> getInputPortFieldNames(String portName) {

        return stageContext.getInputPortFieldNames(portName);
    }

    @Override
    public boolean isPreview() {

        return stageContext.isPreview();
    }

    public Map getMultiInstanceContext() {

        throw new UnsupportedOperationException();
    }

    private CancelableInputPort asCancelable(InputPort inputPort) {

        // A null port stays null, so callers see the same result for an unknown port as they would
        // without the wrapper.
        return inputPort == null ? null : new CancelableInputPort(this, inputPort);
    }

    private CancelableOutputPort asCancelable(OutputPort outputPort) {

        return outputPort == null ? null : new CancelableOutputPort(this, outputPort);
    }
}
