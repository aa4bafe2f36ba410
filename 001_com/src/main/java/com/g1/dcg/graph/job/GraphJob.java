/*
 * A callable job whose result is its own status, found by job id.
 */
package com.g1.dcg.graph.job;

import java.util.concurrent.Callable;

interface GraphJob extends Callable<GraphJobStatus> {

    GraphJobStatus getStatus();

    String getJobId();

}
