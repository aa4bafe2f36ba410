/*
 * Stand-in for the host platform's dataflow stage SDK: creates records (DataMap), empty or as a
 * copy of the given fields.
 */
package com.g1.dcg.stage;

import java.util.Map;

public interface DataMapFactory {

    DataMap create();

    DataMap create(Map<String, Object> fields);
}
