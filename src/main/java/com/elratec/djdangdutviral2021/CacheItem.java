package com.elratec.djdangdutviral2021;

/**
 * Metadata of one cached audio file, kept by {@link AudioCacheMap} under its source URI.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Empty strings rather than null, so save can write an item that never got a path.
     */
    String filePath = "";
    String tempPath = "";
    boolean cached;
    Status status = Status.READY;
    int progress;

    /**
     * @return an item that is not cached and has no paths
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
