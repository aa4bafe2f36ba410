/*
 * Stand-in for the host platform's date and time type names, as fields name their types.
 */
package com.pb.spectrum.api.datetime;

public enum DateTimeTypes {
    Date("date"),
    Time("time"),
    DateTime("datetime");

    private final String name;

    DateTimeTypes(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
