/*
 * Stores entries as plain files. edit reserves a key and returns an Editor whose streams write
 * temporary files, and commit renames them into place. get only checks that every value file
 * exists and refreshes its time. mEditing, shared by edit, Editor and cleanup, allows one open
 * Editor per key and tells cleanup which temporary files are still in use. Call commit or abort
 * after writing, then cleanup to trim the cache, since nothing trims it automatically.
 */
package com.nordelin.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A size-bounded cache of files in one directory, used by CacheService. Value i of key
 * "42-abc_png" is the file <dir>/42/abc.i.png: the first "-" ends an inv id subdirectory and the
 * last "_" starts the extension, as CacheService.getFilePathDiskCache computes it, so that the
 * player can read a cached file by its path.
 *
 * Each value is written to a ".tmp" file that commit renames into place, so a reader never sees
 * half a file. There is no journal: a file's last-modified time is its last use (get and commit
 * set it), and cleanup deletes the least recently used files until the cache fits its size.
 */
public final class DiskLruCache {
    private static final String DIRTY_SUFFIX = ".tmp";
    /**
     * Shared by every instance. nextUse keeps each use strictly later than the last: with the
     * clock reading 1000 twice, the second use gets 1001 and the LRU order still holds.
     */
    private static long sLastUse;

    private final File mDirectory;
    private final int mValueCount;
    private final long mMaxSize;
    /**
     * Keys with an open Editor: edit adds them and endEdit removes them.
     */
    private final Set<String> mEditing = new HashSet<String>();

    /**
     * appVersion is accepted for callers; entries carry no version.
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize)
            throws IOException {
        // isDirectory is tested first because mkdirs returns false for a directory that already
        // exists.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create cache directory " + directory);
        }
        return new DiskLruCache(directory, valueCount, maxSize);
    }

    private DiskLruCache(File directory, int valueCount, long maxSize) {
        mDirectory = directory;
        mValueCount = valueCount;
        mMaxSize = maxSize;
    }

    public File getDirectory() {
        return mDirectory;
    }

    /**
     * Returns null unless every value of the entry is committed. A hit counts as a use.
     */
    public synchronized Snapshot get(String key) {
        long now = nextUse();
        // Every value is checked before any is touched, so a miss changes no file times.
        for (int i = 0; i < mValueCount; i++) {
            if (!getFile(key, i).exists()) {
                return null;
            }
        }
        for (int i = 0; i < mValueCount; i++) {
            getFile(key, i).setLastModified(now);
        }
        return new Snapshot();
    }

    /**
     * Returns null while another editor of the same key is open.
     */
    public synchronized Editor edit(String key) {
        if (!mEditing.add(key)) {
            return null;
        }
        return new Editor(key);
    }

    /**
     * Values are written straight to their files, so nothing is buffered here.
     */
    public synchronized void flush() {
    }

    /**
     * Deletes files left by edits that never ended, then the least recently used entries' files
     * until the cache is no larger than its maximum size.
     */
    public synchronized void cleanup() throws IOException {
        List<File> files = new ArrayList<File>();
        collectFiles(mDirectory, files);
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        // Oldest modification time first, so the loop below deletes from the least recently used.
        // It deletes single files, so an entry with several values can lose only some of them, and
        // get then treats it as missing.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.valueOf(a.lastModified()).compareTo(b.lastModified());
            }
        });
        // Example: with a limit of 100 bytes and files of 60 (oldest), 30 and 40 bytes, size is
        // 130, so only the 60-byte file goes and 70 remain.
        for (File file : files) {
            if (size <= mMaxSize) {
                break;
            }
            long length = file.length();
            if (!file.delete()) {
                throw new IOException("Cannot delete " + file);
            }
            size -= length;
        }
    }

    private void collectFiles(File directory, List<File> files) {
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectFiles(child, files);
            } else if (child.getName().endsWith(DIRTY_SUFFIX)) {
                // A temporary file with no open Editor is left from an edit that never ended. One
                // still being written is kept and never counted in size.
                if (!isBeingEdited(child)) {
                    child.delete();
                }
            } else {
                files.add(child);
            }
        }
    }

    private boolean isBeingEdited(File dirtyFile) {
        for (String key : mEditing) {
            for (int i = 0; i < mValueCount; i++) {
                if (getDirtyFile(key, i).equals(dirtyFile)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For "42-abc_png" and index 0, "-" is at 2, so the subdirectory is "42" and the name starts
     * at 3. The last "_" is at 6, giving ".png" and the name "abc", so the file is 42/abc.0.png. A
     * key with neither character maps to <key>.<index> at the top level.
     */
    private File getFile(String key, int index) {
        String subDirectory = "";
        int start = 0;
        int invIdEnd = key.indexOf("-");
        if (invIdEnd != -1) {
            subDirectory = key.substring(0, invIdEnd) + File.separator;
            start = invIdEnd + 1;
        }
        String extension = "";
        int extensionStart = key.lastIndexOf("_");
        if (extensionStart != -1) {
            extension = "." + key.substring(extensionStart + 1);
        } else {
            extensionStart = key.length();
        }
        return new File(mDirectory, subDirectory + key.substring(start, extensionStart) + "." + index + extension);
    }

    private File getDirtyFile(String key, int index) {
        return new File(getFile(key, index).getPath() + DIRTY_SUFFIX);
    }

    private static synchronized long nextUse() {
        sLastUse = Math.max(System.currentTimeMillis(), sLastUse + 1);
        return sLastUse;
    }

    /**
     * Synchronized because Editor's own methods are not, and mEditing is shared with edit and
     * cleanup.
     */
    private synchronized void endEdit(String key) {
        mEditing.remove(key);
    }

    /**
     * A committed entry found by get.
     */
    public final class Snapshot {
        private Snapshot() {
        }
    }

    /**
     * Writes the values of one entry. Call commit or abort once.
     */
    public final class Editor {
        private final String mKey;

        private Editor(String key) {
            mKey = key;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            File dirty = getDirtyFile(mKey, index);
            // Creates the inv id subdirectory on first write. The caller owns the stream and must
            // close it before commit.
            File parent = dirty.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }
            return new FileOutputStream(dirty);
        }

        public void commit() throws IOException {
            try {
                long now = nextUse();
                for (int i = 0; i < mValueCount; i++) {
                    File dirty = getDirtyFile(mKey, i);
                    if (!dirty.exists()) {
                        continue;
                    }
                    File clean = getFile(mKey, i);
                    // File.renameTo may not replace an existing file, so the old value is removed
                    // first; until the rename, get reports the entry missing.
                    clean.delete();
                    if (!dirty.renameTo(clean)) {
                        throw new IOException("Cannot commit " + clean);
                    }
                    clean.setLastModified(now);
                }
            } finally {
                // Releases the key even when a rename fails, so the key can be edited again;
                // leftover temporary files go in the next cleanup.
                endEdit(mKey);
            }
        }

        public void abort() throws IOException {
            for (int i = 0; i < mValueCount; i++) {
                getDirtyFile(mKey, i).delete();
            }
            endEdit(mKey);
        }
    }
}
