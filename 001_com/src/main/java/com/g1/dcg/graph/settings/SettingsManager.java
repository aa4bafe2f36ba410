/*
 * Serves and updates settings held by a SettingsPersistenceProvider and notifies registered
 * listeners after each write. Setting types become known only when a listener registers them, and
 * updateSettings rejects keys that are not registered. start must run after
 * setProductSecurityManager and before getSettings, updateSettings or getOrSetDefaultSetting,
 * since those calls go through the SettingsSecurity it creates. getOrSetDefaultSetting stores a
 * type's default when no value exists.
 */
package com.g1.dcg.graph.settings;

import com.pb.spectrum.api.security.ProductSecurityManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SettingsManager implements SettingsProvider {
	private static final Log log = LogFactory.getLog(SettingsManager.class);

	/**
	 * Called in registration order; adding the same listener twice notifies it twice.
	 */
	private List<SettingsChangedListener> settingsChangedListeners = new ArrayList<>();
	private SettingsPersistenceProvider settingsPersistenceProvider;
	private ProductSecurityManager productSecurityManager;
	private SettingsSecurity settingsSecurity;

	/**
	 * Keyed by setting name; updateSettings uses it to validate keys and to find each value's
	 * converter.
	 */
	private final Map<String, SettingType> settingTypeMap = new HashMap<>();

	public void setSettingsPersistenceProvider(SettingsPersistenceProvider settingsPersistenceProvider) {
		this.settingsPersistenceProvider = settingsPersistenceProvider;
	}

	public void setProductSecurityManager(ProductSecurityManager productSecurityManager) {
		this.productSecurityManager = productSecurityManager;
	}

	public void start() {
		this.settingsSecurity = new SettingsSecurity(productSecurityManager);
	}

	/**
	 * Adds a settings change listener to be notified of changes.
	 * 
	 * @param listener the listener
	 * @param settingTypes the setting types to register
	 */
	public void addSettingsChangeListener(SettingsChangedListener listener, SettingType[] settingTypes) {
		// A later type with the same name replaces the earlier one. Every listener hears about
		// every change, not only about its own types.
		Arrays.asList(settingTypes).forEach(settingType -> {
			final SettingType prev = settingTypeMap.put(settingType.settingName, settingType);
		});
		settingsChangedListeners.add(listener);
	}

	private void notifyListeners(List<Setting> settings) {
		settingsChangedListeners.forEach((listener) -> listener.settingsChanged(settings));
	}

	public void setSetting(SettingType settingType, Serializable valueAsObject) {
		PersistentSetting persisted = doUpdateSetting(settingType, valueAsObject);
		// Listeners get the stored entry parsed back, so they see the value after its text round
		// trip, e.g. GROW stored as "grow" and read back as GROW.
		notifyListeners(Collections.singletonList(persisted.asSetting()));
	}

	@Override
	public List<Setting> getSettings() {
		settingsSecurity.checkRead();

		return doGetSettings();
	}

	private PersistentSetting getPersistentSetting(String settingName) {
		return settingsPersistenceProvider.getSetting(settingName);
	}

	private List<Setting> doGetSettings() {
		Collection<PersistentSetting> persistentSettings = settingsPersistenceProvider.listSettings();
		return persistentSettings.stream().map(PersistentSetting::asSetting).collect(Collectors.toList());
	}
	
	private void addSetting(List<Setting> settings, String settingName) {
		PersistentSetting persistentSetting = getPersistentSetting(settingName);
		if (persistentSetting != null) {
			settings.add(persistentSetting.asSetting());
		}
	}

	@Override
	public List<Setting> updateSettings(List<Setting> settings) {
		settingsSecurity.checkRead();
		settingsSecurity.checkWrite();
		
		// Settings with a null value are skipped rather than cleared, so null never overwrites a
		// stored value; an unregistered key is rejected before anything is stored.
		settings.stream().filter(s -> s.value != null && !settingTypeMap.containsKey(s.key)).findFirst()
				.ifPresent(s -> { throw new IllegalArgumentException("Unknown setting: " + s.key); });
		// A failure in any write stops here, before listeners are notified.
		settings.stream().filter(s -> s.value != null).forEach(s -> doUpdateSetting(s.key, (Serializable) s.value));
		// Listeners receive the request list as given, including entries skipped for a null value.
		notifyListeners(settings);
		
		// Returns every stored setting, not only the updated ones.
		return doGetSettings();
	}

	private PersistentSetting doUpdateSetting(String settingName, Serializable valueAsObject) {
		return doUpdateSetting(settingTypeMap.get(settingName), valueAsObject);
	}

	private PersistentSetting doUpdateSetting(SettingType settingType, Serializable valueAsObject) {
		PersistentSetting persistentSetting = settingType.newPersistentSetting(valueAsObject);
		return settingsPersistenceProvider.persist(persistentSetting);
	}

	/**
	 * Returns the stored value for the type, or stores and returns its default when the key is
	 * absent or holds null text.
	 */
	public Setting getOrSetDefaultSetting(SettingType settingType) {
		settingsSecurity.checkRead();
		
		PersistentSetting persistentSetting = getPersistentSetting(settingType.settingName);
		// An entry stored under another data-type name, e.g. "integer" where "long" is expected,
		// throws rather than being reinterpreted.
		if(persistentSetting != null && !persistentSetting.dataType.equals(settingType.settingDataType.toString())) {
			throw new IllegalArgumentException("Persisted data type (" + persistentSetting.dataType + ") does not match expected (" + settingType.settingDataType + ").");
		}
		
		String stringValue = persistentSetting != null ? persistentSetting.value : null;
		Serializable newValue;
		if (stringValue == null) {
			newValue = settingType.defaultValue;
			// Storing the default also notifies all listeners of it.
			setSetting(settingType, newValue);
		} else {
			newValue = settingType.settingDataType.jsonToObject(stringValue);
		}
		return new Setting(settingType, newValue);
	}

}
