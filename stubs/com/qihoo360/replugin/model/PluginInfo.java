/*
 * Stand-in for RePlugin's plug-in info: the version the host loaded the plug-in at.
 */
package com.qihoo360.replugin.model;

public class PluginInfo {
    private final int version;

    public PluginInfo(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }
}
