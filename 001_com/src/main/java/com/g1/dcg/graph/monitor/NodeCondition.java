package com.g1.dcg.graph.monitor;

import javax.xml.bind.annotation.XmlType;

/**
 * Condition for a node event monitor
 * 
 *
 */
@XmlType(name = "NodeCondition")
public class NodeCondition extends com.g1.dcg.graph.monitor.EventMonitorCondition {

    private static final long serialVersionUID = -2964789745665601524L;
}
