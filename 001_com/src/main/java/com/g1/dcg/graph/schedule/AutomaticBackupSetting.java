/*
 * Holds the automatic backup choice: whether it is on, whether backups are incremental, a day,
 * week or month period with its time fields, and the scheduler task id once one exists.
 * buildNextScheduleCondition turns the period and time fields into a cron expression for the
 * scheduler. The JSON helpers convert the object to and from text or a map through Jackson's bean
 * properties.
 */
package com.g1.dcg.graph.schedule;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.scheduling.ScheduleCondition;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import javax.xml.bind.annotation.XmlType;

@XmlType
public class AutomaticBackupSetting implements Serializable{

    /**
     * The defaults give a disabled, non-incremental weekly backup on day 0 at 00:00 with no task.
     */
    private String periodType = PERIOD_WEEK;
    private int dayOfWeek = 0;
    private int dayOfMonth = 1;
    private int hours = 0;
    private int minutes = 0;
    private boolean enabled = false;
    private boolean incremental = false;
    /**
     * Set by AutomaticBackupScheduleManager after scheduling; null means no task.
     */
    private String taskId = null;

    public AutomaticBackupSetting() {
    }

    public AutomaticBackupSetting(boolean enabled, boolean incremental, String periodType,
            int minutes, int hours, int dayOfMonth, int dayOfWeek) {
        setEnabled(enabled);
        setIncremental(incremental);
        setPeriodType(periodType);
        setMinutes(minutes);
        setHours(hours);
        setDayOfMonth(dayOfMonth);
        setDayOfWeek(dayOfWeek);
    }

    @Override
    public int hashCode() {
        // Hashes only the period and time fields, while equals also checks enabled and
        // incremental, so equal objects still hash alike. taskId is left out of both, so a
        // scheduled copy and an unscheduled copy compare equal.
        return getPeriodType().hashCode() ^ getMinutes() ^ getHours()
                ^ getDayOfMonth() ^ getDayOfWeek();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AutomaticBackupSetting
        && getPeriodType().equals(((AutomaticBackupSetting)other).getPeriodType())
        && getHours() == ((AutomaticBackupSetting)other).getHours()
        && getMinutes() == ((AutomaticBackupSetting)other).getMinutes()
        && getDayOfMonth() == ((AutomaticBackupSetting)other).getDayOfMonth()
        && getDayOfWeek() == ((AutomaticBackupSetting)other).getDayOfWeek()
        && isEnabled() == ((AutomaticBackupSetting)other).isEnabled()
        && getIncremental() == ((AutomaticBackupSetting)other).getIncremental();
    }

    @Override
    public String toString() {
        return "AutomaticBackupSetting [periodType=" + periodType + ", hours=" + hours
                + ", minutes=" + minutes + ", dayOfWeek=" + dayOfWeek + ", dayOfMonth="
                + dayOfMonth + ", enabled=" + enabled + ", incremental=" + incremental + ", taskId=" + taskId + "]";
    }

    public final static String PERIOD_DAY = "DAY";
    public final static String PERIOD_WEEK = "WEEK";
    public final static String PERIOD_MONTH = "MONTH";

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getIncremental() {
        return incremental;
    }

    public void setIncremental(boolean incremental) {
        this.incremental = incremental;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getPeriodType() {
        return periodType;
    }
    public void setPeriodType(String periodType) {
        this.periodType = periodType;
    }
    public int getDayOfWeek() {
        return dayOfWeek;
    }
    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }
    public int getDayOfMonth() {
        return dayOfMonth;
    }
    public void setDayOfMonth(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }
    public int getHours() {
        return hours;
    }
    public void setHours(int hours) {
        this.hours = hours;
    }
    public int getMinutes() {
        return minutes;
    }
    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    /**
     * Build the next schedule condition from the persisted settings.
     * @return The next schedule condition.
     */
    public ScheduleCondition buildNextScheduleCondition() {
        ScheduleCondition schedule = new ScheduleCondition();
        // The leading 0 is the seconds field, followed by minutes and hours; for example, DAY at
        // 2:30 gives "0 30 2 * * ?".
        StringBuilder sb = new StringBuilder("0 ");
        sb.append(getMinutes()).append(" ");
        sb.append(getHours()).append(" ");
        // A null period type throws NullPointerException from the string switch. Any other unknown
        // type leaves the expression ending after the hour field.
        switch(getPeriodType()) {
            case PERIOD_DAY: {
                sb.append("* * ?");
                break;
            }
            case PERIOD_WEEK: {
                // The stored day of week is shifted up by one: WEEK at 2:30 on day 0 gives "0 30 2
                // ? * 1".
                sb.append("? * ").append(getDayOfWeek() + 1);
                break;
            }
            case PERIOD_MONTH: {
                int dayOfMonth = getDayOfMonth();
                // Day 0 becomes 'L', the cron day-of-month mark for the last day. MONTH at 2:30 on
                // day 0 gives "0 30 2 L * ?", and on day 15 gives "0 30 2 15 * ?".
                if(dayOfMonth == 0)
                    sb.append('L');
                else
                    sb.append(getDayOfMonth());
                sb.append(" * ?");
                break;
            }
        }
        schedule.setCronExpression(sb.toString());
        return schedule;
    }

    public static AutomaticBackupSetting fromJson(String valueAsString) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // Malformed JSON or unknown properties surface as IllegalArgumentException carrying
            // the input text.
            return objectMapper.readValue(valueAsString, AutomaticBackupSetting.class);
        } catch (IOException e) {
            throw new IllegalArgumentException("Automatic Backup settings could not be read from JSON: " + valueAsString, e);
        }
    }


    public static AutomaticBackupSetting fromMap(Map map) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // The map is written to JSON and read back, so the same property binding as fromJson
            // applies; a failure here is a RuntimeException instead.
            String json = objectMapper.writeValueAsString(map);
            return objectMapper.readValue(json, AutomaticBackupSetting.class);
        } catch (IOException e) {
            throw new RuntimeException("Automatic Backup settings could not be converted from map: " + map, e);
        }
    }

    public String toJson() {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // Every getter-backed property is written, including taskId and enabled.
            return objectMapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Automatic Backup settings could not be converted to JSON: " + toString(), e);
        }
    }
}
