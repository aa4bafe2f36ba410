/*
 * Guards saved-query storage with per-query security. Each read, save, list and delete checks
 * permissions on an id of the form model[Query].name before calling NamedQueryPersistenceManager,
 * and creating or deleting queries and models keeps the matching security entities in step. start
 * must run after setProductSecurityManager, since it builds the query security from that manager
 * and the other methods use it. Listing filters by read permission, so copy, deletedModel and
 * getNamedQueryMap act only on queries the caller can read.
 */
package com.g1.dcg.graph.query;

import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.security.GraphSecurityFactory;
import com.g1.dcg.graph.util.FilteringCollection;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NamedQueryManager implements NamedQueryProvider {
    private NamedQueryPersistenceManager namedQueryPersistenceManager;
    private ProductSecurityManager productSecurityManager;
    private GraphSecurity querySecurity;

    /**
     * Builds the security object once; until this runs, querySecurity is null.
     */
    public void start() {
        querySecurity = new GraphSecurityFactory(productSecurityManager).newQuerySecurity();
        querySecurity.registerSecurityType();
    }

    public void setNamedQueryPersistenceManager(NamedQueryPersistenceManager namedQueryPersistenceManager) {
        this.namedQueryPersistenceManager = namedQueryPersistenceManager;
    }

    public void setProductSecurityManager(ProductSecurityManager productSecurityManager) {
        this.productSecurityManager = productSecurityManager;
    }

    @Override
    public synchronized NamedQueryEntity getQuery(String modelName, String queryName) {
        querySecurity.checkRead(getQuerySecurityId(modelName, queryName));
        return namedQueryPersistenceManager.getQueryXml(modelName, queryName);
    }

    @Override
    public synchronized void saveQuery(String modelName, String queryName, NamedQueryEntity query) {
        // Existence picks the check: overwriting an existing query needs write permission on that
        // query, while a new one needs create permission on the model. The security leaf is
        // registered only after a new query has been persisted.
        boolean exists = namedQueryPersistenceManager.getQueryXml(modelName, queryName) != null;
        if (exists) {
            querySecurity.checkWrite(getQuerySecurityId(modelName, queryName));
        } else {
            querySecurity.checkCreate(modelName);
        }
        namedQueryPersistenceManager.persist(modelName, queryName, query);
        if (!exists) {
            createdQuery(modelName, queryName);
        }
    }

    @Override
    public synchronized Collection<String> listQueryNames(String modelName) {
        // A query whose permission lookup throws is treated as unreadable instead of failing the
        // whole listing.
        Collection<String> temp = new FilteringCollection<String>(namedQueryPersistenceManager.listQueryNames(modelName), name -> {
            try {
                return querySecurity.hasRead(getQuerySecurityId(modelName, name));
            } catch (RuntimeException ignore) {
                return false;
            }
        });
        ArrayList<String> result = new ArrayList<String>();
        for (String s : temp) result.add(s);
        return result;
    }

    @Override
    public QueryPermissions getQueryPermissions(String modelName) {
        // Flags are summed masks: the model-level create bit goes in queryPermissions.flag, and
        // each listed query gets the read, write, create and delete bits it holds. This method is
        // not synchronized itself, but listQueryNames is.
        QueryPermissions queryPermissions = new QueryPermissions();
        if (querySecurity.hasCreate(modelName)) {
            queryPermissions.flag += ProductSecurityPermission.CREATE.getMask();
        }
        List<QueryFlag> queryFlags = new ArrayList<QueryFlag>();
        for (String queryName : listQueryNames(modelName)) {
            Integer flag = 0;
            flag += querySecurity.hasRead(getQuerySecurityId(modelName, queryName)) ? ProductSecurityPermission.READ.getMask() : 0;
            flag += querySecurity.hasWrite(getQuerySecurityId(modelName, queryName)) ? ProductSecurityPermission.WRITE.getMask() : 0;
            flag += querySecurity.hasCreate(getQuerySecurityId(modelName, queryName)) ? ProductSecurityPermission.CREATE.getMask() : 0;
            flag += querySecurity.hasDelete(getQuerySecurityId(modelName, queryName)) ? ProductSecurityPermission.DELETE.getMask() : 0;
            queryFlags.add(new QueryFlag(queryName, flag));
        }
        queryPermissions.queryFlags = queryFlags;
        return queryPermissions;
    }

    private String getQuerySecurityId(String modelName, String queryName) {
        // Example: model sales and query q1 give sales[Query].q1.
        return modelName + "[Query]." + queryName;
    }

    @Override
    public synchronized void deleteQuery(String modelName, String queryName) {
        // Delete permission is checked first, then the stored row is removed, then its security
        // entity.
        querySecurity.checkDelete(getQuerySecurityId(modelName, queryName));
        namedQueryPersistenceManager.remove(modelName, queryName);
        querySecurity.deleteModelEntity(getQuerySecurityId(modelName, queryName));
    }

    @Override
    public void createdModel(String modelName) {
        querySecurity.createEntity(modelName);
    }

    @Override
    public void deletedModel(String modelName) {
        // Only queries the caller can read are listed, and each still needs delete permission,
        // before the model's own security entity is removed.
        for (String queryName : listQueryNames(modelName)) {
            deleteQuery(modelName, queryName);
        }
        querySecurity.deleteModelEntity(modelName);
    }

    @Override
    public void createdQuery(String modelName, String queryName) {
        querySecurity.createEntityLeaf(getQuerySecurityId(modelName, queryName), modelName);
    }

    @Override
    public synchronized void createSecurityEntities(String modelName) {
        createdModel(modelName);
        // Uses the unfiltered store listing, so every stored query with an entity gets a security
        // leaf, whatever the caller can read.
        for (String queryName : namedQueryPersistenceManager.listQueryNames(modelName)) {
            createdQuery(modelName, queryName);
        }
    }

    @Override
    public void copy(String modelName, String newModelName) {
        // Copies only readable queries; saveQuery on the new model then applies the create or
        // write check there and registers security for new names.
        Collection<PersistentNamedQuery> listPersistentQueries = namedQueryPersistenceManager.listPersistentQueries(modelName);
        Collection<String> readableNames = listQueryNames(modelName);
        for (PersistentNamedQuery pnq : listPersistentQueries) {
            if (!readableNames.contains(pnq.queryName)) {
                continue;
            }
            saveQuery(newModelName, pnq.queryName, pnq.namedQueryEntity);
        }
    }

    @Override
    public Map<String, NamedQueryEntity> getNamedQueryMap(String graphName, boolean includeRuleQueries, boolean includeCustomQQueries) {
        Map<String, NamedQueryEntity> map = new HashMap<>();
        Collection<String> qnames = listQueryNames(graphName);
        if (qnames == null) {
            return map;
        }
        qnames.forEach(n -> {
            NamedQueryEntity nqe = getQuery(graphName, n);
            // The non-short-circuit | evaluates both sides; a query is kept when it holds a model
            // of a kind the caller asked for.
            boolean b = (nqe.ruleQuery != null && includeRuleQueries) | (nqe.customQuery != null && includeCustomQQueries);
            if (b) map.put(n, nqe);
        });
        return map;
    }
}
