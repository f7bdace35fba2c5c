package com.callavio.com;

/**
 * What an audio cache offers its clients; AudioCacheService implements it.
 */
public interface AudioCacheController
{
    /**
     * Told of every change of an item's status.
     */
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.Status newStatus);
    }
}
