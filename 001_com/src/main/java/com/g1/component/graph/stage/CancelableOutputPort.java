/*
 * Output port wrapper that checks for a stop request before each write and each isConnected call.
 * Once a stop is requested, it throws the context's "Cancelled" exception instead of delegating.
 */
package com.g1.component.graph.stage;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.OutputPort;

public class CancelableOutputPort implements OutputPort {

    private final CallableStageContext callableStageContext;
    private final OutputPort outputPort;

    public CancelableOutputPort(CallableStageContext callableStageContext, 
                                OutputPort outputPort) {
        
        this.callableStageContext = callableStageContext;
        this.outputPort = outputPort;
    }

    @Override
    public void write(DataMap dataMap) {

        callableStageContext.checkCancelled();
        outputPort.write(dataMap);
    }

    @Override
    public boolean isConnected() {


        callableStageContext.checkCancelled();
        return outputPort.isConnected();
    }
}
