/*
 * Keeps a process-wide, size-bounded map from names to temporary files in the app's cache
 * directory, each tagged with a load state. getOrCreate returns an existing entry or makes a new
 * temp file, first evicting the entry with the oldest access time once the limit is reached. Both
 * lookups stamp the access time and try to move the entry to Picked, and writers move it to Ready
 * once the file holds data. Map access is guarded by locking the map itself, and init must supply
 * a Context before getOrCreate or clear, since both read its cache directory.
 */
package com.galnemex.tcgbase;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FileCache {

    // types

    class CacheEntry {

        private File file = null;
        /**
         * Milliseconds from System.currentTimeMillis at the last lookup or creation; the lowest
         * value is evicted first, and zero marks an invalidated entry.
         */
        private long lastAccess = 0;
        private CacheState state = CacheState.eCacheStateEmpty;

        // methods

        public File getFile() {
            return file;
        }

        public CacheState getState() {
            return state;
        }

        /**
         * Enforces a one-way order: Invalid is accepted from any state and zeroes lastAccess,
         * Empty accepts any state, Picked moves only to Ready, and Ready or Invalid ignore every
         * other request. Example: a new entry goes Empty to Picked on lookup, and a later
         * setState(Picked) on a Ready entry changes nothing.
         */
        public void setState(CacheState newState) {

            if (newState == CacheState.eCacheStateInvalid) {
                state = CacheState.eCacheStateInvalid;
                lastAccess = 0;
                return;
            }

            switch (state) {
                case eCacheStateEmpty:
                    state = newState;
                    break;
                case eCacheStatePicked:
                    if (newState == CacheState.eCacheStateReady) {
                        state = newState;
                    }
                    break;
            }
        }
    }

    class CacheMap extends HashMap<String, CacheEntry> {

    }

    public enum CacheState {
        eCacheStateInvalid,
        eCacheStateEmpty,     // no data cached
        eCacheStatePicked,    // we are loading image in other thread, please hold on
        eCacheStateReady      // this image is ready to go
    }

    // data

    private final String tag = "FileCache";
    private final String filePrefix = "fc-";
    /**
     * getOrCreate evicts one entry whenever the size has reached this before adding, so the map
     * never holds more than ten.
     */
    private final int maxEntries = 10;

    private Context context = null;
    private static final FileCache instance = new FileCache();
    private final CacheMap entries = new CacheMap();

    // methods

    FileCache() {
    }

    public static FileCache getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        clear();
    }

    public CacheEntry get(final String name) {

        synchronized (entries) {
            if (entries.containsKey(name)) {
                CacheEntry entry = entries.get(name);
                entry.lastAccess = System.currentTimeMillis();
                // A fresh Empty entry becomes Picked here while a Ready one stays Ready, so
                // callers can test for Ready to know the file holds data.
                entry.setState(CacheState.eCacheStatePicked);

                return entry;
            }

            return null;
        }
    }

    public CacheEntry getOrCreate(final String name) {

        synchronized (entries) {
            // The nested lock in get is the same monitor, which Java allows to be re-entered; a
            // hit also refreshes lastAccess.
            CacheEntry entry = get(name);
            if (entry != null) {
                return entry;
            }

            // check limits
            if (entries.size() >= maxEntries) {

                // find oldest entry
                String oldestKey = null;
                Map.Entry<String, CacheEntry> oldestElement = null;
                // Linear scan for the smallest lastAccess; on ties the entry met first in HashMap
                // iteration order is kept, since only a strictly smaller value replaces it.
                for (final Map.Entry<String, CacheEntry> value : entries.entrySet()) {

                    if (oldestElement == null) {
                        oldestKey = value.getKey();
                        oldestElement = value;
                    }

                    CacheEntry current = (value.getValue() instanceof CacheEntry) ? value.getValue() : null;
                    CacheEntry previous = (oldestElement != null && oldestElement.getValue() instanceof CacheEntry) ? oldestElement.getValue() : null;

                    if (current != null && previous != null && current.lastAccess < previous.lastAccess) {
                        oldestKey = value.getKey();
                        oldestElement = value;
                    }
                }

                // clean it up
                if (oldestKey != null) {
                    CacheEntry cacheEntry = entries.get(oldestKey);
                    if (cacheEntry != null) {
                        if (cacheEntry.file != null) {
                            cacheEntry.file.delete();
                        }

                        entries.remove(oldestKey);
                    }
                    else {
                        Log.e(tag, "Failed to clean image cache: oldest key is missed");
                    }
                } else {
                    Log.e(tag, "Failed to clean image cache: no oldest data");
                }
            }

            // create new cache entry
            File outputDir = context.getCacheDir();

            CacheEntry result = null;
            try {
                result = new CacheEntry();
                result.lastAccess = System.currentTimeMillis();
                // createTempFile adds a random part and, with a null suffix, ".tmp", so a new file
                // never reuses an existing one; the shared prefix lets clear find leftovers by
                // name.
                result.file = File.createTempFile(filePrefix + name, null, outputDir);
                result.file.deleteOnExit();

                if (result.file != null) {
                    result.setState(CacheState.eCacheStatePicked);
                } else {
                    result.setState(CacheState.eCacheStateInvalid);
                }

                entries.put(name, result);
            }
            catch (Throwable e) {
                Log.e(tag, String.format("Failed to create temporary file: %s", e.toString()));
                result = null;
            }

            return result;
        }
    }

    public void clear() {

        synchronized (entries) {

            // drop all entries and their files
            for (final Map.Entry<String, CacheEntry> value : entries.entrySet()) {

                CacheEntry entry = (value.getValue() instanceof CacheEntry) ? value.getValue() : null;
                if (entry != null) {
                    entry.lastAccess = 0;
                    if (entry.file != null) {
                        entry.file.delete();
                    }
                }
            }

            entries.clear();
        }

        // remove temporary files
        File cacheDir = context.getCacheDir();
        if (cacheDir.isDirectory()) {
            String[] children = cacheDir.list();
            for (int i = 0; i < children.length; i++) {
                if (children[i].startsWith(filePrefix)) {
                    new File(cacheDir, children[i]).delete();
                }
            }
        }
    }
}
