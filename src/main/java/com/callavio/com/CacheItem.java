package com.callavio.com;

/**
 * One item of an AudioCacheMap: an audio URL and its local file.
 */
public class CacheItem
{
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String key;
    String path = "";
    boolean keep;
    boolean downloaded;
    int progress;
    Status status = Status.READY;

    CacheItem(String key)
    {
        this.key = key;
    }

    /**
     * Stands for "no item"; a new one each call, so no caller can change another's.
     */
    static CacheItem empty()
    {
        return new CacheItem("");
    }

    CacheItem copy()
    {
        CacheItem item = new CacheItem(key);
        item.path = path;
        item.keep = keep;
        item.downloaded = downloaded;
        item.progress = progress;
        item.status = status;
        return item;
    }
}
