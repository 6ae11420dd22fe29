/*
 * Checks DatabaseHelper against Robolectric's application context: a flag set by insertCouponFav
 * must read back through isCouponFav for that exact code, outlast the helper that wrote it, and
 * clear on deleteCouponFav. A store inserted under a number must come back from findAllStores, and
 * convertStore must keep its longitude text.
 */
package com.syviria.fans.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.syviria.fans.api.StoreInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void readFlagsAreKeptPerCodeUntilDeleted() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        assertFalse(db.isCouponFav("N001"));
        db.insertCouponFav("N001");
        // The same code is inserted twice on purpose, so the test covers duplicate input.
        db.insertCouponFav("N001");
        assertTrue(db.isCouponFav("N001"));
        // A code that was never inserted stays false, so the flag is keyed by the exact code and
        // not shared.
        assertFalse(db.isCouponFav("N002"));
        db.close();

        // kept in the database file, so another helper sees it; a delete removes every copy
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        assertTrue(db.isCouponFav("N001"));
        db.deleteCouponFav("N001");
        assertFalse(db.isCouponFav("N001"));
        db.close();
    }

    @Test
    public void storeIsReadBackWithItsCoordinates() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        StoreInfo store = new StoreInfo();
        store.setId("S1");
        store.setLatitudeStr("22.3");
        store.setLongitudeStr("114.2");
        // The store is written under the number 1, and findAllStores is asked for the same number.
        db.insertStore(1, store);
        Cursor cursor = db.findAllStores(1);
        assertTrue(cursor.moveToFirst());
        // convertStore reads the cursor's current row, so moveToFirst must have succeeded first;
        // only the longitude text is compared.
        assertEquals("114.2", DatabaseHelper.convertStore(cursor).getLongitudeStr());
        cursor.close();
        db.close();
    }
}
