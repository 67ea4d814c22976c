/*
 * Plain data record with package-level fields that other classes read and write directly; it has
 * no logic beyond the defaults set when it is built.
 */
package com.elvovex.lagu_via_vallen_terbaru;

/**
 * One cached URI: the path of its file, its download status and progress, and whether its
 * download finished.
 */
public class CacheItem {

    /**
     * Status names only; nothing in this class moves an item between them.
     */
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String key;
    String path = "";
    Status status = Status.READY;
    int progress;
    boolean downloaded;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * A new item for a URI the map doesn't hold: empty key and path, READY, not downloaded.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
