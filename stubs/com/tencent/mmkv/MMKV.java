/*
 * Stand-in for MMKV, a key-value store: the served AAR's native libraries load on Android alone.
 * It keeps the called members only, in a properties file under the root that initialize returns.
 */
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

public class MMKV {

    private static String rootDir;
    private static MMKV defaultInstance;

    private final File file;
    private final Properties store = new Properties();

    private MMKV(File file) {
        this.file = file;
        if (file.exists()) {
            try (Reader reader = new FileReader(file)) {
                store.load(reader);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static synchronized String initialize(Context context) {
        if (rootDir == null) {
            File root = new File(context.getFilesDir(), "mmkv");
            root.mkdirs();
            rootDir = root.getAbsolutePath();
        }
        return rootDir;
    }

    public static synchronized MMKV defaultMMKV() {
        if (defaultInstance == null) {
            // Before initialize, rootDir is null and this opens mmkv.default relative to the
            // working directory; the real MMKV throws IllegalStateException instead.
            defaultInstance = new MMKV(new File(rootDir, "mmkv.default"));
        }
        return defaultInstance;
    }

    public synchronized boolean containsKey(String key) {
        return store.containsKey(key);
    }

    public synchronized String[] allKeys() {
        return store.stringPropertyNames().toArray(new String[0]);
    }

    public synchronized long count() {
        return store.size();
    }

    public synchronized boolean encode(String key, String value) {
        store.setProperty(key, value);
        return save();
    }

    public synchronized void clearAll() {
        store.clear();
        save();
    }

    private boolean save() {
        try (Writer writer = new FileWriter(file)) {
            store.store(writer, null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
