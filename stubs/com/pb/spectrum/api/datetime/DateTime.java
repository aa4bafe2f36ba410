/*
 * Stand-in for the host platform's date-and-time value: a calendar day and time of day, without
 * zone, kept to the millisecond. Its millisecond form reads it as UTC; its text form is ISO
 * (2020-01-31T10:15:30), and a space may stand for the T when parsing.
 */
package com.pb.spectrum.api.datetime;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class DateTime implements Serializable {

    private static final long serialVersionUID = 1L;

    private long timeInMilliSeconds;

    private DateTime() {
    }

    /**
     * @param month 1 for January
     */
    public DateTime(int year, int month, int day, int hour, int minute, int second) {
        this(LocalDateTime.of(year, month, day, hour, minute, second).toInstant(ZoneOffset.UTC).toEpochMilli());
    }

    public DateTime(long timeInMilliSeconds) {
        this.timeInMilliSeconds = timeInMilliSeconds;
    }

    /**
     * Parses ISO text such as 2020-01-31T10:15:30 or 2020-01-31 10:15:30.
     */
    public static DateTime valueOf(String text) {
        LocalDateTime dateTime = LocalDateTime.parse(text.trim().replace(' ', 'T'));
        return new DateTime(dateTime.toInstant(ZoneOffset.UTC).toEpochMilli());
    }

    public long getTimeInMilliSeconds() {
        return timeInMilliSeconds;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DateTime && ((DateTime) other).timeInMilliSeconds == timeInMilliSeconds;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(timeInMilliSeconds);
    }

    @Override
    public String toString() {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(timeInMilliSeconds), ZoneOffset.UTC).toString();
    }
}
