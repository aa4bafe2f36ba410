/*
 * Lets a plain Graph be used wherever a BatchTxGraph is needed by replacing the interface's
 * throwing defaults with no-ops and zero results, so batch calls neither commit nor fail anything.
 */
package com.g1.dcg.graph;

public class BatchTxAdapter extends AbstractGraphDecorator implements BatchTxGraph {
    private BatchTxAdapter(Graph graph) {
        super(graph);
    }

    public static BatchTxGraph asBatchTxGraph(Graph graph) {
        // A graph that is already a BatchTxGraph is returned as is, so wrapping is never doubled.
        return graph instanceof BatchTxGraph ? (BatchTxGraph)graph : new BatchTxAdapter(graph);
    }

    @Override
    public boolean isManualMode() {
        return false;
    }

    @Override
    public int getRemainingTxCount() {
        return 0;
    }

    @Override
    public long getCurrentTransactionId() {
        return 0;
    }

    @Override
    public void startBatch() {

    }

    @Override
    public void newOperation() {

    }

    @Override
    public void commit() {

    }


    @Override
    public void finish() {

    }

    @Override
    public void failTx(Exception e) {

    }

    @Override
    public void failTx() {

    }
}
