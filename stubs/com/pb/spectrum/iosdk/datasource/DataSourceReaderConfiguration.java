/*
 * Stand-in for the host platform's data-source SDK: what a reader is to read; each kind of data
 * source has its own configuration.
 */
package com.pb.spectrum.iosdk.datasource;

public abstract class DataSourceReaderConfiguration {
}
