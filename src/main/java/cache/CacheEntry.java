package cache;

import java.util.Map;

/**
 * One cached download: its bytes, the time they stop being valid, and the response headers kept
 * for revalidation (Last-Modified).
 */
public class CacheEntry {
    public byte[] data;
    public long ttl;
    public long softTtl;
    public Map<String, String> responseHeaders;

    public boolean isExpired() {
        return ttl < System.currentTimeMillis();
    }
}
