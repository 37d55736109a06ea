package com.qihoo360.replugin.model;

/**
 * Stand-in for the RePlugin host app's record of a loaded plug-in: only its version.
 */
public class PluginInfo {
    private final long version;

    public PluginInfo(long version) {
        this.version = version;
    }

    public long getVersion() {
        return version;
    }
}
