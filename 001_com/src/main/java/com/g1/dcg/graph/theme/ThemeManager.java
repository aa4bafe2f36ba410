/*
 * Manages named themes by running a per-theme security check before handing storage to the
 * persistence manager. Both setters must be called before start, which builds the theme security
 * object and registers its type; the theme methods all use that object. Get, save, delete and list
 * are synchronized on the instance so they do not interleave. Security entities are created after
 * a new theme is stored and removed after a theme's content is deleted.
 */
package com.g1.dcg.graph.theme;

import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.security.GraphSecurityFactory;
import com.g1.dcg.graph.util.FilteringCollection;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;

import java.util.ArrayList;
import java.util.Collection;

public class ThemeManager implements ThemeProvider {

    private ProductSecurityManager productSecurityManager;
    private GraphSecurity themeSecurity;
    private ThemePersistenceManager themePersistenceManager;

    /**
     * Needs productSecurityManager set first; any theme method called before start fails with a
     * NullPointerException because themeSecurity is still null.
     */
    public void start() {
        themeSecurity = new GraphSecurityFactory(productSecurityManager).newThemeSecurity();
        themeSecurity.registerSecurityType();
    }

    public void setProductSecurityManager(ProductSecurityManager productSecurityManager) {
        this.productSecurityManager = productSecurityManager;
    }

    public void setThemePersistenceManager(ThemePersistenceManager themePersistenceManager) {
        this.themePersistenceManager = themePersistenceManager;
    }

    @Override
    public synchronized String getTheme(String themeName) {
        // The read check runs before the theme is loaded; a missing theme yields null from the
        // persistence manager.
        themeSecurity.checkRead(themeName);

        return themePersistenceManager.getTheme(themeName);
    }

    
    @Override
    public synchronized void saveTheme(String themeName, String themeContent) {
        // Existence is judged from all stored themes, so an existing theme always needs write
        // permission and only a truly new theme needs create permission.
        boolean exists = themePersistenceManager.listThemes().contains(themeName);
        if(exists) {
            themeSecurity.checkWrite(themeName);
        } else {
            themeSecurity.checkCreate(themeName);
        }

        // The entity is created only after this persist returns, so if persist throws, no security
        // entity is left behind for a theme that was never stored.
        themePersistenceManager.persist(themeName, themeContent);
        
        if(!exists) {
            themeSecurity.createEntity(themeName);
        }
    }

    @Override
    public synchronized void deleteTheme(String themeName) {
        themeSecurity.checkDelete(themeName);
        
        // Content is removed first, then the security entity; if the removal throws, the entity
        // stays.
        themePersistenceManager.remove(themeName);
        themeSecurity.deleteModelEntity(themeName);
    }

    @Override
    public synchronized Collection<String> listThemes() {
        Collection<String> themes;

        // Only themes the caller may read
        themes = new FilteringCollection<>(themePersistenceManager.listThemes(),
               themeSecurity::hasRead);
        
        // Copies the permitted names into a new ArrayList, so the caller gets a separate list
        // holding the names that passed the read check at call time.
        ArrayList<String> result = new ArrayList<>();
        for(String s : themes) {
            result.add(s);
        }

        return result;
    }
    
    @Override
    public ThemePermissions getThemePermissions() {
        ThemePermissions themePermissions = new ThemePermissions();
        
        // The create check with a null name sets the overall CREATE mask in the top-level flag,
        // separately from the per-theme flags.
        if(themeSecurity.hasCreate(null)) {
            themePermissions.flag+= ProductSecurityPermission.CREATE.getMask();
        }
        
        // listThemes returns only readable themes, so every per-theme flag includes READ; for
        // example, a theme with write but neither create nor delete gets the READ plus WRITE
        // masks.
        for(String theme : listThemes()) {
            Integer flag = 0;
            flag+= ProductSecurityPermission.READ.getMask(); //Those are readable
            flag+= themeSecurity.hasWrite(theme)  ? ProductSecurityPermission.WRITE.getMask()  : 0;
            flag+= themeSecurity.hasCreate(theme) ? ProductSecurityPermission.CREATE.getMask() : 0;
            flag+= themeSecurity.hasDelete(theme) ? ProductSecurityPermission.DELETE.getMask() : 0;
            themePermissions.themeFlags.put(theme, flag);
        }        
        
        return themePermissions;
    }

}
