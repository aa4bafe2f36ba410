/*
 * Stand-in for the host platform's date value: a calendar day, without time of day or zone. Its
 * millisecond form is the start of that day in UTC; its text form is ISO (2020-01-31).
 */
package com.pb.spectrum.api.datetime;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class Date implements Serializable {

    private static final long serialVersionUID = 1L;

    private int year;
    private int month;
    private int day;

    private Date() {
    }

    /**
     * @param month 1 for January
     */
    public Date(int year, int month, int day) {
        this(LocalDate.of(year, month, day));
    }

    /**
     * The day, in UTC, of the given milliseconds since the epoch.
     */
    public Date(long timeInMilliSeconds) {
        this(Instant.ofEpochMilli(timeInMilliSeconds).atZone(ZoneOffset.UTC).toLocalDate());
    }

    private Date(LocalDate date) {
        this.year = date.getYear();
        this.month = date.getMonthValue();
        this.day = date.getDayOfMonth();
    }

    /**
     * Parses ISO text such as 2020-01-31.
     */
    public static Date valueOf(String text) {
        return new Date(LocalDate.parse(text.trim()));
    }

    public long getTimeInMilliSeconds() {
        return toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    private LocalDate toLocalDate() {
        return LocalDate.of(year, month, day);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Date && ((Date) other).year == year && ((Date) other).month == month
                && ((Date) other).day == day;
    }

    @Override
    public int hashCode() {
        return (year * 13 + month) * 32 + day;
    }

    @Override
    public String toString() {
        return toLocalDate().toString();
    }
}
