/*
 * Settings change event that GraphAuditEventManager dispatches and listens for to apply audit
 * setting changes.
 */
package com.g1.dcg.graph.audit;

import com.g1.dcg.graph.settings.Setting;
import com.g1.dcg.graph.settings.SettingsChangeEvent;

import java.util.List;

public class GraphAuditEventChangeEvent extends SettingsChangeEvent
{
	public GraphAuditEventChangeEvent(List<Setting> settings)
	{
		super(settings);
	}
}
