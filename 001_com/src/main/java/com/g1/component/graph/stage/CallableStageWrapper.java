/*
 * The Runnable submitted to the thread pool. It runs the stage's executeUntilStopped with the
 * cancellable context and turns a StageException into an unchecked CallableStageException, because
 * run cannot throw checked exceptions. A stop request is passed on to the context's stop flag.
 */
package com.g1.component.graph.stage;

import com.g1.dcg.stage.StageException;
import com.pb.spectrum.api.security.SecuredRunnable;

@SecuredRunnable
public class CallableStageWrapper implements Runnable, Stoppable {

    private final CallableStage callableStage;
    private final CallableStageContext callableStageContext;

    public CallableStageWrapper(CallableStage callableStage, 
                                CallableStageContext callableStageContext) {

        this.callableStage = callableStage;
        this.callableStageContext = callableStageContext;
    }

    @Override
    public void run() {
        try {
            callableStage.executeUntilStopped(callableStageContext);
        }
        catch (StageException e) {
            throw new CallableStageException(e); 
        }
    }


    @Override
    public void requestStop() {

        callableStageContext.requestStop();
    }
}
