/*
 * Stand-in for the RePlugin plug-in host, which is not here: the app runs standalone, so there is
 * no plug-in info and MainActivity takes its version from the installed package.
 */
package com.qihoo360.replugin;

import com.qihoo360.replugin.model.PluginInfo;

public class RePlugin {
    public static PluginInfo getPluginInfo(String pluginName) {
        return null;
    }
}
