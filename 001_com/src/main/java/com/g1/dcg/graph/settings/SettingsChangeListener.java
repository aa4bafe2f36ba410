package com.g1.dcg.graph.settings;

import java.util.List;

/**
 * Container that should be implemented to be notified when settings change.
 */
public interface SettingsChangeListener {
	/**
	 * Notification that settings sent change.
	 * 
	 * @param settings the settings that changed
	 */
	void settingsChanged(List<Setting> settings);
	
}
