/*
 * Singleton SettingDataType for plain text settings; stored text and JSON values pass through
 * unchanged.
 */
package com.g1.dcg.graph.settings;

public class StringSettingDataType extends SettingDataType {
	public static final String LC_NAME = "string";

	private static final StringSettingDataType instance = new StringSettingDataType();
	
	private StringSettingDataType() {}

	public static StringSettingDataType getInstance() {
		return instance;
	}

	@Override
	protected String getName() {
		return LC_NAME;
	}

	@Override
	public String jsonToObject(String valueAsString) {
		// No conversion is done, so a null stored value stays null.
		return valueAsString;
	}

}
