package com.g1.dcg.graph.settings;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;

import java.util.List;

/**
 * Settings provider for administering settings.
 */
@RemoteManager(beanName = "NA.settingsManager", nodeType = NodeFilter.Runtime, destinationType = MessageType.PointToPoint, async = false)
public interface SettingsProvider {
	/**
	 * Get all the system settings.
	 * 
	 * @return all settings
	 */
	List<Setting> getSettings();

	/**
	 * Update one or more of the system level settings.
	 * 
	 * @param settings the settings to update
	 * @return all settings
	 */
	List<Setting> updateSettings(List<Setting> settings);
	
}
