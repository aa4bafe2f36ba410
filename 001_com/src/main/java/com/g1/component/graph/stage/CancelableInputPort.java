/*
 * Input port wrapper that checks the stage context for a stop request before each read, so a stage
 * looping over reads ends with an exception once a stop is requested.
 */
package com.g1.component.graph.stage;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.InputPort;

public class CancelableInputPort implements InputPort {
    
    private final CallableStageContext callableStageContext;
    private final InputPort inputPort;

    public CancelableInputPort(CallableStageContext callableStageContext, 
                               InputPort inputPort) {
        
        this.callableStageContext = callableStageContext;
        this.inputPort = inputPort;
    }
    
    @Override
    public DataMap read() {

        callableStageContext.checkCancelled();
        return inputPort.read();
    }
}
