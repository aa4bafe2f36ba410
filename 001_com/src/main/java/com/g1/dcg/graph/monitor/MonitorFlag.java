/*
 * Pairs a monitor name with a permission integer; getMonitorPermissions builds it by adding the
 * READ, WRITE, CREATE and DELETE masks the caller holds.
 */
package com.g1.dcg.graph.monitor;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(name = "MonitorFlag")
public class MonitorFlag implements Serializable {

    /**
     * Name of the monitor
     */
    public String monitorName;

    /**
     * Permission flag int
     */
    public Integer flag;

    /**
     * JAXB needs this no-argument constructor to unmarshal.
     */
    public MonitorFlag() {}

    public MonitorFlag(String monitorName, Integer flag) {
        this.monitorName = monitorName;
        this.flag = flag;
    }

}
