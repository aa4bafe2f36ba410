/*
 * Singleton setting data type that converts AutomaticBackupSetting values to and from their JSON
 * form. Every conversion is delegated to the setting class itself, and getInstance hands out the
 * one instance built when the class loads.
 */
package com.g1.dcg.graph.schedule;

import com.g1.dcg.graph.settings.SettingDataType;

import java.io.Serializable;
import java.util.Map;

public class AutomaticBackupSettingDataType extends SettingDataType {
    public  static final String LC_NAME = "automaticbackupsetting";
    private static final AutomaticBackupSettingDataType instance = new AutomaticBackupSettingDataType();

    private AutomaticBackupSettingDataType() {}

    public static AutomaticBackupSettingDataType getInstance() {
        return instance;
    }

    @Override
    protected String getName() {
        return "AutomaticBackupSetting";
    }

    @Override
    public AutomaticBackupSetting jsonToObject(String valueAsString) {
        return AutomaticBackupSetting.fromJson(valueAsString);
    }

    @Override
    public String objectToPersistentString(Serializable valueAsObject) {
        // The value must be an AutomaticBackupSetting; any other Serializable fails this cast with
        // a ClassCastException.
        return ((AutomaticBackupSetting)valueAsObject).toJson();
    }

    @Override
    public AutomaticBackupSetting fixJsonDataValue(Serializable value) {
        // Rebuilds the setting from an already parsed map, so the value must be a Map or the cast
        // fails.
        return AutomaticBackupSetting.fromMap((Map)value);
    }

    @Override
    public String toString() {
        return getName();
    }
}
