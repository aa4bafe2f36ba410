/*
 * Stand-in for the host platform's time value: a time of day, without date or zone, kept to the
 * millisecond. Its millisecond form counts from midnight; its text form is ISO (10:15:30).
 */
package com.pb.spectrum.api.datetime;

import java.io.Serializable;
import java.time.LocalTime;
import java.time.temporal.ChronoField;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class Time implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    private long millisOfDay;

    private Time() {
    }

    public Time(int hour, int minute, int second) {
        this(LocalTime.of(hour, minute, second).get(ChronoField.MILLI_OF_DAY));
    }

    /**
     * @param millisOfDay milliseconds since midnight, from 0 to one day less a millisecond
     */
    public Time(long millisOfDay) {
        if (millisOfDay < 0 || millisOfDay >= MILLIS_PER_DAY) {
            throw new IllegalArgumentException("Milliseconds of day out of range: " + millisOfDay);
        }
        this.millisOfDay = millisOfDay;
    }

    /**
     * Parses ISO text such as 10:15 or 10:15:30.
     */
    public static Time valueOf(String text) {
        return new Time(LocalTime.parse(text.trim()).get(ChronoField.MILLI_OF_DAY));
    }

    public long getMillisOfDay() {
        return millisOfDay;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Time && ((Time) other).millisOfDay == millisOfDay;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millisOfDay);
    }

    @Override
    public String toString() {
        return LocalTime.ofNanoOfDay(millisOfDay * 1_000_000L).toString();
    }
}
