/*
 * In-memory setting that holds a typed value, built from stored text by parseSetting or from JSON
 * followed by fixJsonDataValue. The dataType name picks the converter through
 * SettingDataTypeFactory.
 */
package com.g1.dcg.graph.settings;

import java.io.Serializable;

/**
 * Transient holder for a setting.
 */
public class Setting implements Serializable {
	public String key;
	public Object value;
	public String dataType;

	public Setting() {};
	
	public Setting(String key, Serializable valueAsObject, String dataType) {
		this.key = key;
		this.value = valueAsObject;
		this.dataType = dataType;
	}
	
	public Setting(SettingType settingType, Serializable valueAsObject) {
		// Uses the converter's lower-cased name, which is the same form PersistentSetting stores.
		this(settingType.settingName, valueAsObject, settingType.settingDataType.toString());
	}

	public static Setting parseSetting(String key, String valueAsString, String dataType) {
		SettingDataType settingDataType = SettingDataTypeFactory.fromString(dataType);
		Serializable valueAsObject = settingDataType.jsonToObject(valueAsString);

		return new Setting(key, valueAsObject, dataType);
	}

	@Override
	public String toString() {
		return "" + key + "=" + value;
	}

	public void fixJsonDataValue() {
		// Converts the raw JSON value in place, e.g. "full" becomes FULL for a
		// splitjobentitytracking setting.
		value = SettingDataTypeFactory.fromString(dataType).fixJsonDataValue((Serializable) value);
	}
	
}
