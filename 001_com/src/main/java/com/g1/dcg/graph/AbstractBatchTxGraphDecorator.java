/*
 * Forwards each batch-transaction call (startBatch, newOperation, commit, finish,
 * getCurrentTransactionId, both failTx forms) unchanged to the wrapped batch graph, on top of the
 * Graph delegation inherited from the base decorator. Transaction state and the required call
 * order are kept only by the wrapped graph.
 */
package com.g1.dcg.graph;

public class AbstractBatchTxGraphDecorator extends AbstractGraphDecorator implements BatchTxGraph
{
    /**
     * Shadows the inherited Graph field of the same name with the narrower type; the constructor
     * sets both to the same object.
     */
    protected final BatchTxGraph graph;

    protected AbstractBatchTxGraphDecorator(BatchTxGraph graph)
    {
        super(graph);
        this.graph = graph;
    }

    public BatchTxGraph getBatchTxGraph()
    {
        return graph;
    }

    @Override
    public boolean isManualMode()
    {
        return graph.isManualMode();
    }

    @Override
    public int getRemainingTxCount()
    {
        return graph.getRemainingTxCount();
    }
    
    @Override
    public long getCurrentTransactionId()
    {
    	return graph.getCurrentTransactionId();
    }

    @Override
    public void startBatch()
    {
        graph.startBatch();
    }

    @Override
    public void newOperation()
    {
        graph.newOperation();
    }

    @Override
    public void commit()
    {
        graph.commit();
    }

    @Override
    public void finish()
    {
        graph.finish();
    }
    
    @Override
    public void failTx(Exception e)
    {
        graph.failTx(e);
    }
    
    @Override
    public void failTx()
    {
    	graph.failTx();
    }
}
