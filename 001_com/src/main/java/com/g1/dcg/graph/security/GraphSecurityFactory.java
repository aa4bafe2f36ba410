/*
 * Builds GraphSecurity objects that all share the one product security manager passed in, each
 * bound to a different security type name. Each call returns a fresh instance, so callers hold
 * their own wrapper. The type string alone decides which registered permissions a check or entity
 * change refers to.
 */
package com.g1.dcg.graph.security;

import com.pb.spectrum.api.security.ProductSecurityManager;

public class GraphSecurityFactory {
    /**
     * The model admin and model metadata names are public, so other code can refer to those types
     * directly; the remaining type names are private to this factory.
     */
    public static final String MODEL_ADMIN_SECURITY_TYPE = "Master Data Hub.Model Admin";
    public static final String MODEL_METADATA_SECURITY_TYPE = "Master Data Hub.Model Metadata";
    private static final String THEME_ADMIN_SECURITY_TYPE = "Master Data Hub.Theme Admin";
    private static final String MONITOR_ADMIN_SECURITY_TYPE = "Master Data Hub.Monitor Admin";
    private static final String MODEL_ALGORITHM_SECURITY_TYPE = "Master Data Hub.Algorithms";
    private static final String QUERY_ADMIN_SECURITY_TYPE = "Master Data Hub.Query Admin";
    private static final String ENTITY_PROFILE_REPORT_ADMIN_SECURITY_TYPE = "Master Data Hub.Entity Profile Report Admin";

    private final ProductSecurityManager productSecurityManager;

    public GraphSecurityFactory(ProductSecurityManager productSecurityManager) {
        this.productSecurityManager = productSecurityManager;
    }

    /**
     * Binds the shared manager to the model admin type; the other new... methods differ only in
     * the type string they pass.
     */
    public GraphSecurity newModelSecurity() {
        return new GraphSecurity(productSecurityManager, MODEL_ADMIN_SECURITY_TYPE);
    }

    public GraphSecurity newModelMetadataSecurity() {
        return new GraphSecurity(productSecurityManager, MODEL_METADATA_SECURITY_TYPE);
    }

    public GraphSecurity newThemeSecurity() {
        return new GraphSecurity(productSecurityManager, THEME_ADMIN_SECURITY_TYPE);
    }

    public GraphSecurity newMonitorSecurity() {
        return new GraphSecurity(productSecurityManager, MONITOR_ADMIN_SECURITY_TYPE);
    }

    public GraphSecurity newAlgorithmSecurity() {
        return new GraphSecurity(productSecurityManager, MODEL_ALGORITHM_SECURITY_TYPE);
    }

    public GraphSecurity newQuerySecurity() {
        return new GraphSecurity(productSecurityManager, QUERY_ADMIN_SECURITY_TYPE);
    }

    public GraphSecurity newEntityProfileReportSecurity() {
        return new GraphSecurity(productSecurityManager, ENTITY_PROFILE_REPORT_ADMIN_SECURITY_TYPE);
    }
}
