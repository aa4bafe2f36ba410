/*
 * Stand-in for the host platform's dataflow stage SDK: a stage the dataflow runner executes.
 */
package com.g1.dcg.stage;

public interface Stage {

    void execute(StageContext context) throws StageException;
}
