/*
 * Base class for the schema-change jobs, supplying the job name and a helper that turns an
 * AlterSchemaResult into one status line. For example, passes ["A","B"] and failures ["C"] with
 * prefixes "Deleted p from: " and "Failed deleting p from: " give "Deleted p from: A, B; Failed
 * deleting p from: C". With both lists empty the result is "".
 */
package com.g1.dcg.graph.metadata.job;

import com.g1.dcg.graph.AlterSchemaResult;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.job.AbstractGraphJob;
import com.g1.dcg.graph.job.GraphJobStatus;
import com.g1.dcg.graph.job.JobEventListener;

import java.util.List;

public abstract class AbstractAlterSchemaJob extends AbstractGraphJob {

    AbstractAlterSchemaJob(GraphEngine graphEngine, JobEventListener jobEventListener, String graphName, GraphJobStatus.JobName jobName) {
        super(graphEngine, jobEventListener, graphName, jobName);
    }

    String getMessage(String passedMsg, String failedMsg, AlterSchemaResult result) {
        List<String> failedList = result.getFailedList();
        List<String> passList = result.getPassList();

        passedMsg = appendList(passedMsg, passList);
        failedMsg = appendList(failedMsg, failedList);

        String message = "";

        // The failed part is joined with "; " only when something passed as well.
        if (passList.size() > 0){
            message += passedMsg;
            if (failedList.size() > 0){
                message += "; " + failedMsg;
            }
        } else {
            if (failedList.size() > 0){
                message += failedMsg;
            }
        }

        return message;
    }

    /**
     * Joins entries with ", " and puts no separator after the last one, so ["A"] adds just "A".
     */
    private static String appendList(String message, List<String> list) {
        int count = 0;
        for (String pass : list) {
            message += pass;
            count++;
            int successSize = list.size();
            if (count < successSize ) {
                message += ", ";
            }
        }
        return message;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }
}
