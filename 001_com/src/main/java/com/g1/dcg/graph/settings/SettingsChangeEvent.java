package com.g1.dcg.graph.settings;

import java.io.Serializable;
import java.util.List;

/**
 * Event to announce one or more settings are changed.
 */
public abstract class SettingsChangeEvent implements Serializable {
	/**
	 * The list is kept as passed, not copied.
	 */
	protected final List<Setting> settings;

	public SettingsChangeEvent(List<Setting> settings) {
		this.settings = settings;
	}

	public List<Setting> getSettings() {
		return settings;
	}

}
