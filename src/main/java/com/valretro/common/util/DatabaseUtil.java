/*
 * Runs ActiveAndroid queries and saves while holding an exclusive lock on a file in the app's
 * private files directory. Every public method is static synchronized, which serializes callers
 * within the process, and withLock adds the file lock on top so that other processes locking the
 * same file also wait. init must run first because it sets lockFile, which withLock opens for
 * every operation.
 */
package com.valretro.common.util;

import android.content.Context;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.From;
import com.activeandroid.query.Set;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.List;

public final class DatabaseUtil {
    private static final String TAG = "d";

    /**
     * Set by init and null until then.
     */
    private static File lockFile;

    public static synchronized void delete(final From query) {
        withLock(new DbOperation() {
            @Override
            public Object run() {
                Log.d(TAG, "delete:"+query.toSql() + ":" + Arrays.toString(query.getArguments()));
                query.execute();
                return null;
            }
        });
    }

    public static synchronized void init(final Context context) {
        lockFile = context.getFileStreamPath("activeandroid_database_access.lock");
        withLock(new DbOperation() {
            @Override
            public Object run() {
                Log.d(TAG, "初始化数据库");
                ActiveAndroid.initialize(context);
                return null;
            }
        });
    }

    public static synchronized long insert(final Model model) {
        // model.save() returns a boxed Long id, so the Object from withLock casts back to Long and
        // unboxes to the return value.
        return (Long) withLock(new DbOperation() {
            @Override
            public Object run() {
                Log.d(TAG, "insert:"+String.valueOf(model));
                return model.save();
            }
        });
    }

    private static Object withLock(DbOperation operation) {
        try{
            Log.d(TAG, "请求数据库锁==========");
            RandomAccessFile randomAccessFile = new RandomAccessFile(lockFile, "rw");
            FileChannel channel = randomAccessFile.getChannel();
            // Blocks until the lock is free. A FileLock is held per JVM, so two threads of one
            // process locking at once would fail instead of waiting; the synchronized callers
            // prevent that.
            FileLock lock = channel.lock();

            Object out;
            try {
                out = operation.run();
            } finally {
                // Released in finally so that a failing operation does not leave other processes
                // waiting on the lock.
                lock.release();
                channel.close();
            }
            Log.d(TAG, "释放数据库锁==========");
            Log.d(TAG, " ");

            return out;
        }
        catch (Exception e) {
            // Every failure, checked or unchecked, including one thrown by the operation itself,
            // reaches the caller wrapped in a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public static synchronized <E extends Model> List<E> select(final From query) {
        return (List<E>) withLock(new DbOperation() {
            @Override
            public Object run() {
                Log.d(TAG, "select:"+query.toSql() + ":" + Arrays.toString(query.getArguments()));
                return query.execute();
            }
        });
    }

    public static synchronized <E extends Model> E selectSingle(final From query) {
        return (E) withLock(new DbOperation() {
            @Override
            public Object run() {
                Log.d(TAG, "selectSingle:"+query.toSql() + ":" + Arrays.toString(query.getArguments()));
                return query.executeSingle();
            }
        });
    }

    public static synchronized void update(final Set set) {
        withLock(new DbOperation() {
            @Override
            public Object run() {
                Log.d(TAG, "update:"+set.toSql() + ":" + Arrays.toString(set.getArguments()));
                set.execute();
                return null;
            }
        });
    }

    public interface DbOperation {
        public Object run();
    }

}
