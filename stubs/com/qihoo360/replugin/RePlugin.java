package com.qihoo360.replugin;

import com.qihoo360.replugin.model.PluginInfo;

/**
 * Stand-in for the RePlugin host app's plug-in API. This app runs on its own here, not loaded by
 * a RePlugin host, so no plug-in info is known and callers fall back to the package's own data.
 */
public class RePlugin {
    public static PluginInfo getPluginInfo(String pluginName) {
        return null;
    }
}
