package com.callavio.com;

/**
 * How one track download ended: whether it succeeded, and the local file's path.
 */
public class DownloadResult {
    public final boolean success;
    public final String path;

    DownloadResult(boolean success, String path) {
        this.success = success;
        this.path = path;
    }
}
