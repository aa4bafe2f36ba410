/*
 * Stand-in for the host platform's data-source SDK: the fields that a JDBC source is read with.
 */
package com.pb.spectrum.iosdk.datasource.jdbc;

import com.pb.spectrum.iosdk.datasource.Field;

import java.util.List;

public interface JdbcSchema {

    List<Field> getFields();
}
