/*
 * Stand-in for the host platform's data-source SDK: a reader factory that the server hands to the
 * modules it loads.
 */
package com.pb.spectrum.iosdk.datasource;

public interface ServerDataSourceReaderFactory extends DataSourceReaderFactory {
}
