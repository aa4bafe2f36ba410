/*
 * Stored form of a setting that keeps the key, the value text and the data-type name, all as
 * strings, under the graph_setting node entity with the key as its id. asSetting turns it back
 * into a typed Setting by looking up the converter for the stored type name.
 */
package com.g1.dcg.graph.settings;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;

/**
 * Persistent holder for a setting.
 */
@NodeEntity(name = "graph_setting")
public class PersistentSetting implements Serializable {
	@Id
	public String key;
	
	@Property
	public String value;

	@Property
	public String dataType;
	
	public PersistentSetting() {}

	public PersistentSetting(String key, String value, String dataType) {
		this.key = key;
		this.value = value;
		this.dataType = dataType;
	}

	public Setting asSetting() {
		return Setting.parseSetting(key, value, dataType);
	}

	@Override
	public String toString() {
		return "" + key + "=" + value;
	}

}
