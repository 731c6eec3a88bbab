// Stand-in for the analytics SDK's cross-process lock (its server is not rebuilt): a real lock on
// the file files/qdas/<name>.lock.
package com.qihoo.sdk.report.common;

import android.content.Context;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.OverlappingFileLockException;

public class FileLock {
    private final RandomAccessFile file;
    private java.nio.channels.FileLock lock;

    private FileLock(RandomAccessFile file) {
        this.file = file;
    }

    public static FileLock get(Context context, String name) throws IOException {
        return new FileLock(new RandomAccessFile(SdkSettings.getFile(context, name + ".lock"), "rw"));
    }

    /** False when another holder, in this process or another, has the lock. */
    public boolean tryLock() throws IOException {
        try {
            lock = file.getChannel().tryLock();
        } catch (OverlappingFileLockException e) {
            lock = null;
        }
        return lock != null;
    }

    public void unlock() throws IOException {
        if (lock != null) {
            lock.release();
            lock = null;
        }
    }

    public void close() throws IOException {
        file.close();
    }
}
