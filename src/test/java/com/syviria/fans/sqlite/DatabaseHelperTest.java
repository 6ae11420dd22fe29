package com.syviria.fans.sqlite;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        db.insertCouponFav("N001");
        assertTrue(db.isCouponFav("N001"));
        assertFalse(db.isCouponFav("N002"));
        db.close();

        // kept in the database file, so another helper sees it; a delete removes every copy
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        assertTrue(db.isCouponFav("N001"));
        db.deleteCouponFav("N001");
        assertFalse(db.isCouponFav("N001"));
        db.close();
    }
}
