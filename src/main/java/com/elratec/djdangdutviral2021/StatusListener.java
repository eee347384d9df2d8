package com.elratec.djdangdutviral2021;

/**
 * Told of every status change of a cached item.
 */
public interface StatusListener {
    /**
     * AudioCacheMap calls this on the caller's thread, after releasing its lock.
     */
    void setStatus(String uriString, CacheItem.Status status);
}
