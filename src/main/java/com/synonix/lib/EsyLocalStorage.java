/*
 * Holds one shared EsyLocalFile, stored as <packageName>.json in external storage, and forwards
 * the static calls to it. init must come first; before it, or after cleanup, the other calls
 * dereference a null field and throw.
 */
package com.synonix.lib;

import android.os.Environment;

import java.io.File;

public class EsyLocalStorage {
    private static EsyLocalFile localFile = null;

    public static void init() {
        // Repeated init calls keep the existing file and its thread.
        if (localFile != null) {
            return;
        }

        String filePath = Environment.getExternalStorageDirectory().toString() + File.separator + EsyUtils.packageName + ".json";
        localFile = new EsyLocalFile(filePath);
        localFile.init();
    }

    /**
     * Ends the file's save thread; the next init opens the file again.
     */
    public static void cleanup() {
        localFile.cleanup();
        localFile = null;
    }

    public static String getItem(String key) {
        return localFile.getItem(key);
    }

    public static void clear(EsyLocalFile.OnSaveCallback callback) {
        localFile.clear(callback);
    }

    public static void setItem(String key, String value) {
        setItem(key, value, null);
    }

    /**
     * The value is saved only while autosave is on.
     */
    public static void setItem(String key, String value, EsyLocalFile.OnSaveCallback callback) {
        localFile.setItem(key, value, callback);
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
