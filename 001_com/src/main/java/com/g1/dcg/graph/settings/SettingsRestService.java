/*
 * Exposes settings over HTTP at /settings. GET returns all settings as JSON, and POST applies a
 * JSON list of updates and returns the full resulting list. Runtime failures are logged as
 * warnings and rethrown unchanged.
 */
package com.g1.dcg.graph.settings;

import com.g1.dcg.graph.stream.AbstractRestService;
import com.g1.dcg.manager.Manager;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Path("/settings")
@Manager
public class SettingsRestService extends AbstractRestService {
    private static final Log log = LogFactory.getLog(SettingsRestService.class);

	private SettingsProvider settingsProvider;

	public void setSettingsProvider(SettingsProvider settingsProvider) {
		this.settingsProvider = settingsProvider;
	}

	@GET
    @Path("")
    @Produces({MediaType.APPLICATION_JSON})
	public Response getSettings() {
		try {
			return asResponse(settingsProvider.getSettings());
		} catch (RuntimeException e) {
			log.warn("Exception getting setting", e);
			throw e;
		}
	}

	@POST
    @Path("")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
	public Response updateSettings(List<Setting> settings) {
		try {
			return asResponse(settingsProvider.updateSettings(convertSettingsFromJSON(settings)));
		} catch (RuntimeException e) {
			log.warn("Exception updating settings", e);
			throw e;
		}
	}

	private List<Setting> convertSettingsFromJSON(List<Setting> settings) {
		// Converts each element in place from its JSON form, e.g. "block" to BLOCK, or a number 5
		// to 5L for a long setting. An unknown dataType throws before the provider is called.
		settings.forEach(Setting::fixJsonDataValue);
		return settings;
	}

}
