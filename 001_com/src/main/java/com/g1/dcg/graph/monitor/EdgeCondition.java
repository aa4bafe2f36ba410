package com.g1.dcg.graph.monitor;

import javax.xml.bind.annotation.XmlType;

/**
 * This class represents a boolean expression that can be used to 'match' edges that will trigger the execution of a
 * {@link EventMonitor}.
 *
 * @see EdgeMonitor#edgeConditions
 */
@XmlType(name = "EdgeCondition")
public class EdgeCondition extends EventMonitorCondition {

    /**
     * Kept fixed so serialized edge conditions stay readable; all state is read and written by the
     * parent class.
     */
    private static final long serialVersionUID = -3646067775494634508L;

}
