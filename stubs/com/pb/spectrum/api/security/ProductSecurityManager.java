/*
 * Stand-in for the host platform's security service. Sign-in is not rebuilt: there is one user,
 * named by the system property "platform.user" (default "admin"), who is the logged-in user on
 * every thread and holds every permission that the controlled entity types are registered with.
 * A permission that a registered type does not have is denied.
 */
package com.pb.spectrum.api.security;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ProductSecurityManager {

    public static final String USER_PROPERTY = "platform.user";

    private final String username = System.getProperty(USER_PROPERTY, "admin");
    private final Map<String, Set<ProductSecurityPermission>> entityTypes = new ConcurrentHashMap<>();
    /** Controlled entities by type, each id with its parent id ("" for none). */
    private final Map<String, Map<String, String>> entities = new ConcurrentHashMap<>();

    public void registerControlledEntityType(String entityType, ProductSecurityPermission[] permissions) {
        Set<ProductSecurityPermission> registered = entityTypes.computeIfAbsent(entityType,
                type -> Collections.synchronizedSet(EnumSet.noneOf(ProductSecurityPermission.class)));
        Collections.addAll(registered, permissions);
    }

    /**
     * A null id checks the entity type as a whole.
     */
    public void checkPermission(String id, String entityType, ProductSecurityPermission permission) {
        if (!hasPermission(id, entityType, permission)) {
            throw new ProductSecurityAccessDeniedException("User " + username + " has no " + permission + " permission on "
                    + entityType + (id == null ? "" : " " + id));
        }
    }

    public boolean hasPermission(String id, String entityType, ProductSecurityPermission permission) {
        Set<ProductSecurityPermission> registered = entityTypes.get(entityType);
        return registered == null || registered.contains(permission);
    }

    public void createControlledEntity(String entityType, String id, boolean container) {
        createControlledEntity(entityType, id, null, container);
    }

    public void createControlledEntity(String entityType, String id, String parentId, boolean container) {
        entities.computeIfAbsent(entityType, type -> new ConcurrentHashMap<>()).put(id, parentId == null ? "" : parentId);
    }

    public void deleteControlledEntity(String entityType, String id) {
        Map<String, String> ofType = entities.get(entityType);
        if (ofType != null) {
            ofType.remove(id);
        }
    }

    public String getCurrentLoggedInUsername() {
        return username;
    }

    public List<AccountInfo> listUsers() {
        return Collections.singletonList(new AccountInfo(username));
    }
}
