/*
 * SQLite helper for the local "DueFun" database, shared through a lazily created instance.
 * onCreate runs onUpgrade from version 0, so a fresh install and an upgrade walk the same
 * per-version steps, and the version 1 step creates nothing.
 */
package com.obtenia.duefun.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DueFunDbHelper extends SQLiteOpenHelper {
    private static String DB_NAME = "DueFun"; // 数据文件名
    private static final int DB_VERSION = 1; // 数据库版本号
    private static DueFunDbHelper INSTANCE;

    public static DueFunDbHelper getInstance(Context ct) {
        if (INSTANCE == null) {
            INSTANCE = new DueFunDbHelper(ct);
        }
        return INSTANCE;
    }
    public DueFunDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }



    @Override
    public void onCreate(SQLiteDatabase db) {
        onUpgrade(db, 0, DB_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Applies each version step after oldVersion up to newVersion in order; for example, going
        // from 0 to 1 runs case 1 only.
        for (int i = oldVersion + 1; i <= newVersion; ++i) {
            switch (i) {
                case 1:

                    break;
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
