/*
 * Defines how named visual queries and their security entities are managed per model. It is
 * exposed as a remote manager on configuration nodes, using synchronous point-to-point messaging.
 * VisualQueryManager implements it.
 */
package com.g1.dcg.graph.visualquery;

import com.g1.dcg.graph.query.QueryPermissions;
import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;

import java.util.Collection;

/**
 * Defines methods dealing with visual queries.
 */
@RemoteManager(beanName = "NA.visualQueryManager", nodeType = NodeFilter.Configuration, destinationType = MessageType.PointToPoint, async = false)
public interface VisualQueryProvider {
    VisualQueryEntity getQuery(String modelName, String queryName);

    void saveQuery(String modelName, String queryName, VisualQueryEntity query);

    Collection<String> listQueryNames(String modelName);

    QueryPermissions getQueryPermissions(String modelName);

    void deleteQuery(String modelName, String queryName);

    /**
     * In VisualQueryManager these callbacks register or remove security entities only, except
     * deletedModel, which also deletes the readable queries.
     */
    void createdModel(String modelName);
    
    void deletedModel(String modelName);

    void createdQuery(String modelName, String queryName);

    void createSecurityEntities(String modelName);
    
    void copy(String modelName, String newModelName);
}
