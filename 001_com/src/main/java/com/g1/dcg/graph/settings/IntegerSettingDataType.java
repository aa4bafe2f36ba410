/*
 * Singleton SettingDataType that parses integer settings from stored text.
 */
package com.g1.dcg.graph.settings;

import java.io.Serializable;

public class IntegerSettingDataType extends SettingDataType {
	public static final String LC_NAME = "integer";

	private static final IntegerSettingDataType instance = new IntegerSettingDataType();
	
	private IntegerSettingDataType() {}

	public static IntegerSettingDataType getInstance() {
		return instance;
	}

	@Override
	protected String getName() {
		return LC_NAME;
	}

	@Override
	public Serializable jsonToObject(String valueAsString) {
		// Non-numeric or out-of-int-range text throws NumberFormatException, and JSON values pass
		// through fixJsonDataValue unchanged.
		return Integer.valueOf(valueAsString);
	}
}
