package com.g1.dcg.graph.settings;

import java.io.Serializable;
import java.util.List;

/**
 * Event to announce one or more settings are changed.
 */
public class RefreshSettingsEvent implements Serializable {
	/**
	 * The list is kept as passed, not copied.
	 */
	private final List<Setting> settings;

	public RefreshSettingsEvent(List<Setting> settings) {
		this.settings = settings;
	}

	public List<Setting> getSettings() {
		return settings;
	}

}
