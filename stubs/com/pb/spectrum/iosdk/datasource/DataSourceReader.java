/*
 * Stand-in for the host platform's data-source SDK: reads a data source's records one at a time,
 * between init and close; read answers null when no records are left.
 */
package com.pb.spectrum.iosdk.datasource;

import com.g1.dcg.stage.DataMap;

public interface DataSourceReader {

    void init() throws DataSourceException;

    DataMap read() throws DataSourceException, RecordParseException;

    void close() throws DataSourceException;
}
