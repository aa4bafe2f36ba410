/*
 * Models a directed, labelled graph edge with a relationship label, an optional key, a combined
 * stpId ("label:key"), subject and object nodes, and a map of other attributes. The static
 * factories build EdgeDescription instances in one of two ways: from a label and key, with the
 * stpId derived, or by splitting a given stpId at its first ':'. Property reads of reserved
 * "_stp_" names come from the identity fields, writes to them through put are refused, and all
 * other names go to the attribute map. Equality compares non-negative Long ids when both edges
 * have one, and otherwise compares stpId, subject and object.
 */
package com.g1.dcg.graph;

import com.g1.dcg.graph.operations.DcgEdgeIdentifier;
import com.g1.dcg.graph.operations.EdgeIdentifier;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public abstract class DcgEdge extends AbstractDcgContainer implements EdgeInterface, Serializable {
    /**
     * Joins label and key in an stpId; for example label "owns" and key "k1" give "owns:k1".
     */
    public static final char STP_ID_SEPARATOR = ':';

    /**
     * May stay null; getLabel then reports "(null)" instead.
     */
    protected String label      = null;
    /**
     * A null key means the stpId is the label alone, with no separator.
     */
    protected String key        = null;
    /**
     * May be null until getStpId derives and caches it from label and key.
     */
    protected String stpId      = null;
    protected NodeInterface subject  = null;
    protected NodeInterface object   = null;

    /**
     * Final and set only by the constructor, so an edge's id cannot change after creation.
     */
    private final Object id;

    /**
     * Holds every non-reserved property; put and setProperty check for the "_stp_" prefix, but
     * remove, putAll and writes through attributes() go straight to this map.
     */
    private final Map<String, Object> attributes = new HashMap<>();

    protected DcgEdge(Object id) {
        this.id = id;       // never allow id to be changed

    }

    /**
     * Create a new edge using the given edge identifier.
     *
     * @param edgeIdentifier The identifier for the edge
     */
    public static DcgEdge newEdge(EdgeIdentifier edgeIdentifier) {
        return DcgEdgeIdentifier.newDcgEdge(edgeIdentifier);
    }

    /**
     * Create a new edge using the provided intrinsic properties.
     */
    public static DcgEdge newEdge(String relationship, String key, NodeInterface subject, NodeInterface object) {
        // EdgeDescription always carries id -1, so edges made here are compared by stpId, subject
        // and object in equals.
        DcgEdge dcgEdge = new EdgeDescription();
        dcgEdge.label = relationship;
        dcgEdge.key = key;
        // With relationship "owns" and key null the stpId is "owns"; with key "k1" it is
        // "owns:k1".
        dcgEdge.stpId = calculateStpId(relationship,key);
        dcgEdge.subject = subject;
        dcgEdge.object = object;
        return dcgEdge;
    }

    /**
     * Splits the stpId at its first ':' and stores the stpId exactly as given; "owns" gives label
     * "owns" with no key, "owns:" also gives no key, and "owns:a:b" gives label "owns" with key
     * "a:b".
     */
    public static DcgEdge newEdge(String stpId, NodeInterface subject, NodeInterface object) {
        if (stpId == null) {
            throw new IllegalArgumentException("Edge stpId cannot be null.");
        }

        int delimiterIndex = stpId.indexOf(STP_ID_SEPARATOR);
        int indexIndex = delimiterIndex + 1;

        String relationship;
        String key;
        // indexOf returned -1, so there is no separator and the whole stpId is the label.
        if (indexIndex == 0) {
            relationship = stpId;
            key = null;
        } else {
            relationship = stpId.substring(0, delimiterIndex);
            if (indexIndex == stpId.length()) {
                // this edge has empty string index
                key = null;
            } else {
                key = stpId.substring(indexIndex);
            }
        }

        DcgEdge dcgEdge = new EdgeDescription();
        dcgEdge.label = relationship;
        dcgEdge.key = key;
        dcgEdge.stpId = stpId;
        dcgEdge.subject = subject;
        dcgEdge.object = object;
        return dcgEdge;
    }

    /**
     * Strips the last ":"+key from the stpId, so "owns:k1" with key "k1" gives "owns"; if ":"+key
     * does not occur, lastIndexOf gives -1 and substring throws StringIndexOutOfBoundsException.
     */
    protected static String calculateLabel(String stpId, String key) {
        String label;
        if (key == null) {
            label = stpId;
        } else {
            label = stpId.substring(0, stpId.lastIndexOf(STP_ID_SEPARATOR + key));
        }
        return label;
    }

    /* * * * * * * * EdgeInterface methods * * * * * * * * */

    @Override
    public Object getId() {
        return id;
    }

    @Override
    public String getLabel() {
        return getNonNullRelationship(label);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    @Deprecated
    public String get_stp_label() {
        return getLabel();
    }

    @Override
    @Deprecated
    public String get_stp_id() {
        return getStpId();
    }

    @Override
    public NodeInterface getSubject() {
        return subject;
    }

    @Override
    public NodeInterface getObject() {
        return object;
    }

    @Override
    public boolean isVirtual() {
        return false;
    }

    private static String getNonNullRelationship(String label) {
        String result;
        if (label == null) {
            // Placeholder text so callers of getLabel never receive null.
            result = "(null)";
        } else {
            result = label;
        }
        return result;
    }

    public static String calculateStpId(String label, String key) {
        String result = getNonNullRelationship(label);
        if (key != null) {
            result = label + STP_ID_SEPARATOR + key;
        }
        return result;
    }

    @Override
    public String getStpId() {
        // Computed once and cached; because getLabel substitutes "(null)", an edge with no label
        // and key "k1" gets "(null):k1".
        if (stpId == null) {
            stpId = calculateStpId(getLabel(),getKey());
        }
        return stpId;
    }

    /* * * * * * * * Map methods * * * * * * * * */

    @Override
    public int size() {
        return getAttributes().size();
    }

    @Override
    public boolean isEmpty() {
        return getAttributes().isEmpty();
    }

    @Override
    public boolean containsKey(String key) {
        return getAttributes().containsKey(key);
    }

    @Override
    public Object get(String key) {
        // Reserved names read the raw fields, so "_stp_id" can return null where getStpId would
        // derive a value; unrecognised "_stp_" names fall through to the attribute map.
        if (key.startsWith("_stp_")) {
            switch (key) {
                case "_stp_id":
                    return this.stpId;
                case "_stp_key":
                    return this.key;
                case "_stp_label":
                    return this.label;
                default:
                    break;
            }
        }
        return getAttributes().get(key);
    }

    @Override
    public void put(String key, Object value) {
        // Rejects every name with the reserved prefix, including ones that get does not
        // special-case.
        if (key.startsWith("_stp_")) {
            throw new IllegalArgumentException(key + " is a reserved property and cannot be modified.");
        }
        attributes.put(key, value);
    }

    @Override
    public Object getProperty(String key) {
        return get(key);
    }

    @Override
    public void setProperty(String key, Object value) {
        put(key, value);
    }

    @Override
    public void remove(String key) {
        getAttributes().remove(key);
    }

    @Override
    public void putAll(Map<String, ?> m) {
        getAttributes().putAll(m);
    }

    @Override
    public Set<String> keySet() {
        return getAttributes().keySet();
    }

    @Override
    public Set<String> keySet(CachingSecurity cachingSecurity) {
        return getAttributes(cachingSecurity).keySet();
    }

    @Override
    public Map<String, Object> attributes() {
        // Returns the live map, so changes made through it alter this edge's attributes.
        return getAttributes();
    }

    @Override
    public Map<String, Object> attributes(CachingSecurity cachingSecurity) {
        return Collections.unmodifiableMap(getAttributes(cachingSecurity));
    }

    /* * * * * * * * DcgEdge methods * * * * * * * * */

    protected Map<String, Object> getAttributes() {
        return attributes;
    }

    protected Map<String, Object> getAttributes(CachingSecurity cachingSecurity) {
        // The cachingSecurity argument is ignored here; this returns the same map as
        // getAttributes().
        return attributes;
    }

    /* * * * * * * * Object methods * * * * * * * * */

    @Override
    public int hashCode() {
        // Goes through getStpId, which may compute and cache the stpId as a side effect; the id
        // takes no part in the hash.
        int result = getStpId().hashCode();
        result = 31 * result + (subject == null ? 0 : subject.hashCode());
        result = 31 * result + (object == null ? 0 : object.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        // An edge reporting itself historic is never equal to this edge, unless it is the very
        // same instance.
        if (o == null || !(o instanceof EdgeInterface) || ((EdgeInterface) o).isHistoric()) {
            return false;
        }

        EdgeInterface other = (EdgeInterface) o;

        // Use ID for comparison.
        final Object id = getId();
        final Object otherId = other.getId();
        // Only when both ids are non-negative Longs does the id alone decide; EdgeDescription's -1
        // always falls through to the field comparison.
        if (id instanceof Long && ((Long) id).longValue() >= 0 && otherId instanceof Long && ((Long) otherId).longValue() >= 0) {
            return id.equals(otherId);
        }

        // Without non-negative ids use stpId, subject, object for comparison.
        return getStpId().equals(other.getStpId()) &&
               Objects.equals(getSubject(), other.getSubject()) &&
               Objects.equals(getObject(), other.getObject());
    }

    @Override
    public String toString() {
        // Reads the stpId field directly, so an edge whose stpId has not been computed yet prints
        // "(null)" in the middle, for example "a:x->(null)->b:y".
        return "" + getSubject() + "->" + (stpId == null ? "(null)" : stpId) + "->" + getObject();
    }
}
