package com.callavio.com;

import android.os.Environment;

final class StorageUtil
{
    /**
     * External storage is mounted and writable.
     */
    static boolean isWritable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
