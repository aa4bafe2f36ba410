/*
 * Stand-in for the host platform's record factory: makes the stage SDK's records (DataMap), empty
 * or holding a copy of the given fields.
 */
package com.pb.spectrum.platform.server.common.data;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;

import java.util.Map;

public class DefaultDataMapFactory implements DataMapFactory {

    @Override
    public DataMap create() {
        return new DataMap();
    }

    @Override
    public DataMap create(Map<String, Object> fields) {
        return new DataMap(fields);
    }
}
