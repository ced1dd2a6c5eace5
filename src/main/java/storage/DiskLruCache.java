package storage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import cache.CacheEntry;

/**
 * Cache entries kept as one file each in a directory, limited to maxBytes in all; when a put goes
 * over the limit the least recently used files are deleted.
 */
public class DiskLruCache {
    private static final int MAGIC = 0x4F474331;

    private final File rootDir;
    private final int maxBytes;
    private long totalSize = 0;
    /** key -> file size, in least recently used first order */
    private final LinkedHashMap<String, Long> index = new LinkedHashMap<String, Long>(16, .75f, true);

    public DiskLruCache(File rootDir, int maxBytes) {
        this.rootDir = rootDir;
        this.maxBytes = maxBytes;
    }

    /** Creates the directory or reads the keys of the files already in it. */
    public synchronized void initialize() {
        if (!rootDir.exists()) {
            rootDir.mkdirs();
            return;
        }
        File[] files = rootDir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            DataInputStream in = null;
            try {
                in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                if (in.readInt() != MAGIC) {
                    throw new IOException("not a cache file");
                }
                index.put(in.readUTF(), file.length());
                totalSize += file.length();
            } catch (IOException e) {
                file.delete();
            } finally {
                close(in);
            }
        }
    }

    public synchronized CacheEntry get(String key) {
        // get (not containsKey) marks the key as the most recently used
        if (index.get(key) == null) {
            return null;
        }
        File file = fileFor(key);
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            if (in.readInt() != MAGIC || !key.equals(in.readUTF())) {
                throw new IOException("not the entry of " + key);
            }
            CacheEntry entry = new CacheEntry();
            entry.ttl = in.readLong();
            entry.softTtl = in.readLong();
            int headers = in.readInt();
            if (headers >= 0) {
                entry.responseHeaders = new HashMap<String, String>();
                for (int i = 0; i < headers; i++) {
                    entry.responseHeaders.put(in.readUTF(), in.readUTF());
                }
            }
            entry.data = new byte[in.readInt()];
            in.readFully(entry.data);
            return entry;
        } catch (IOException e) {
            remove(key);
            return null;
        } finally {
            close(in);
        }
    }

    public synchronized void put(String key, CacheEntry entry) {
        File file = fileFor(key);
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            out.writeInt(MAGIC);
            out.writeUTF(key);
            out.writeLong(entry.ttl);
            out.writeLong(entry.softTtl);
            if (entry.responseHeaders == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(entry.responseHeaders.size());
                for (Map.Entry<String, String> h : entry.responseHeaders.entrySet()) {
                    out.writeUTF(h.getKey());
                    out.writeUTF(h.getValue());
                }
            }
            out.writeInt(entry.data.length);
            out.write(entry.data);
            out.close();
            out = null;
        } catch (IOException e) {
            close(out);
            file.delete();
            remove(key);
            return;
        }
        Long old = index.put(key, file.length());
        totalSize += file.length() - (old == null ? 0 : old);
        prune();
    }

    private void remove(String key) {
        Long size = index.remove(key);
        if (size != null) {
            totalSize -= size;
        }
        fileFor(key).delete();
    }

    private void prune() {
        Iterator<Map.Entry<String, Long>> it = index.entrySet().iterator();
        while (totalSize > maxBytes && it.hasNext()) {
            Map.Entry<String, Long> e = it.next();
            fileFor(e.getKey()).delete();
            totalSize -= e.getValue();
            it.remove();
        }
    }

    private File fileFor(String key) {
        int half = key.length() / 2;
        return new File(rootDir, Integer.toHexString(key.substring(0, half).hashCode())
                + Integer.toHexString(key.substring(half).hashCode()));
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }
}
