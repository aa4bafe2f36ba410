/*
 * Stand-in for the host platform's scheduling API: when a callback runs, as a cron expression
 * (seconds, minutes, hours, day of month, month, day of week, where days of week count 1 for
 * Sunday to 7 for Saturday) and the time before which it does not run.
 */
package com.pb.spectrum.api.scheduling;

import java.io.Serializable;
import java.util.Date;

public class ScheduleCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cronExpression;
    private Date startDate;

    String getCronExpression() {
        return cronExpression;
    }

    public void setCronExpression(String cronExpression) {
        this.cronExpression = cronExpression;
    }

    Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    @Override
    public String toString() {
        return "ScheduleCondition [cronExpression=" + cronExpression + ", startDate=" + startDate + "]";
    }
}
