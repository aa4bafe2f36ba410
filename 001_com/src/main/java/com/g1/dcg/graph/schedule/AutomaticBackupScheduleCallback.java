/*
 * Backs up all graphs when a scheduled backup fires, reading the backup mode from the setting
 * passed as the payload.
 */
package com.g1.dcg.graph.schedule;

import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.GraphException;
import com.pb.spectrum.api.scheduling.ScheduleCallback;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link ScheduleCallback} which will be invoked when the scheduled backups
 * is invoked.
 *
 */
public class AutomaticBackupScheduleCallback implements ScheduleCallback {

    private static final Log log = LogFactory.getLog(AutomaticBackupScheduleCallback.class);

    private GraphEngine graphEngine = null;

    public void setGraphEngine(GraphEngine graphEngine) {
        this.graphEngine = graphEngine;
    }

    /**
     * Invoke a backup.
     */
    public void callback(Serializable serializable) {
        try {
            log.info("AutomaticBackupScheduleCallback: " + serializable);
            // The payload must be an AutomaticBackupSetting, which is what
            // AutomaticBackupScheduleManager schedules. The first argument is the negated
            // incremental flag, so a non-incremental setting passes true.
            graphEngine.backupAllGraphs(!((AutomaticBackupSetting)serializable).getIncremental(), "");
        } catch (GraphException e) {
            log.error("Error backing up graphs", e);
            // Rethrown unchecked because callback declares no checked exceptions.
            throw new RuntimeException(e);
        }
    }
}
