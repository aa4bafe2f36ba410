/*
 * Base for node and edge monitor conditions. To the inherited Condition it adds the
 * property-changed precheck that EventMonitor puts ahead of the full condition expression, plus
 * versioned Java serialization of the condition fields. appendPrecondition is called once per
 * condition with one set shared by all conditions of a monitor, so each property is compared only
 * once per expression.
 */
package com.g1.dcg.graph.monitor;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.g1.dcg.graph.tinkerpop.expression.Condition;
import com.g1.dcg.graph.tinkerpop.expression.argument.Argument;
import com.g1.dcg.graph.tinkerpop.expression.argument.ItemPropertyArgument;
import com.g1.dcg.graph.tinkerpop.expression.operator.Operator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Set;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * This class represents a boolean expression that can be used to 'match' nodes and edges that will trigger the execution
 * of an {@link EventMonitor}.
 *
 * @see NodeMonitor
 * @see EdgeMonitor#edgeConditions
 */
@XmlType(name = "EventMonitorCondition")
@XmlSeeAlso(value = {NodeCondition.class, EdgeCondition.class})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.WRAPPER_OBJECT)
@JsonSubTypes(value = {
        @JsonSubTypes.Type(value = NodeCondition.class, name = "nodeCondition"),
        @JsonSubTypes.Type(value = EdgeCondition.class, name = "edgeCondition")
})
public abstract class EventMonitorCondition extends Condition implements Serializable {

    private static final long serialVersionUID = 388107057292431306L;
    private static final double OBJECT_VERSION = 1.0;

    // For each argument that is an ItemPropertyArgument whose value is not yet in the shared set,
    // appends the argument rendered with flag false, then " != ", then the argument rendered with
    // flag true. It returns whether anything was appended. Example: a first condition on status
    // appends the status comparison and returns true. A second condition on status and owner skips
    // status, because add returns false. It then writes " || " plus the owner comparison, because
    // the set now holds two names.
    boolean appendPrecondition(StringBuilder stringBuilder, Set<String> properties) {
        boolean addedSomething = false;
        if (argument1 != null && argument1 instanceof ItemPropertyArgument) {
            if (properties.add(argument1.value)) {
                // A set size above one means an earlier comparison has already been written,
                // possibly by another condition, so a separator is needed first.
                if (properties.size() > 1) {
                    stringBuilder.append(" || ");
                }
                argument1.appendArgument(stringBuilder, false);
                stringBuilder.append(" != ");
                argument1.appendArgument(stringBuilder, true);
                addedSomething = true;
            }
        }
        if (argument2 != null && argument2 instanceof ItemPropertyArgument) {
            if (properties.add(argument2.value)) {
                if (properties.size() > 1) {
                    stringBuilder.append(" || ");
                }
                argument2.appendArgument(stringBuilder, false);
                stringBuilder.append(" != ");
                argument2.appendArgument(stringBuilder, true);
                addedSomething = true;
            }
        }
        return addedSomething;
    }

    // Checks the version double first and rejects anything but 1.0 with IllegalArgumentException.
    // It then reads the fields in exactly the order writeObject writes them, so the two methods
    // must change together.
    private void readObject(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        double objectVersion = objectInputStream.readDouble();
        if (objectVersion != OBJECT_VERSION) {
            throw new IllegalArgumentException("Unsupported EventMonitorCondition version (expected " + OBJECT_VERSION + "): " + objectVersion);
        }
        connector = objectInputStream.readUTF();
        argument1 = (Argument) objectInputStream.readObject();
        conditionOperator = (Operator) objectInputStream.readObject();
        argument2 = (Argument) objectInputStream.readObject();
        ignoreCase = objectInputStream.readBoolean();
    }

    private void writeObject(ObjectOutputStream objectOutputStream) throws IOException {
        objectOutputStream.writeDouble(OBJECT_VERSION);
        objectOutputStream.writeUTF(connector);
        objectOutputStream.writeObject(argument1);
        objectOutputStream.writeObject(conditionOperator);
        objectOutputStream.writeObject(argument2);
        objectOutputStream.writeBoolean(ignoreCase);
    }
}
