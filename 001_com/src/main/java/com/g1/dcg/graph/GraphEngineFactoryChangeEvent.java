/*
 * A settings change event for the engine factory that hands its list of settings straight to the
 * SettingsChangeEvent constructor.
 */
package com.g1.dcg.graph;

import com.g1.dcg.graph.settings.Setting;
import com.g1.dcg.graph.settings.SettingsChangeEvent;

import java.util.List;

/**
 * Settings change event for the GraphEngineFactory.
 */
public class GraphEngineFactoryChangeEvent extends SettingsChangeEvent {
    public GraphEngineFactoryChangeEvent(List<Setting> settings) {
        super(settings);
    }
}
