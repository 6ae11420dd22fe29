/*
 * Parses canned reply bodies into the api response classes and checks the typed getters built on
 * their string fields. These cover dates in several patterns, "1"/"0" flags read as booleans,
 * numeric strings read as ints or floats, store service fields turned into a list of numbers, and
 * a card number too large for an int. Two Parcelable items are written to a Parcel and read back
 * to show that their state survives. Robolectric supplies Parcel off the device. Every list reply
 * is built from the shared OK prefix plus its own array and closing braces.
 */
package com.syviria.fans.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.syviria.fans.api.AnonRedeemCouponResponse.AnonRedeemCouponResponseData.AnonRedeemCoupon;
import com.syviria.fans.api.CampaignListResponse.CampaignListResponseData.Campaign;
import com.syviria.fans.api.MemberCouponResponse.MemberCouponResponseData.MemberCoupon;
import com.syviria.fans.api.NewsResponse.NewsResponseData.News;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/**
 * Parses replies the way GsonRequest does: a plain new Gson() on the body text; parcelled items go
 * through a Parcel as between screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ResponseParsingTest {
    /**
     * OK is deliberately unterminated: it holds the Result/Message header and opens the "FF" block
     * up to "List":. Each test prepends "{" and appends its array and "}}" to close FF and the
     * outer object.
     */
    private static final String OK = "\"Result\":\"0\",\"Message\":\"\",\"FF\":{\"ResponseCode\":\"0\",\"Action\":\"A\",\"List\":";

    private static <T> T parse(String json, Class<T> clazz) {
        // A fresh default Gson with no registered adapters, so every conversion checked below has
        // to come from the response classes' own getters.
        return new Gson().fromJson(json, clazz);
    }

    /**
     * The item is written with flags 0 and the position is rewound to 0 so the creator reads from
     * the start rather than from the end of the written data. The Parcel is then recycled, and the
     * returned object holds only what writeToParcel wrote.
     */
    private static <T extends Parcelable> T throughParcel(T item, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void campaignReadsDatesWithSecondsAndActiveFlag() {
        Campaign campaign = parse("{" + OK + "[{\"CampaignCode\":\"C1\",\"StartDate\":\"2024-03-01 00:00:00\","
                + "\"EndDate\":\"2024-03-31 23:59:59\",\"IsActive\":\"1\",\"ExchangeCount\":\"8\"}]}}", CampaignListResponse.class)
                .getData().getList().get(0);
        // The pattern here is "yyyy-MM-dd HH:mm:ss"; both bounds keep their full time, down to
        // 23:59:59 on the last day.
        assertEquals(new LocalDateTime(2024, 3, 1, 0, 0, 0), campaign.getStartDate());
        assertEquals(new LocalDateTime(2024, 3, 31, 23, 59, 59), campaign.getEndDate());
        // The raw string stays available next to the parsed value.
        assertEquals("2024-03-01 00:00:00", campaign.getStartDateStr());
        // IsActive "1" reads as true and ExchangeCount "8" as the int 8.
        assertTrue(campaign.isActive());
        assertEquals(8, campaign.getExchangeCount());
    }

    @Test
    public void newsReadsItsDateReadFlagAndNonEmptyPictures() {
        News news = parse("{" + OK + "[{\"PromotionMsgCode\":\"N1\",\"CreatedOn\":\"2024-05-06 07:08:09\",\"IsRead\":\"0\","
                + "\"Picture1\":\"http://h/1.jpg\",\"Picture2\":\"\"}]}}", NewsResponse.class).getData().getNews().get(0);
        assertEquals(new LocalDateTime(2024, 5, 6, 7, 8, 9), news.getCreatedDate());
        // IsRead "0" gives false.
        assertFalse(news.isRead());
        // Picture2 is an empty string and is dropped, so only the one non-empty picture is listed.
        assertEquals(Collections.singletonList("http://h/1.jpg"), news.getPictureList());
    }

    @Test
    public void historyAndPointRowsReadTheirDatePatterns() {
        CardHistory history = parse("{" + OK + "[{\"TxnDate\":\"2024-01-02 03:04:05.678\",\"Points\":\"12\"}]}}",
                CardHistoryResponse.class).getData().getHistory().get(0);
        // The transaction date carries ".678", which ends up as 678 milliseconds.
        assertEquals(new LocalDateTime(2024, 1, 2, 3, 4, 5, 678), history.getTransactionDate());
        MemberPoint point = parse("{" + OK + "[{\"ExpiryDate\":\"2024-12-31\",\"BalancePoint\":\"300\"}]}}",
                MemberPointResponse.class).getData().getPoints().get(0);
        // ExpiryDate has no time part; only its date is compared.
        assertEquals(new LocalDate(2024, 12, 31), point.getExpiryDate().toLocalDate());
        // The string "300" comes back as the number 300.
        assertEquals(300, (int) point.getPoint());
    }

    @Test
    public void storeServicesAreTheFieldsHoldingTheirOwnCode() {
        StoreInfo store = parse("{" + OK + "[{\"StoreID\":\"S1\",\"Latitude\":\"22.3\",\"Longitude\":\"114.2\","
                + "\"Service1\":\"SA01\",\"Service2\":\"\",\"Service3\":\"SA03\",\"Service5\":\"SA04\",\"Service8\":\"SA08\","
                + "\"Service9\":\"SA09\"}]}}", StoreResponse.class).getData().getStoreInfos().get(0);
        // Service1, Service3 and Service8 hold SA01, SA03 and SA08 and give 1, 3 and 8. Service2
        // is empty and Service5 holds SA04 rather than its own code, so neither counts, and the
        // expected list has no 9 although Service9 holds SA09.
        assertEquals(Arrays.asList(1, 3, 8), store.getServices());
        // A delta of 0 requires the parsed float to equal the literal 22.3f exactly.
        assertEquals(22.3f, store.getLatitude(), 0f);
        assertEquals(114.2f, store.getLongitude(), 0f);
    }

    @Test
    public void giftAndRedeemRepliesReadACardNumberBeyondInt() {
        // CardNumber is a bare JSON number, 8000000000000001, well past the int maximum of
        // 2147483647. Both response classes must hand it back as the exact decimal string.
        String reply = "{\"Result\":\"0\",\"FF\":{\"ResponseCode\":\"0\",\"CardNumber\":8000000000000001,\"ReturnPoint\":5,"
                + "\"ReturnPoints\":5}}";
        assertEquals("8000000000000001", parse(reply, GiftResponse.class).getData().getCardId());
        assertEquals("8000000000000001", parse(reply, RedeemResponse.class).getData().getCardId());
    }

    @Test
    public void parcelledMemberCouponKeepsItsStatus() {
        MemberCoupon used = parse("{\"CouponNumber\":\"5000009\",\"CouponStatus\":\"3\",\"AllowShareCoupon\":\"1\","
                + "\"AllowDeleteCoupon\":\"1\"}", MemberCoupon.class);
        MemberCoupon copy = throughParcel(used, MemberCoupon.CREATOR);
        // CouponStatus "3" still reads as redeemed after the parcel trip.
        assertTrue(copy.isRedeemed());
        // A redeemed coupon reports it can't be shared, gifted or deleted, even though the reply
        // allowed sharing and deleting with "1".
        assertFalse(copy.getSharable() || copy.getGiftable() || copy.getDeletable());
    }

    @Test
    public void parcelledAnonCouponKeepsItsExchangePoint() {
        AnonRedeemCoupon coupon = parse("{\"CouponTypeID\":\"T1\",\"ExchangePoint\":\"300\"}", AnonRedeemCoupon.class);
        // The exchange point "300" is carried through the Parcel and read back as 300.
        assertEquals(300, (int) throughParcel(coupon, AnonRedeemCoupon.CREATOR).getExchangePoint());
    }
}
