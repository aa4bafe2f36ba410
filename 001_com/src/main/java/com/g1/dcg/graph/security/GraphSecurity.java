/*
 * Pairs a product security manager with one security type name, so every permission check,
 * permission test and controlled-entity change for that type goes through one object. The type is
 * registered either with the read, create, write and delete permissions or with execute alone.
 * Entities are created as roots or under a parent id. Deletion is held back while audit history is
 * kept, unless it is forced.
 */
package com.g1.dcg.graph.security;

import com.g1.dcg.graph.audit.GraphAuditEventManager;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;

public class GraphSecurity implements GraphSecurityChecker {
    private final ProductSecurityManager productSecurityManager;
    private final String                 securityType;

    /**
     * Package-private, so instances come from GraphSecurityFactory or other code in this package.
     */
    GraphSecurity(ProductSecurityManager productSecurityManager, String securityType) {
        this.productSecurityManager = productSecurityManager;
        this.securityType = securityType;
    }

    /**
     * Registers the four data permissions for this type name; registerExecuteSecurityType
     * registers only execute for the same name.
     */
    public void registerSecurityType() {
        productSecurityManager.registerControlledEntityType(securityType,
                new ProductSecurityPermission[]{ProductSecurityPermission.READ,
                        ProductSecurityPermission.CREATE,
                        ProductSecurityPermission.WRITE,
                        ProductSecurityPermission.DELETE});
    }

    public void registerExecuteSecurityType() {
        productSecurityManager.registerControlledEntityType(securityType,
                new ProductSecurityPermission[]{ProductSecurityPermission.EXECUTE});
    }

    public void checkCreate(String id) {
        productSecurityManager.checkPermission(id, securityType, ProductSecurityPermission.CREATE);
    }

    public void checkDelete(String id) {
        productSecurityManager.checkPermission(id, securityType, ProductSecurityPermission.DELETE);
    }

    public void checkRead(String id) {
        productSecurityManager.checkPermission(id, securityType, ProductSecurityPermission.READ);
    }

    public void checkWrite(String id) {
        productSecurityManager.checkPermission(id, securityType, ProductSecurityPermission.WRITE);
    }

    /**
     * Boolean counterpart of checkRead, answered by the manager's hasPermission rather than
     * checkPermission; the other has... methods follow the same pattern.
     */
    public boolean hasRead(String id) {
        return productSecurityManager.hasPermission(id, securityType, ProductSecurityPermission.READ);
    }

    public boolean hasWrite(String id) {
        return productSecurityManager.hasPermission(id, securityType, ProductSecurityPermission.WRITE);
    }

    public boolean hasCreate(String id) {
        return productSecurityManager.hasPermission(id, securityType, ProductSecurityPermission.CREATE);
    }

    public boolean hasDelete(String id) {
        return productSecurityManager.hasPermission(id, securityType, ProductSecurityPermission.DELETE);
    }

    public void checkExecute(String id) {
        productSecurityManager.checkPermission(id, securityType, ProductSecurityPermission.EXECUTE);
    }

    /**
     * Creates a root entity with no parent, passing true as the last argument, as createEntity(id,
     * parentId) also does.
     */
    public void createEntity(String id) {
        productSecurityManager.createControlledEntity(securityType, id, true);
    }

    public void createEntity(String id, String parentId) {
        productSecurityManager.createControlledEntity(securityType, id, parentId, true);
    }

    /**
     * Differs from createEntity(id, parentId) only in passing false instead of true as the last
     * argument.
     */
    public void createEntityLeaf(String id, String parentId) {
        productSecurityManager.createControlledEntity(securityType, id, parentId, false);
    }

    /**
     * Non-forced delete, so the entry is kept whenever audit history is being maintained.
     */
    public void deleteModelEntity(String id) {
        deleteModelEntity(id, false);
    }

    public void deleteModelEntity(String id, boolean force) {
        // Example: with history maintained and force false, nothing is deleted; with force true,
        // or with history off, the entry is removed.
        if (force || !GraphAuditEventManager.maintainingHistory()) {
            productSecurityManager.deleteControlledEntity(securityType, id);
        }
    }

    public String getCurrentLoggedInUsername() {
        return productSecurityManager.getCurrentLoggedInUsername();
    }

    @Override
    public String toString() {
        return securityType;
    }
}
