/*
 * Unit tests for the list and pager adapters, run under Robolectric against the application
 * context. Rows are fed in with setList or the constructor, the adapter's filter or sort is run,
 * and then items and inflated row views are read. The history adapters ignore the constraint but
 * sort rows and format points or dollars with a sign, grouping and a colour. Filtering publishes
 * its result asynchronously, so filter() waits for the listener before anything is read.
 */
package com.syviria.fans.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.DataSetObserver;
import android.support.v4.view.ViewPager;
import android.widget.BaseAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.gson.Gson;
import com.syviria.fans.AppTest;
import com.syviria.fans.R;
import com.syviria.fans.api.CardHistory;
import com.syviria.fans.api.MemberCouponResponse.MemberCouponResponseData.MemberCoupon;
import com.syviria.fans.api.MemberMessageResponse.MemberMessageResponseData.MemberMessage;
import com.syviria.fans.api.NewsResponse.NewsResponseData.News;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HistoryAdaptersTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The same id is set as both point and cash id, so one builder serves both history adapters.
     */
    private static CardHistory row(String id, String date, String points, String amount) {
        CardHistory h = new CardHistory();
        h.setPointId(id);
        h.setCashId(id);
        h.setTransactionDateStr(date);
        h.setPointStr(points);
        h.setAmountStr(amount);
        return h;
    }

    /** Runs the adapter's filter with the constraint and returns the count it reports. */
    private static int filter(Filterable adapter, String constraint) {
        // -1 means no result yet. The listener receives a count of zero or more, which ends the
        // wait.
        final int[] count = {-1};
        adapter.getFilter().filter(constraint, c -> count[0] = c);
        AppTest.waitFor(() -> count[0] >= 0);
        return count[0];
    }

    private String text(BaseAdapter adapter, int position, int id) {
        // Passing a null convertView and parent makes each call inflate a fresh row.
        return ((TextView) adapter.getView(position, null, null).findViewById(id)).getText().toString();
    }

    private int colour(BaseAdapter adapter, int position) {
        return ((TextView) adapter.getView(position, null, null).findViewById(R.id.history_list_item_points)).getCurrentTextColor();
    }

    @Test
    public void pointHistoryListsEverythingNewestFirstWithSignedGroupedPoints() {
        PointHistoryAdapter adapter = new PointHistoryAdapter(app);
        adapter.setList(new ArrayList<>(Arrays.asList(
                row("1", "2026-01-05 09:30:00.000", "1200", "0"),
                row("2", "2026-03-01 18:05:00.000", "-50", "0"),
                row("3", "2026-02-10 07:00:00.000", "0", "0"))));
        // the constraint is ignored: every row stays, newest first
        assertEquals(3, filter(adapter, "anything"));
        // Dates 03-01, 02-10 and 01-05 put the ids in the order 2, 3, 1.
        assertEquals("2", ((CardHistory) adapter.getItem(0)).getPointId());
        assertEquals("1", ((CardHistory) adapter.getItem(2)).getPointId());
        assertEquals("2026-03-01", text(adapter, 0, R.id.history_list_item_date));
        assertEquals("18:05", text(adapter, 0, R.id.history_list_item_time));
        // Negatives are shown as they are, while zero and positives get a plus sign and grouping,
        // so 1200 becomes "+1,200".
        assertEquals("-50", text(adapter, 0, R.id.history_list_item_points));
        assertEquals("+0", text(adapter, 1, R.id.history_list_item_points));
        assertEquals("+1,200", text(adapter, 2, R.id.history_list_item_points));
        int green = app.getResources().getColor(R.color.color_green), red = app.getResources().getColor(R.color.color_red);
        // Only the negative row is red. Zero counts as green.
        assertEquals(red, colour(adapter, 0));
        assertEquals(green, colour(adapter, 1));
        assertEquals(green, colour(adapter, 2));

        // without a date, rows are ordered by their id, highest first
        adapter.setList(new ArrayList<>(Arrays.asList(row("7", null, "1", "0"), row("9", null, "1", "0"))));
        filter(adapter, "");
        // Both rows are undated, so id 9 comes before id 7.
        assertEquals("9", ((CardHistory) adapter.getItem(0)).getPointId());

        // An empty list filters to a count of zero, and the adapter then reports no rows.
        adapter.setList(new ArrayList<CardHistory>());
        assertEquals(0, filter(adapter, ""));
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void walletHistoryListsEverythingNewestFirstWithSignedDollars() {
        WalletHistoryAdapter adapter = new WalletHistoryAdapter(app);
        adapter.setList(new ArrayList<>(Arrays.asList(
                row("1", "2026-01-05 09:30:00.000", "0", "12.5"),
                row("2", "2026-03-01 18:05:00.000", "0", "-1045.5"))));
        assertEquals(2, filter(adapter, "x"));
        // -1045.5 becomes "-$1,045.50": the sign comes before the dollar sign, with grouping and
        // two decimals.
        assertEquals("-$1,045.50", text(adapter, 0, R.id.history_list_item_points));
        assertEquals("+$12.50", text(adapter, 1, R.id.history_list_item_points));
        assertEquals(app.getResources().getColor(R.color.color_red), colour(adapter, 0));
        assertEquals(app.getResources().getColor(R.color.color_green), colour(adapter, 1));
        // Position 1 is the older row after sorting.
        assertEquals("2026-01-05", text(adapter, 1, R.id.history_list_item_date));
        assertEquals("09:30", text(adapter, 1, R.id.history_list_item_time));
    }

    @Test
    public void historyRowsWithoutADateShowNoDate() {
        WalletHistoryAdapter wallet = new WalletHistoryAdapter(app);
        wallet.setList(new ArrayList<>(Arrays.asList(row("4", null, "0", "3"))));
        filter(wallet, "");
        // A null date leaves the date text empty in the wallet adapter and the time text empty in
        // the points adapter.
        assertEquals("", text(wallet, 0, R.id.history_list_item_date));
        PointHistoryAdapter points = new PointHistoryAdapter(app);
        points.setList(new ArrayList<>(Arrays.asList(row("4", null, "5", "0"))));
        filter(points, "");
        assertEquals("", text(points, 0, R.id.history_list_item_time));
    }

    @Test
    public void inboxAndNewsSortNewestFirstAndUndatedLast() {
        Gson gson = new Gson();
        InboxListAdapter inbox = new InboxListAdapter(app, null, new ArrayList<>(Arrays.asList(
                gson.fromJson("{MessageID:'1', CreatedOn:''}", MemberMessage.class),
                gson.fromJson("{MessageID:'2', CreatedOn:'2026-01-05 09:30:00'}", MemberMessage.class),
                gson.fromJson("{MessageID:'3', CreatedOn:'2026-02-01 09:30:00'}", MemberMessage.class))));
        // Message 1, whose CreatedOn is empty, goes last, and message 3, the latest, goes first.
        inbox.sort();
        assertEquals("3", inbox.getList().get(0).getMessageID());
        assertEquals("1", inbox.getList().get(2).getMessageID());

        // News 1 has no CreatedOn at all and still sorts after the dated news 2.
        NewNewsAdapter news = new NewNewsAdapter(app, Arrays.asList(
                gson.fromJson("{PromotionMsgCode:'1'}", News.class),
                gson.fromJson("{PromotionMsgCode:'2', CreatedOn:'2026-01-05 09:30:00'}", News.class)));
        news.sort();
        assertEquals("2", news.getList().get(0).getCode());
    }

    @Test
    public void couponFiltersTellTheListTheirRows() {
        MemberCoupon valid = new MemberCoupon(), used = new MemberCoupon();
        // Each adapter's filter keeps exactly one of these two coupons, and publishing that result
        // notifies the observer once.
        valid.setStatus("2");
        used.setStatus("3");
        for (CouponListAdapter adapter : Arrays.asList(new ValidCouponListAdapter(app), new InvalidCouponListAdapter(app))) {
            adapter.setList(Arrays.asList(valid, used));
            final int[] changes = {0};
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    changes[0]++;
                }
            });
            assertEquals(1, filter(adapter, ""));
            assertEquals(1, changes[0]);
        }
    }

    @Test
    public void couponPagerRemovesThePageItDestroys() {
        MemberCoupon coupon = new MemberCoupon();
        coupon.setStatus("2");
        coupon.setExpiryDateStr("2030-01-01");
        coupon.setQrCode("C1");
        CardPageAdapter adapter = new CardPageAdapter(app, null);
        // Page 0 is created into a fresh ViewPager and then destroyed, and its view must be
        // removed again.
        adapter.setCoupons(Arrays.asList(coupon, coupon));
        ViewPager pager = new ViewPager(app);
        Object page = adapter.instantiateItem(pager, 0);
        adapter.destroyItem(pager, 0, page);
        assertEquals(0, pager.getChildCount());
    }
}
