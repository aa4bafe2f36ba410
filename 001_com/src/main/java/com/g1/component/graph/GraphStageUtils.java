/*
 * Validates the id and type values of incoming graph records and routes failures. A failed check
 * stores a "Reason" on the record and appends it to a failed list that the caller owns.
 * writeToErrorPort later copies each listed record, marks it with Status "F" and writes it to the
 * error port, and does nothing when no error port is connected. isInvalidTypeOrLabel screens type
 * and label names on its own.
 */
package com.g1.component.graph;

import com.g1.cdq.util.StringUtil;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.OutputPort;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GraphStageUtils {
    public static final String NODE_TYPE = "Type";
    public static final String NODE_NAME = "Name";
    public static final String EDGE_SUBJECT = "Subject";
    public static final String EDGE_OBJECT = "Object";
    public static final String EDGE_LABEL = "Relation";
    public static final String EDGE_ID = "Id";

    private final static Log log = LogFactory.getLog(GraphStageUtils.class);


    /**
     * Checks the id field first. It then checks the type value, or, when no type field is
     * configured, the "type:id" shape of the id value: the colon must have text on both sides, so
     * "Person:42" passes while ":42", "Person:" and "42" fail. Returns false after adding at most
     * one failed record.
     */
    public static boolean checkTypeIdValid(DataMap dataMap, List<DataMap> failedDataMaps, String sourceEntityTypeVal,
                                           String sourceEntityType, String sourceEntityStpIdVal,
                                           String sourceEntityId) {
        if (!checkIdValid(dataMap, failedDataMaps, sourceEntityId)) {
            return false;
        }

        if (sourceEntityType == null) {
            int i = sourceEntityStpIdVal.indexOf(':');
            if (i < 1 || i == sourceEntityStpIdVal.length() - 1) {
                addFailedRecord(dataMap, failedDataMaps, "Invalid value format for id in field " +
                        sourceEntityStpIdVal);
                return false;
            }
        } else {
            if (StringUtil.isBlank(sourceEntityTypeVal)) {
                addFailedRecord(dataMap, failedDataMaps, "Missing value for type in field " + sourceEntityType);
                return false;
            }
        }
        return true;
    }

    public static boolean checkIdValid(DataMap dataMap, List<DataMap> failedDataMaps, String sourceEntityStpId) {
        String sourceEntityStpIdVal = (String) dataMap.get(sourceEntityStpId);
        if (StringUtil.isBlank(sourceEntityStpIdVal)) {
            addFailedRecord(dataMap, failedDataMaps, "Missing value for id in field " + sourceEntityStpId);
            return false;
        }
        return true;
    }

    /**
     * Writes the reason into the record it was given, so that same map ends up in the failed list
     * carrying the reason.
     */
    static void addFailedRecord(DataMap dataMap, List<DataMap> failedDataMaps,
                                String failReason) {
        dataMap.put("Reason", failReason);
        failedDataMaps.add(dataMap);
        log.debug(failReason);
    }

    static void writeToErrorPort(DataMapFactory dataMapFactory, OutputPort errorPort, List<DataMap> dataMaps) {
        if (errorPort != null) {
            for (DataMap data : dataMaps) {
                DataMap outputMap = dataMapFactory.create(data);
                outputMap.put("Status", "F");
                errorPort.write(outputMap);
            }
        }
    }

    /**
     * this returns 'true' if the input is invalid
     */
    public static boolean isInvalidTypeOrLabel(String type) {
        // Null and empty count as invalid. Otherwise every character must be a letter or digit
        // (Unicode letters included), '.' or '_', so "has-dash" is invalid and "Org.Unit_2" is
        // valid.
        if (type != null && type.length() > 0) {
            for (int i = 0; i < type.length(); i++) {
                char c = type.charAt(i);
                if (!Character.isLetterOrDigit(c) && c != '.' && c != '_') {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}
