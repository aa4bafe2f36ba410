package com.g1.dcg.graph.util.jaxb;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One key and value of a map, in the form {@link MapEntryList} marshals it.
 */
@XmlType(name = "MapEntry")
public class MapEntry<K, V> {

    private K key;

    private V value;

    /**
     * JAXB uses this constructor to create entries when reading.
     */
    public MapEntry() {
    }

    public MapEntry(K key, V value) {
        this.key = key;
        this.value = value;
    }

    /**
     * The element names key and value are the XML form. Renaming them changes what is written and
     * read.
     */
    @XmlElement(name = "key")
    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    @XmlElement(name = "value")
    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }
}
