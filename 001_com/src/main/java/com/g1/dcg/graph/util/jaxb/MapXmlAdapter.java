package com.g1.dcg.graph.util.jaxb;

import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB adapter that converts between a map and its {@link MapEntryList} form.
 */
public class MapXmlAdapter<K, V> extends XmlAdapter<MapEntryList<K, V>, Map<K, V>> {

	@Override
	public Map<K, V> unmarshal(MapEntryList<K, V> v) throws Exception {
		// A null argument throws NullPointerException.
		return v.toMap();
	}

	@Override
	public MapEntryList<K, V> marshal(Map<K, V> v) throws Exception {
		// The entries reflect the map at the moment of the call; later changes to the map are not
		// seen.
		return new MapEntryList<K, V>(v);
	}

}
