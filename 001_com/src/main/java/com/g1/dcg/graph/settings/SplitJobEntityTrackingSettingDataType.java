/*
 * Singleton converter for a setting whose value is one of NONE, MASTER or FULL. Text is
 * upper-cased before valueOf, so "master" gives MASTER, and unknown text throws
 * IllegalArgumentException.
 */
package com.g1.dcg.graph.settings;

import java.io.Serializable;

public class SplitJobEntityTrackingSettingDataType extends SettingDataType {
	public static final String LC_NAME = "splitjobentitytracking";
	public static enum SplitJobEntityTracking {
		NONE,
		MASTER,
		FULL
	};
	
	private static final SplitJobEntityTrackingSettingDataType instance = new SplitJobEntityTrackingSettingDataType();
	
	private SplitJobEntityTrackingSettingDataType() {}

	public static SplitJobEntityTrackingSettingDataType getInstance() {
		return instance;
	}

	@Override
	protected String getName() {
		return LC_NAME;
	}

	@Override
	public SplitJobEntityTracking jsonToObject(String valueAsString) {
		return SplitJobEntityTracking.valueOf(valueAsString.toUpperCase());
	}

	@Override
	public SplitJobEntityTracking fixJsonDataValue(Serializable value) {
		// JSON carries the value as a String, which is cast and parsed; a non-String value throws
		// ClassCastException.
		return jsonToObject((String)value);
	}

	@Override
	public String objectToPersistentString(Serializable valueAsObject) {
		// Stored in lower case, e.g. "full", which jsonToObject reads back.
		return valueAsObject.toString().toLowerCase();
	}

}
