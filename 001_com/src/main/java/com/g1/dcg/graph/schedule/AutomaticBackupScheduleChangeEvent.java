/*
 * Settings change event for the automatic backup schedule, which AutomaticBackupScheduleManager
 * both dispatches and listens for.
 */
package com.g1.dcg.graph.schedule;

import com.g1.dcg.graph.settings.Setting;
import com.g1.dcg.graph.settings.SettingsChangeEvent;

import java.util.Collections;
import java.util.List;

public class AutomaticBackupScheduleChangeEvent extends SettingsChangeEvent {

    public AutomaticBackupScheduleChangeEvent(List<Setting> settings) {
        super(settings);
    }

    public AutomaticBackupScheduleChangeEvent(Setting setting) {
        // Wraps a single setting in an immutable one-element list.
        this(Collections.singletonList(setting));
    }

}
