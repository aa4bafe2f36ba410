/*
 * Declares a setting's name, its value converter and its default. SettingsManager registers these
 * types and uses them to build stored entries and supply defaults.
 */
package com.g1.dcg.graph.settings;

import java.io.Serializable;

/**
 * Captures the type definition for a setting.
 */
public final class SettingType implements Serializable {
	final String settingName;

	final SettingDataType settingDataType;
	
	public final Serializable defaultValue;

	public SettingType(String settingName, SettingDataType settingDataType, Serializable defaultValue) {
		this.settingName = settingName;
		this.defaultValue = defaultValue;
		this.settingDataType = settingDataType;
	}

	PersistentSetting newPersistentSetting(Serializable valueAsObject) {
		// The stored data-type name is the converter's lower-cased toString, which
		// SettingDataTypeFactory later looks up.
		return new PersistentSetting(settingName, settingDataType.objectToPersistentString(valueAsObject), 
				settingDataType.toString());
	}

}
