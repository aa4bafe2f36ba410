package com.g1.dcg.graph;

/**
 * Callback used to return a graph object for re-use when an operation is complete.
 */
interface Returnable {

    /**
     * Connection is returned when client request is finished, so client connection can be re-used.
     *
     * @param con the connection that is done reading a result.
     */
	void returnGraph(Graph con);
}
