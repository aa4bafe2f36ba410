/*
 * Base converter between a setting's stored text, its raw JSON value and its typed object. By
 * default the stored text is String.valueOf of the object, and JSON values pass through unchanged.
 */
package com.g1.dcg.graph.settings;

import java.io.Serializable;

public abstract class SettingDataType implements Serializable {
	protected abstract String getName();

	public abstract Serializable jsonToObject(String valueAsString);

	public String objectToPersistentString(Serializable valueAsObject) {
		return String.valueOf(valueAsObject);
	}

	public Serializable fixJsonDataValue(Serializable value) {
		return value;
	}

	@Override
	public String toString() {
		return getName().toLowerCase();
	}
	
}
