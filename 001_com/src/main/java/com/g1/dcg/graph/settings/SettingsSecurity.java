/*
 * Registers one controlled entity type with READ and WRITE permissions when constructed, then
 * checks the caller's permission on that type for each read or write. SettingsManager builds it in
 * start and calls checkRead, adding checkWrite for updates.
 */
package com.g1.dcg.graph.settings;

import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;

class SettingsSecurity {

    private static final String DATA_HUB_ADMINISTRATION_SECURITY_TYPE = "Master Data Hub.Administration";
	private final ProductSecurityManager productSecurityManager;

	SettingsSecurity(ProductSecurityManager productSecurityManager) {
        this.productSecurityManager = productSecurityManager;
        registerSecurityType();
    }

    private void registerSecurityType() {
        final String entityType = DATA_HUB_ADMINISTRATION_SECURITY_TYPE;
        // Only these two permissions are registered, matching the two checks below.
        final ProductSecurityPermission[] permissions = { ProductSecurityPermission.READ, ProductSecurityPermission.WRITE };
		productSecurityManager.registerControlledEntityType(entityType, permissions);
    }

    void checkRead() {
        productSecurityManager.checkPermission(null, DATA_HUB_ADMINISTRATION_SECURITY_TYPE, ProductSecurityPermission.READ);
    }

    void checkWrite() {
        productSecurityManager.checkPermission(null, DATA_HUB_ADMINISTRATION_SECURITY_TYPE, ProductSecurityPermission.WRITE);
    }

}
