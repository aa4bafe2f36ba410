/*
 * Unchecked carrier that lets a StageException leave Runnable.run and be unwrapped again after
 * future.get.
 */
package com.g1.component.graph.stage;

import com.g1.dcg.stage.StageException;

public class CallableStageException extends RuntimeException {

    public CallableStageException(StageException e) {
        super(e);
    }
    
    @Override
    public StageException getCause() {
        return (StageException) super.getCause();
    }
    
}
