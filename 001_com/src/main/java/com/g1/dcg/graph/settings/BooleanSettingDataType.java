/*
 * Singleton SettingDataType for boolean settings, found by the factory under its lower-case name.
 */
package com.g1.dcg.graph.settings;

import java.io.Serializable;

public class BooleanSettingDataType extends SettingDataType {
	public static final String LC_NAME = "boolean";

	private static final BooleanSettingDataType instance = new BooleanSettingDataType();
	
	private BooleanSettingDataType() {}

	public static BooleanSettingDataType getInstance() {
		return instance;
	}

	@Override
	protected String getName() {
		return LC_NAME;
	}

	@Override
	public Serializable jsonToObject(String valueAsString) {
		// Boolean.valueOf yields true only for "true" in any case; any other text, including null,
		// gives false.
		return Boolean.valueOf(valueAsString);
	}
}
