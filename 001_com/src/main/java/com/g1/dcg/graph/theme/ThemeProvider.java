/*
 * Remote interface for theme operations. The platform remoting annotation exposes it under the
 * given bean name as a synchronous, point-to-point service on configuration nodes.
 */
package com.g1.dcg.graph.theme;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;

import java.util.Collection;

@RemoteManager(
        beanName = "NA.themeManager",
        nodeType = NodeFilter.Configuration,
        destinationType = MessageType.PointToPoint,
        async = false)
public interface ThemeProvider {

    String getTheme(String themeName);
    void saveTheme(String themeName,String themeContent);
    void deleteTheme(String themeName);
    Collection<String> listThemes();
    ThemePermissions getThemePermissions();

}
