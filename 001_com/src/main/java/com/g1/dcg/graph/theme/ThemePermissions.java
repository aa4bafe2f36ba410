/*
 * Serializable permission result: an overall mask plus one summed mask per theme name.
 */
package com.g1.dcg.graph.theme;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ThemePermissions implements Serializable{

    public Integer flag = 0;
    public final Map<String,Integer> themeFlags = new HashMap<>();

}
