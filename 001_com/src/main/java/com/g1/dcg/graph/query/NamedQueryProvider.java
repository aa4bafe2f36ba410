/*
 * Remote contract for saved-query storage and its security bookkeeping, keyed by model or graph
 * name. The annotation exposes it under bean name NA.namedQueryManager as synchronous
 * point-to-point calls to configuration nodes. NamedQueryManager implements it, and NamedQuery
 * resolves saved queries through it.
 */
package com.g1.dcg.graph.query;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;

import java.util.Collection;
import java.util.Map;

@RemoteManager(beanName = "NA.namedQueryManager", nodeType = NodeFilter.Configuration, destinationType = MessageType.PointToPoint, async = false)
public interface NamedQueryProvider {
    Map<String, NamedQueryEntity> getNamedQueryMap(String graphName, boolean includeRuleQueries, boolean includeCustomQQueries);
    NamedQueryEntity getQuery(String modelName, String queryName);
    void saveQuery(String modelName, String queryName, NamedQueryEntity query);
    Collection<String> listQueryNames(String modelName);
    QueryPermissions getQueryPermissions(String modelName);
    void deleteQuery(String modelName, String queryName);
    /**
     * Notifications that keep security entities in step with the model and query lifecycle.
     */
    void createdModel(String modelName);
    void deletedModel(String modelName);
    void createdQuery(String modelName, String queryName);
    void createSecurityEntities(String modelName);
    void copy(String oldModelName, String newModelName);
}
