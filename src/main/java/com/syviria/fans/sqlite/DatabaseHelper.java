/*
 * Local SQLite store for cached store listings and favourite coupons. The constructor opens a
 * writable database through the inner DatabaseOpenHelper, which creates the STORE and COUPON_FAV
 * tables on first open and drops and recreates both when DATABASE_VERSION rises. insertStore
 * writes store rows from StoreInfo. They are read back as Cursors filtered by locale, and
 * optionally by area, district and services, and convertStore turns each row into a StoreInfo.
 * Favourites are a plain list of coupon ids with a save timestamp; callers own the returned
 * Cursors and must call close on the helper.
 */
package com.syviria.fans.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.syviria.fans.api.StoreInfo;
import com.syviria.fans.util.LogUtil;

import org.joda.time.LocalDateTime;

public class DatabaseHelper {
    private static final String TAG = DatabaseHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "sevenfans.db";
    /**
     * Raising this number makes onUpgrade run on the next open, which throws away every cached
     * store and favourite.
     */
    private static final int DATABASE_VERSION = 1;

    // all tables
    public static final String STORE_TABLE_NAME = "STORE";
    public static final String COUPON_FAV_TABLE_NAME = "COUPON_FAV";

    // all table fields
    public static final String STORE_TABLE_COLUMN_ID = BaseColumns._ID;
    public static final String STORE_TABLE_COLUMN_LOCALE = "LOCALE";
    public static final String STORE_TABLE_COLUMN_SID = "STORE_ID";
    public static final String STORE_TABLE_COLUMN_DESCRIPTION = "DESCRIPTION";
    public static final String STORE_TABLE_COLUMN_AREA = "AREA";
    public static final String STORE_TABLE_COLUMN_DISTRICT = "DISTRICT";
    public static final String STORE_TABLE_COLUMN_ADDRESS = "ADDRESS";
    public static final String STORE_TABLE_COLUMN_WORKING_HOUR = "WORKING_HOUR";
    /**
     * findStores builds a column name from each requested service number, so numbers 1 to 10 map
     * onto these ten columns and any other number names a column that does not exist.
     */
    public static final String STORE_TABLE_COLUMN_SERVICE_1 = "SERVICE_1";
    public static final String STORE_TABLE_COLUMN_SERVICE_2 = "SERVICE_2";
    public static final String STORE_TABLE_COLUMN_SERVICE_3 = "SERVICE_3";
    public static final String STORE_TABLE_COLUMN_SERVICE_4 = "SERVICE_4";
    public static final String STORE_TABLE_COLUMN_SERVICE_5 = "SERVICE_5";
    public static final String STORE_TABLE_COLUMN_SERVICE_6 = "SERVICE_6";
    public static final String STORE_TABLE_COLUMN_SERVICE_7 = "SERVICE_7";
    public static final String STORE_TABLE_COLUMN_SERVICE_8 = "SERVICE_8";
    public static final String STORE_TABLE_COLUMN_SERVICE_9 = "SERVICE_9";
    public static final String STORE_TABLE_COLUMN_SERVICE_10 = "SERVICE_10";
    /**
     * Coordinates are kept as text, copied from StoreInfo's string getters without parsing.
     */
    public static final String STORE_TABLE_COLUMN_LATITUDE = "LATITUDE";
    public static final String STORE_TABLE_COLUMN_LONGITUDE = "LONGITUDE";

    public static final String COUPON_FAV_COLUMN_ID = BaseColumns._ID;
    /**
     * No unique constraint, so the same coupon id can sit in several rows.
     */
    public static final String COUPON_FAV_COLUMN_FID = "COUPON_ID";
    public static final String COUPON_FAV_COLUMN_DATE = "COUPON_FAV_DATE";

    private DatabaseOpenHelper openHelper;
    /**
     * Opened once in the constructor and shared by every method until close.
     */
    private SQLiteDatabase database;

    public DatabaseHelper(Context aContext) {
        openHelper = new DatabaseOpenHelper(aContext);
        // getWritableDatabase runs onCreate or onUpgrade when needed, so the schema exists before
        // any other method runs; this does disk work on the calling thread.
        database = openHelper.getWritableDatabase();
    }

    public void close() {
        // Only the database is closed; a second call does nothing because isOpen is then false.
        if (database != null && database.isOpen()) {
            database.close();
        }
    }

    /**
     * Inner class that uses only the static name, version and column constants of the outer class.
     */
    private class DatabaseOpenHelper extends SQLiteOpenHelper {

        public DatabaseOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            // Column order here must match the column constants, with one type per placeholder:
            // id, locale, store id, then seventeen text columns.
            String createSQL_1 = String.format("CREATE TABLE %s ( %s INTEGER PRIMARY KEY, %s INTEGER NOT NULL, %s TEXT NOT NULL, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT )",
                    STORE_TABLE_NAME,
                    STORE_TABLE_COLUMN_ID,
                    STORE_TABLE_COLUMN_LOCALE,
                    STORE_TABLE_COLUMN_SID,
                    STORE_TABLE_COLUMN_DESCRIPTION,
                    STORE_TABLE_COLUMN_AREA,
                    STORE_TABLE_COLUMN_DISTRICT,
                    STORE_TABLE_COLUMN_ADDRESS,
                    STORE_TABLE_COLUMN_WORKING_HOUR,
                    STORE_TABLE_COLUMN_SERVICE_1,
                    STORE_TABLE_COLUMN_SERVICE_2,
                    STORE_TABLE_COLUMN_SERVICE_3,
                    STORE_TABLE_COLUMN_SERVICE_4,
                    STORE_TABLE_COLUMN_SERVICE_5,
                    STORE_TABLE_COLUMN_SERVICE_6,
                    STORE_TABLE_COLUMN_SERVICE_7,
                    STORE_TABLE_COLUMN_SERVICE_8,
                    STORE_TABLE_COLUMN_SERVICE_9,
                    STORE_TABLE_COLUMN_SERVICE_10,
                    STORE_TABLE_COLUMN_LATITUDE,
                    STORE_TABLE_COLUMN_LONGITUDE
            );
            LogUtil.d(TAG, "onCreate SQL: " + createSQL_1);
            sqLiteDatabase.execSQL(createSQL_1);

            // Favourite table: only the coupon id and the time it was saved, both required.
            String createSQL_2 = String.format("CREATE TABLE %s ( %s INTEGER PRIMARY KEY, %s TEXT NOT NULL, %s TEXT NOT NULL)",
                    COUPON_FAV_TABLE_NAME,
                    COUPON_FAV_COLUMN_ID,
                    COUPON_FAV_COLUMN_FID,
                    COUPON_FAV_COLUMN_DATE
            );
            LogUtil.d(TAG, "onCreate SQL: " + createSQL_2);
            sqLiteDatabase.execSQL(createSQL_2);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            // Both tables are dropped whatever the old and new versions are, then rebuilt empty by
            // onCreate, so no cached data is carried over.
            String updateSQL_1 = "DROP TABLE IF EXISTS " + STORE_TABLE_NAME;
            LogUtil.d(TAG, "onUpgrade SQL: " + updateSQL_1);
            sqLiteDatabase.execSQL(updateSQL_1);

            String updateSQL_2 = "DROP TABLE IF EXISTS " + COUPON_FAV_TABLE_NAME;
            LogUtil.d(TAG, "onUpgrade SQL: " + updateSQL_2);
            sqLiteDatabase.execSQL(updateSQL_2);

            onCreate(sqLiteDatabase);
        }
    }

    /**
     * Adds one row without checking for an existing store id, so two calls for the same store and
     * locale leave two rows; _ID becomes the row's primary key, assigned by SQLite. A null store
     * id breaks the NOT NULL rule and the row is not stored.
     */
    public void insertStore(int locale, StoreInfo storeInfo) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(STORE_TABLE_COLUMN_LOCALE, locale);
        contentValues.put(STORE_TABLE_COLUMN_SID, storeInfo.getId());
        contentValues.put(STORE_TABLE_COLUMN_DESCRIPTION, storeInfo.getDescription());
        contentValues.put(STORE_TABLE_COLUMN_AREA, storeInfo.getArea());
        contentValues.put(STORE_TABLE_COLUMN_DISTRICT, storeInfo.getDistrict());
        contentValues.put(STORE_TABLE_COLUMN_ADDRESS, storeInfo.getAddress());
        contentValues.put(STORE_TABLE_COLUMN_WORKING_HOUR, storeInfo.getWorkingHours());
        contentValues.put(STORE_TABLE_COLUMN_SERVICE_1, storeInfo.getService1());
        contentValues.put(STORE_TABLE_COLUMN_SERVICE_2, storeInfo.getService2());
        contentValues.put(STORE_TABLE_COLUMN_SERVICE_3, storeInfo.getService3());
        contentValues.put(STORE_TABLE_COLUMN_SERVICE_4, storeInfo.getService4());
        contentValues.put(STORE_TABLE_COLUMN_SERVICE_5, storeInfo.getService5());
        contentValues.put(STORE_TABLE_COLUMN_SERVICE_6, storeInfo.getService6());
        contentValues.put(STORE_TABLE_COLUMN_SERVICE_7, storeInfo.getService7());
        contentValues.put(STORE_TABLE_COLUMN_SERVICE_8, storeInfo.getService8());
        contentValues.put(STORE_TABLE_COLUMN_SERVICE_9, storeInfo.getService9());
        contentValues.put(STORE_TABLE_COLUMN_SERVICE_10, storeInfo.getService10());
        contentValues.put(STORE_TABLE_COLUMN_LATITUDE, storeInfo.getLatitudeStr());
        contentValues.put(STORE_TABLE_COLUMN_LONGITUDE, storeInfo.getLongitudeStr());
        database.insert(STORE_TABLE_NAME, null, contentValues);
    }

    public Cursor findAllStores(int locale) {
        // locale is an int written with %d, so it goes into the SQL text directly; the caller must
        // close the returned Cursor.
        String sql = String.format("SELECT * FROM %s WHERE %s = %d",
                STORE_TABLE_NAME, STORE_TABLE_COLUMN_LOCALE, locale);
        LogUtil.d(TAG, "findAllStores SQL: " + sql);
        return database.rawQuery(sql, null);
    }

    /**
     * services is a comma-separated list of service numbers such as "3,10", or empty for no
     * service filter. Each number adds a clause that requires SERVICE_n to contain SA plus the
     * number padded to two digits, so "3,10" appends AND SERVICE_3 LIKE '%SA03%' AND SERVICE_10
     * LIKE '%SA10%'. Every listed service must match.
     */
    public Cursor findStores(int locale, String area, String district, String services) {
        StringBuilder serviceSQL = new StringBuilder();

        if (!services.isEmpty()) {
            String[] serviceArr = services.split(",");
            for (String s : serviceArr) {
                serviceSQL.append("AND ");
                serviceSQL.append("SERVICE_" + s);
                serviceSQL.append(" LIKE '%");
                // Integer.parseInt throws NumberFormatException on any entry that is not a plain
                // integer, for example " 10" from "3, 10", and then no query is run.
                serviceSQL.append(String.format("SA%02d", Integer.parseInt(s)));
                serviceSQL.append("%' ");
            }
        }

        // The trailing space lets the service clauses be appended directly; area and district must
        // match exactly.
        String sql = String.format("SELECT * FROM %s WHERE %s = %d AND %s = ? AND %s = ? ",
                STORE_TABLE_NAME, STORE_TABLE_COLUMN_LOCALE, locale, STORE_TABLE_COLUMN_AREA, STORE_TABLE_COLUMN_DISTRICT);
        sql = sql + serviceSQL.toString();
        LogUtil.d(TAG, "findStores SQL: " + sql);
        // Argument order follows the two placeholders: area first, then district.
        return database.rawQuery(sql, new String[]{ area, district });
    }

    /* convert cursor to store info */
    public static StoreInfo convertStore(Cursor cursor) {
        // Reads the row the Cursor currently points at, so the caller must have moved it onto a
        // row first. Locale and _ID are not copied. Columns are looked up by name, so any SELECT *
        // from STORE works whatever the column order.
        StoreInfo storeInfo = new StoreInfo();
        storeInfo.setId(cursor.getString(cursor.getColumnIndex(STORE_TABLE_COLUMN_SID)));
        storeInfo.setDescription(cursor.getString(cursor.getColumnIndex(STORE_TABLE_COLUMN_DESCRIPTION)));
        storeInfo.setArea(cursor.getString(cursor.getColumnIndex(STORE_TABLE_COLUMN_AREA)));
        storeInfo.setDistrict(cursor.getString(cursor.getColumnIndex(STORE_TABLE_COLUMN_DISTRICT)));
        storeInfo.setAddress(cursor.getString(cursor.getColumnIndex(STORE_TABLE_COLUMN_ADDRESS)));
        storeInfo.setWorkingHours(cursor.getString(cursor.getColumnIndex(STORE_TABLE_COLUMN_WORKING_HOUR)));
        storeInfo.setLatitudeStr(cursor.getString(cursor.getColumnIndex(STORE_TABLE_COLUMN_LATITUDE)));
        storeInfo.setLongitudeStr(cursor.getString(cursor.getColumnIndex(STORE_TABLE_COLUMN_LONGITUDE)));
        storeInfo.setService1(cursor.getString(cursor.getColumnIndex(STORE_TABLE_COLUMN_SERVICE_1)));
        storeInfo.setService2(cursor.getString(cursor.getColumnIndex(STORE_TABLE_COLUMN_SERVICE_2)));
        storeInfo.setService3(cursor.getString(cursor.getColumnIndex(STORE_TABLE_COLUMN_SERVICE_3)));
        storeInfo.setService4(cursor.getString(cursor.getColumnIndex(STORE_TABLE_COLUMN_SERVICE_4)));
        storeInfo.setService5(cursor.getString(cursor.getColumnIndex(STORE_TABLE_COLUMN_SERVICE_5)));
        storeInfo.setService6(cursor.getString(cursor.getColumnIndex(STORE_TABLE_COLUMN_SERVICE_6)));
        storeInfo.setService7(cursor.getString(cursor.getColumnIndex(STORE_TABLE_COLUMN_SERVICE_7)));
        storeInfo.setService8(cursor.getString(cursor.getColumnIndex(STORE_TABLE_COLUMN_SERVICE_8)));
        storeInfo.setService9(cursor.getString(cursor.getColumnIndex(STORE_TABLE_COLUMN_SERVICE_9)));
        storeInfo.setService10(cursor.getString(cursor.getColumnIndex(STORE_TABLE_COLUMN_SERVICE_10)));
        return storeInfo;
    }

    public void insertCouponFav(String couponId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COUPON_FAV_COLUMN_FID, couponId);
        // Saved as a 14-digit local time text, year first, so sorting the text also sorts by time.
        contentValues.put(COUPON_FAV_COLUMN_DATE, LocalDateTime.now().toString("yyyyMMddHHmmss"));
        database.insert(COUPON_FAV_TABLE_NAME, null, contentValues);
    }

    public void deleteCouponFav(String couponId) {
        // Removes every row with that coupon id, including duplicates left by repeated
        // insertCouponFav calls.
        database.delete(COUPON_FAV_TABLE_NAME, COUPON_FAV_COLUMN_FID + " = ?", new String[]{couponId});
    }

    /**
     * True when at least one row holds the coupon id; the Cursor is closed here, so callers only
     * get the boolean.
     */
    public boolean isCouponFav(String couponId) {
        String sql = String.format("SELECT * FROM %s WHERE %s = ? ",
                COUPON_FAV_TABLE_NAME, COUPON_FAV_COLUMN_FID);
        Cursor c = database.rawQuery(sql, new String[]{couponId});
        boolean fav = (c != null && c.getCount() > 0);
        if (c != null) {
            c.close();
        }
        return fav;
    }
}
