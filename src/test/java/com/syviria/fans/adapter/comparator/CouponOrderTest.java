package com.syviria.fans.adapter.comparator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syviria.fans.Constants;
import com.syviria.fans.R;
import com.syviria.fans.adapter.CouponListAdapter;
import com.syviria.fans.api.MemberCouponResponse.MemberCouponResponseData.MemberCoupon;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** The coupon orders of My coupons and the pager, and the expiry colours and warning. */
public class CouponOrderTest {

    /** number, status, expiry, updated on, read, favourite */
    private static MemberCoupon coupon(String number, String status, String expiry, String updated, boolean read, boolean fav) {
        MemberCoupon c = new MemberCoupon();
        c.setCouponNumber(number);
        c.setStatus(status);
        c.setExpiryDateStr(expiry);
        c.setUpdateDateStr(updated);
        c.setRead(read);
        c.setFavourite(fav);
        return c;
    }

    /**
     * Returns the coupon numbers joined in sorted order. Sorting a fresh list leaves the shared
     * fixtures untouched.
     */
    private static String order(Comparator<MemberCoupon> comparator, MemberCoupon... coupons) {
        List<MemberCoupon> list = new ArrayList<>(Arrays.asList(coupons));
        list.sort(comparator);
        StringBuilder out = new StringBuilder();
        for (MemberCoupon c : list) out.append(c.getCouponNumber());
        return out.toString();
    }

    /**
     * A read with expiry 01-20, B read favourite with 01-05, C unread with 02-01, D unread
     * favourite with 01-10.
     */
    private static final MemberCoupon A = coupon("1", "2", "2030-01-20", "2029-12-01 10:00:00.000", true, false);
    private static final MemberCoupon B = coupon("2", "2", "2030-01-05", "2029-12-03 10:00:00.000", true, true);
    private static final MemberCoupon C = coupon("3", "2", "2030-02-01", "2029-12-02 10:00:00.000", false, false);
    private static final MemberCoupon D = coupon("4", "2", "2030-01-10", "2029-11-30 10:00:00.000", false, true);

    /**
     * Expiry gives D, C (unread), then B, A. Favourite gives B, D, then A, C. New goes by update
     * date: B 12-03, C 12-02, A 12-01, D 11-30.
     */
    @Test
    public void validCouponOrders() {
        // expiry: unread first, each group earliest expiry first
        assertEquals("4321", order(CouponListAdapter.COMPARATOR_EXPIRY, A, B, C, D));
        // favourite: favourites first, each group earliest expiry first
        assertEquals("2413", order(CouponListAdapter.COMPARATOR_FAVOURITE, A, B, C, D));
        // new: latest update first; without dates, the higher coupon number first
        assertEquals("2314", order(CouponListAdapter.COMPARATOR_NEW, A, B, C, D));
        // Both update dates are empty, so only the coupon number decides.
        assertEquals("21", order(CouponListAdapter.COMPARATOR_NEW, coupon("1", "2", "2030-01-01", "", true, false),
                coupon("2", "2", "2030-01-01", "", true, false)));
        // expiry with a missing date among unread coupons: by coupon number
        assertEquals("56", order(CouponListAdapter.COMPARATOR_EXPIRY, coupon("6", "2", "", "", false, false),
                coupon("5", "2", "2030-01-01", "", false, false)));
        // and among read coupons
        assertEquals("56", order(CouponListAdapter.COMPARATOR_EXPIRY, coupon("6", "2", "", "", true, false),
                coupon("5", "2", "2030-01-01", "", true, false)));
        // favourite with a missing date: by coupon number too
        assertEquals("56", order(CouponListAdapter.COMPARATOR_FAVOURITE, coupon("6", "2", "", "", false, true),
                coupon("5", "2", "2030-01-01", "", false, true)));
    }

    @Test
    public void usedAndExpiredCouponsLatestEndFirst() {
        MemberCoupon used = coupon("7", "3", "2030-01-01", "2029-12-20 09:00:00.000", true, false);   // ended when used
        MemberCoupon expired = coupon("8", "4", "2029-12-10", "2029-12-25 09:00:00.000", true, false); // ended at expiry
        MemberCoupon older = coupon("9", "3", "2030-03-01", "2029-12-01 09:00:00.000", true, false);
        // The end is the update date for a used coupon and the expiry for an expired one: 12-20,
        // 12-10, 12-01. Sorting by update date alone would put 8 first, and by expiry alone would
        // put 9 first.
        assertEquals("789", order(CouponListAdapter.COMPARATOR_INVALID, older, expired, used));
    }

    @Test
    public void expiryColourAndNearlyExpiredWarning() {
        // The bounds are 8 days or more green, 0 to 7 red, below 0 gray.
        assertEquals(R.color.color_green, Constants.getCouponExpiryColor(8));
        assertEquals(R.color.color_red, Constants.getCouponExpiryColor(7));
        assertEquals(R.color.color_red, Constants.getCouponExpiryColor(0));
        assertEquals(R.color.color_gray, Constants.getCouponExpiryColor(-1));
        // The warning holds at 7 and below, negative days included, and not at 8.
        assertTrue(Constants.isCouponNearlyExpire(7));
        assertTrue(Constants.isCouponNearlyExpire(-2));
        assertFalse(Constants.isCouponNearlyExpire(8));
    }
}
