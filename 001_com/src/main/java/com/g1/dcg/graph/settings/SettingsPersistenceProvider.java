package com.g1.dcg.graph.settings;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;

import java.util.Collection;

/**
 * Calls are sent point-to-point and synchronously to a configuration node, so the argument and
 * result objects must be Serializable.
 */
@RemoteManager(beanName = "NA.settingsPersistenceManager", nodeType = NodeFilter.Configuration, destinationType = MessageType.PointToPoint, async = false)
public interface SettingsPersistenceProvider {
	/**
	 * Store a setting.
	 * 
	 * @param persistentSetting the setting
	 * @return the persisted setting
	 */
	PersistentSetting persist(PersistentSetting persistentSetting);
	
	/**
	 * Get a setting by key.
	 * 
	 * @param key the key to lookup
	 * @return the setting or null if not found
	 */
	PersistentSetting getSetting(String key);
	
	/**
	 * List all settings.
	 * 
	 * @return all settings
	 */
	Collection<PersistentSetting> listSettings();
	
}
