/*
 * Static front for one EsyLocalFile, so the whole app shares one map and one writer thread. init()
 * must run first, since every other method dereferences localFile.
 */
package com.synonix.lib;

import android.os.Environment;

import java.io.File;

public class EsyLocalStorage {

    private static EsyLocalFile localFile;

    public static void init() {
        // The file sits in the external storage root, named after EsyUtils.packageName plus
        // ".json".
        localFile = new EsyLocalFile(Environment.getExternalStorageDirectory().toString() +
                File.separator + EsyUtils.packageName + ".json");
        localFile.init();
    }

    public static void cleanup() {
        localFile.cleanup();
    }

    public static String getItem(String name) {
        return localFile.getItem(name);
    }

    public static void clear(EsyLocalFile.OnSaveCallback callback) {
        localFile.clear(callback);
    }

    public static void setItem(String name, String value) {
        setItem(name, value, null);
    }

    public static void setItem(String name, String value, EsyLocalFile.OnSaveCallback callback) {
        localFile.setItem(name, value, callback);
    }

    private static void save(EsyLocalFile.OnSaveCallback callback) {
        localFile.save(callback);
    }

    public static boolean isEnabledAutosave() {
        return localFile.enabledAutosave;
    }

    public static void setEnabledAutosave(boolean enabledAutosave) {
        localFile.enabledAutosave = enabledAutosave;
    }
}
