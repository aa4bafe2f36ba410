/*
 * Keeps named visual queries per model and enforces per-query permissions, combining
 * VisualQueryPersistenceManager for storage with a query GraphSecurity for the checks. Each query
 * is registered with security under the id model[Query].name, as a leaf of the model's entity.
 * start must run after both setters, because it builds the security object from the product
 * security manager and every other method depends on it. The get, save, list, delete and
 * createSecurityEntities methods are synchronized on the instance.
 */
package com.g1.dcg.graph.visualquery;

import com.g1.dcg.graph.query.QueryFlag;
import com.g1.dcg.graph.query.QueryPermissions;
import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.security.GraphSecurityFactory;
import com.g1.dcg.graph.util.FilteringCollection;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class VisualQueryManager implements VisualQueryProvider {
	private VisualQueryPersistenceManager visualQueryPersistenceManager;
	private ProductSecurityManager productSecurityManager;
	private GraphSecurity querySecurity;

	public void start() {
		querySecurity = new GraphSecurityFactory(productSecurityManager)
				.newQuerySecurity();
		querySecurity.registerSecurityType();
	}

	public void setVisualQueryPersistenceManager(
			VisualQueryPersistenceManager visualQueryPersistenceManager) {
		this.visualQueryPersistenceManager = visualQueryPersistenceManager;
	}

	public void setProductSecurityManager(
			ProductSecurityManager productSecurityManager) {
		this.productSecurityManager = productSecurityManager;
	}

	@Override
	public synchronized VisualQueryEntity getQuery(String modelName,
			String queryName) {
		querySecurity.checkRead(getQuerySecurityId(modelName, queryName));
		return visualQueryPersistenceManager.getQueryXml(modelName, queryName);
	}

	/**
	 * An existing query needs write permission on its own id; a new query needs create permission
	 * on the model. The security leaf for a new query is registered only after persist returns.
	 */
	@Override
	public synchronized void saveQuery(String modelName, String queryName,
			VisualQueryEntity query) {
		// A lookup that matches zero rows, or more than one, returns null, so the query is treated
		// as new.
		final boolean exists = visualQueryPersistenceManager.getQueryXml(
				modelName, queryName) != null;
		if (exists) {
			querySecurity.checkWrite(getQuerySecurityId(modelName, queryName));
		} else {
			querySecurity.checkCreate(modelName);
		}

		visualQueryPersistenceManager.persist(modelName, queryName, query);

		if (!exists) {
			createdQuery(modelName, queryName);
		}
	}

	@Override
	public synchronized Collection<String> listQueryNames(String modelName) {
		// Names the caller cannot read are dropped. A runtime error from the security check counts
		// as no read access instead of failing the whole listing.
		Collection<String> temp = new FilteringCollection<String>(visualQueryPersistenceManager.listQueryNames(modelName), (s1) -> {
			try {
				return querySecurity.hasRead(getQuerySecurityId(modelName, s1));
			} catch (RuntimeException ignore) {
        return false;
      }
		});

		ArrayList<String> result = new ArrayList<String>();
		for (String s : temp) {
			result.add(s);
		}
		return result;
	}

	@Override
	public QueryPermissions getQueryPermissions(String modelName) {
		QueryPermissions queryPermissions = new QueryPermissions();
		if (querySecurity.hasCreate(modelName)) {
			queryPermissions.flag += ProductSecurityPermission.CREATE.getMask();
		}

		final List<QueryFlag> queryFlags = new ArrayList<QueryFlag>();
		for (String queryName : listQueryNames(modelName)) {
			Integer flag = 0;
			flag += querySecurity.hasRead(getQuerySecurityId(modelName,
					queryName)) ? ProductSecurityPermission.READ.getMask() : 0;
			flag += querySecurity.hasWrite(getQuerySecurityId(modelName,
					queryName)) ? ProductSecurityPermission.WRITE.getMask() : 0;
			flag += querySecurity.hasCreate(getQuerySecurityId(modelName,
					queryName)) ? ProductSecurityPermission.CREATE.getMask() : 0;
			flag += querySecurity.hasDelete(getQuerySecurityId(modelName,
					queryName)) ? ProductSecurityPermission.DELETE.getMask() : 0;
			queryFlags.add(new QueryFlag(queryName, flag));
		}
		queryPermissions.queryFlags = queryFlags;
		return queryPermissions;
	}

	/**
	 * For example, model g and query q give g[Query].q.
	 */
	private String getQuerySecurityId(String modelName, String queryName) {
		return modelName + "[Query]." + queryName;
	}

	/**
	 * Checks delete permission, removes the stored row, then removes the query's security entity,
	 * in that order.
	 */
	@Override
	public synchronized void deleteQuery(String modelName, String queryName) {
		querySecurity.checkDelete(getQuerySecurityId(modelName, queryName));
		visualQueryPersistenceManager.remove(modelName, queryName);
		querySecurity.deleteModelEntity(getQuerySecurityId(modelName, queryName));
	}

	@Override
	public void createdModel(String modelName) {
		querySecurity.createEntity(modelName);
	}

	/**
	 * Deletes only the queries the caller can read, and each deletion needs delete permission. The
	 * model's security entity is removed afterwards.
	 */
	@Override
	public void deletedModel(String modelName) {
		for (String queryName : listQueryNames(modelName)) {
			deleteQuery(modelName, queryName);
		}
		querySecurity.deleteModelEntity(modelName);
	}

	@Override
	public void createdQuery(String modelName, String queryName) {
		querySecurity.createEntityLeaf(getQuerySecurityId(modelName, queryName),
				modelName);
	}

	/**
	 * Registers the model and every stored query with security. It reads the stored names
	 * directly, without the read filter that listQueryNames applies.
	 */
	@Override
	public synchronized void createSecurityEntities(String modelName) {
		createdModel(modelName);
		for (String queryName : visualQueryPersistenceManager
				.listQueryNames(modelName)) {
			createdQuery(modelName, queryName);
		}
	}

	/**
	 * Copies only the queries the caller can read, through saveQuery. Each copy therefore needs
	 * create or write permission on newModelName, and a new copy is registered with security.
	 */
	@Override
	public void copy(String modelName, String newModelName) {
		Collection<PersistentVisualQuery> listPersistentQueries = visualQueryPersistenceManager.listPersistentQueries(modelName);
		Collection<String> readableNames = listQueryNames(modelName);
		for (PersistentVisualQuery pnq : listPersistentQueries) {
			if (!readableNames.contains(pnq.queryName)) {
				continue;
			}
			saveQuery(newModelName, pnq.queryName, pnq.visualQueryEntity);
		}
	}

}
