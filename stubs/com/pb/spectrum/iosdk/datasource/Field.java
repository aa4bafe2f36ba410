/*
 * Stand-in for the host platform's data-source SDK: a field of a data source's records, with its
 * name and the platform type name of its values.
 */
package com.pb.spectrum.iosdk.datasource;

public interface Field {

    String TYPE_DATE = "date";
    String TYPE_TIME = "time";
    String TYPE_DATETIME = "datetime";

    String getName();

    String getType();
}
