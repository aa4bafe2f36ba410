package com.g1.dcg.graph.monitor;

import java.io.Serializable;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Monitor permission flags for the name for the model/entity
 * 
 *
 */
@XmlRootElement
@XmlType(name = "MonitorPermissions")
public class MonitorPermissions implements Serializable {

    /**
     * Permission flag int
     */
    public Integer flag = 0;

    /**
     * Permission flags per monitor
     */
    @XmlElementWrapper
    @XmlElement(name = "MonitorFlag")
    public Collection<MonitorFlag> monitorFlags;
}
