package com.g1.dcg.graph.theme;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;

/**
 * Persistent holder for a theme: its content as UTF-8 bytes, identified by the theme name.
 */
@NodeEntity(name = "graph_theme")
public class PersistentTheme implements Serializable {

	/**
	 * The theme name is the identity, so persisting the same name again overwrites that theme.
	 */
	@Id
	public String name;

	@Property
	public byte[] themeXML;

	public PersistentTheme() {
	}

	public PersistentTheme(String name, byte[] themeXML) {
		this.name = name;
		// The array is stored as given, not copied, so later changes by the caller show in this
		// theme.
		this.themeXML = themeXML;
	}

	@Override
	public String toString() {
		// Concatenation prints a null name as "null" instead of throwing.
		return "" + name;
	}
}
