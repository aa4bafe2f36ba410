/*
 * Stand-in for the host platform's data-source SDK: base of the reader factories, which gives them
 * the options of the stage they read for.
 */
package com.pb.spectrum.iosdk.datasource;

import com.g1.dcg.stage.StageContext;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractDataSourceReaderFactory implements DataSourceReaderFactory {

    /**
     * A modifiable copy of the stage's options, empty without a stage.
     */
    protected Map<String, Serializable> getDataSourceOptions(StageContext stageContext) {
        Map<String, Serializable> options = new HashMap<>();
        if (stageContext != null && stageContext.getOptions() != null) {
            options.putAll(stageContext.getOptions());
        }
        return options;
    }
}
