/*
 * Stand-in for the host platform's data-source SDK: creates the reader for a configuration, with
 * the options of the stage it reads for (no stage outside a dataflow).
 */
package com.pb.spectrum.iosdk.datasource;

import com.g1.dcg.stage.StageContext;

public interface DataSourceReaderFactory {

    DataSourceReader create(DataSourceReaderConfiguration configuration, StageContext stageContext)
            throws DataSourceException;
}
