/*
 * Resolves a data-type name to its singleton SettingDataType. Setting uses it when parsing stored
 * text or fixing JSON values.
 */
package com.g1.dcg.graph.settings;

import com.g1.dcg.graph.schedule.AutomaticBackupSettingDataType;

/**
 * Factory to provide the proper SettingDataType for the given dataType string.
 */
class SettingDataTypeFactory {
	static SettingDataType fromString(String dataType) {
		SettingDataType settingDataType;
		// Lower-casing makes the lookup case-insensitive, so "Boolean" and "LONG" both match. A
		// null name throws NullPointerException here.
		switch (dataType.toLowerCase()) {
			case BooleanSettingDataType.LC_NAME:
				settingDataType = BooleanSettingDataType.getInstance();
				break;
			case IntegerSettingDataType.LC_NAME:
				settingDataType = IntegerSettingDataType.getInstance();
				break;
			case LongSettingDataType.LC_NAME:
				settingDataType = LongSettingDataType.getInstance();
				break;
			// This case is matched by literal text. It must equal the name written when that
			// type's settings are stored, or they cannot be read back.
			case "automaticbackupsetting":
				settingDataType = AutomaticBackupSettingDataType.getInstance();
				break;
			case SplitJobEntityTrackingSettingDataType.LC_NAME:
				settingDataType = SplitJobEntityTrackingSettingDataType.getInstance();
				break;
			case ApachePoolWhenExhaustedActionSettingDataType.LC_NAME:
				settingDataType = ApachePoolWhenExhaustedActionSettingDataType.getInstance();
				break;
			case StringSettingDataType.LC_NAME:
				settingDataType = StringSettingDataType.getInstance();
				break;
			
			default:
				// Any unrecognized name fails here rather than falling back to a default type,
				// including a name stored by a type this switch lacks.
				throw new IllegalArgumentException("Unsupported data type: " + dataType);
		}
		return settingDataType;
	}
	
}
