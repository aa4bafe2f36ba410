/*
 * Singleton SettingDataType for long settings, parsing stored text and widening JSON numbers to
 * Long.
 */
package com.g1.dcg.graph.settings;

import java.io.Serializable;

public class LongSettingDataType extends SettingDataType {
	public static final String LC_NAME = "long";

	private static final LongSettingDataType instance = new LongSettingDataType();
	
	private LongSettingDataType() {}

	public static LongSettingDataType getInstance() {
		return instance;
	}

	@Override
	protected String getName() {
		return LC_NAME;
	}

	@Override
	public Serializable jsonToObject(String valueAsString) {
		return Long.valueOf(valueAsString);
	}

	@Override
	public Long fixJsonDataValue(Serializable value) {
		// The JSON value may arrive as any Number subtype, so it is converted: Integer 5 becomes
		// 5L, and a Double 2.7 is truncated to 2. Null stays null.
		return value == null ? null : Long.valueOf(((Number)value).longValue());
	}
}
