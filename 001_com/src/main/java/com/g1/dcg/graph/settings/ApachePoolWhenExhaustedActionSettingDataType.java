/*
 * Converts a setting whose value is one of three enum constants, held as a singleton. Text is
 * upper-cased before valueOf, so "grow" gives GROW, and unknown text throws
 * IllegalArgumentException.
 */
package com.g1.dcg.graph.settings;

import java.io.Serializable;

public class ApachePoolWhenExhaustedActionSettingDataType extends SettingDataType {
	public static final String LC_NAME = "apachepoolwhenexhaustedaction";
	public static enum ApachePoolWhenExhaustedAction {
		FAIL,
		BLOCK,
		GROW
	};
	
	private static final ApachePoolWhenExhaustedActionSettingDataType instance = new ApachePoolWhenExhaustedActionSettingDataType();
	
	private ApachePoolWhenExhaustedActionSettingDataType() {}

	public static ApachePoolWhenExhaustedActionSettingDataType getInstance() {
		return instance;
	}

	@Override
	protected String getName() {
		return LC_NAME;
	}

	@Override
	public ApachePoolWhenExhaustedAction jsonToObject(String valueAsString) {
		return ApachePoolWhenExhaustedAction.valueOf(valueAsString.toUpperCase());
	}

	@Override
	public ApachePoolWhenExhaustedAction fixJsonDataValue(Serializable value) {
		// JSON supplies the value as a String, which is cast and parsed; any other type throws
		// ClassCastException.
		return jsonToObject((String)value);
	}
	
	@Override
	public String objectToPersistentString(Serializable valueAsObject) {
		// Stored in lower case, the same name form that jsonToObject accepts.
		return valueAsObject.toString().toLowerCase();
	}

}
