/*
 * Declares historyEnabled under a RemoteManager annotation that names a bean, a runtime node
 * filter, point-to-point messaging and synchronous calls.
 */
package com.g1.dcg.graph.audit;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;

@RemoteManager(beanName = "NA.GraphAuditEventManager", nodeType = NodeFilter.Runtime, destinationType = MessageType.PointToPoint, async = false)
public interface GraphAuditEventProvider {
	boolean historyEnabled();
}
