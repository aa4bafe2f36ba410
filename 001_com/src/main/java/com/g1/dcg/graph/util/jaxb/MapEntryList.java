package com.g1.dcg.graph.util.jaxb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps a collection of MapEntry<K,V> for use in classes that have maps within them.
 * This is done so that you don't need to specify an XmlElementWrapper (and a mapEntries variable).
 * 
 * You can have maps without having to do  something special on your field (these work transparently with unmarshal
 * and marshal operations). Just make sure you have a getter/setter for the "mapEntry" XmlElement.
 */
@XmlType(name = "MapEntryList")
public class MapEntryList<K, V> {

	private List<MapEntry<K, V>> mapEntries;

	public MapEntryList() {
        mapEntries = new ArrayList<MapEntry<K, V>>();
    }

    /**
     * A null map throws NullPointerException. Entry order follows the map's own iteration order.
     */
    public MapEntryList(Map<K, V> map) {
        mapEntries = new ArrayList<MapEntry<K, V>>(map.size());
        for (K key : map.keySet()) {
            // Each key triggers a second lookup through map.get.
            mapEntries.add(new MapEntry<K, V>(key, map.get(key)));
        }
    }

    public Map<K, V> toMap() {
        // Duplicate keys in the entry list keep the last value. A null list, which setMapEntries
        // allows, throws NullPointerException.
        Map<K, V> map = new HashMap<K, V>(mapEntries.size());
        for (MapEntry<K, V> mapEntry : mapEntries) {
            map.put(mapEntry.getKey(), mapEntry.getValue());
        }
        return map;
    }

    /**
     * The element name "mapEntry" is what appears in the XML for each entry.
     */
    @XmlElement(name = "mapEntry")
    public List<MapEntry<K, V>> getMapEntries() {
        return mapEntries;
    }

    public void setMapEntries(List<MapEntry<K, V>> mapEntries) {
        this.mapEntries = mapEntries;
    }

}
