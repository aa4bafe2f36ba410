/*
 * Work that a stage runs on a worker thread through a cancellable context.
 */
package com.g1.component.graph.stage;

import com.g1.dcg.stage.StageException;

public interface CallableStage {

    void executeUntilStopped(CallableStageContext callableStageContext) throws StageException;
}
