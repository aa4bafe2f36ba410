/*
 * Base type for the operands of a condition, serialized through JAXB, Jackson and Java
 * serialization. Each subclass renders itself as script text through appendArgument and reads its
 * runtime value through getValue. The field value holds either a property name or a literal,
 * depending on the subclass. getProperty supplies the shared lookup, with fallbacks for built-in
 * "_stp_" names.
 */
package com.g1.dcg.graph.tinkerpop.expression.argument;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.g1.dcg.graph.DcgEdge;
import com.g1.dcg.graph.DcgNode;
import com.g1.dcg.graph.DcgPropertyContainer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Argument")
@XmlSeeAlso({ ItemPropertyArgument.class, LiteralArgument.class, SourceNodePropertyArgument.class, TargetNodePropertyArgument.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.WRAPPER_OBJECT)
@JsonSubTypes({
        // The As.WRAPPER_OBJECT setting makes JSON wrap the fields in the subtype name, for
        // example {"literalArgument":{"value":"x"}}.
        @JsonSubTypes.Type(value = ItemPropertyArgument.class, name = "itemPropertyArgument"),
        @JsonSubTypes.Type(value = LiteralArgument.class, name = "literalArgument"),
        @JsonSubTypes.Type(value = SourceNodePropertyArgument.class, name = "sourceNodePropertyArgument"),
        @JsonSubTypes.Type(value = TargetNodePropertyArgument.class, name = "targetNodePropertyArgument")
})
public abstract class Argument implements Serializable {

    // Java serialization goes through readObject and writeObject below, which write only a version
    // number and value.
    private static final long serialVersionUID = -4290158979109995478L;

    private static final double OBJECT_VERSION = 1.0;

    public String value;

    Argument() {}

    public abstract StringBuilder appendArgument(StringBuilder stringBuilder, boolean useValueAfterUpdate);

    public abstract Object getValue(DcgPropertyContainer item);

    // A property stored on the item wins; only when the lookup returns null does a name starting
    // with "_stp_" fall back to the item's built-in attributes, and an unknown "_stp_" name yields
    // null.
    Object getProperty(DcgPropertyContainer item) {
        String propertyName = value;

        Object propertyValue = item.get(propertyName);
        if (propertyValue == null && propertyName.startsWith("_stp_")) {
            switch (propertyName) {
                case "_stp_id" -> propertyValue = getStpId(item);
                case "_stp_type" -> propertyValue = getStpType(item);
                case "_stp_label" -> propertyValue = getStpLabel(item);
                case "_stp_key" -> propertyValue = getStpKey(item);
            }
        }
        return propertyValue;

    }

    // Both branches return the same call, but any container that is neither an edge nor a node is
    // still rejected.
    private String getStpId(DcgPropertyContainer item) {
        if (item instanceof DcgEdge) {
            return item.getStpId();
        } else if (item instanceof DcgNode) {
            return item.getStpId();
        } else {
            throw new IllegalArgumentException("Unsupported item type: " + item.getClass().getName());
        }
    }

    // Edges have no type here, so "_stp_type" resolves to null for them.
    private String getStpType(DcgPropertyContainer item) {
        if (item instanceof DcgEdge) {
            return null;
        } else if (item instanceof DcgNode) {
            return ((DcgNode) item).getType();
        } else {
            throw new IllegalArgumentException("Unsupported item type: " + item.getClass().getName());
        }
    }

    // The label resolves to an edge's label or to a node's name.
    private String getStpLabel(DcgPropertyContainer item) {
        if (item instanceof DcgEdge) {
            return ((DcgEdge) item).getLabel();
        } else if (item instanceof DcgNode) {
            return ((DcgNode) item).getName();
        } else {
            throw new IllegalArgumentException("Unsupported item type: " + item.getClass().getName());
        }
    }

    // Only edges carry a key; nodes yield null.
    private String getStpKey(DcgPropertyContainer item) {
        if (item instanceof DcgEdge) {
            return ((DcgEdge) item).getKey();
        } else if (item instanceof DcgNode) {
            return null;
        } else {
            throw new IllegalArgumentException("Unsupported item type: " + item.getClass().getName());
        }
    }

    private void readObject(ObjectInputStream objectInputStream) throws IOException {
        // The stream must begin with the exact version double, or reading fails before value is
        // touched.
        double objectVersion = objectInputStream.readDouble();
        if (objectVersion != OBJECT_VERSION) {
            throw new IllegalArgumentException("Unsupported EventMonitorCondition version (expected " + OBJECT_VERSION + "): " + objectVersion);
        }

        value = objectInputStream.readUTF();
    }

    private void writeObject(ObjectOutputStream objectOutputStream) throws IOException {
        objectOutputStream.writeDouble(OBJECT_VERSION);
        // writeUTF writes a length-prefixed modified UTF-8 string, which limits value to 65535
        // encoded bytes.
        objectOutputStream.writeUTF(value);
    }
}
