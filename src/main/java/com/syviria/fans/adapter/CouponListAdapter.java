/*
 * Base list adapter that keeps its own copy of member coupons and answers count, item and id
 * queries from it. Subclasses still supply the row views and the filter, because getView and
 * getFilter are not implemented here. It also shares four coupon comparators as constants and
 * gives subclasses the Volley image loader and the chosen comparator.
 */
package com.syviria.fans.adapter;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.Filterable;

import com.android.volley.toolbox.ImageLoader;
import com.syviria.fans.adapter.comparator.CouponComparator;
import com.syviria.fans.adapter.comparator.ExpiryCouponComparator;
import com.syviria.fans.adapter.comparator.FavouriteCouponComparator;
import com.syviria.fans.adapter.comparator.InvalidCouponComparator;
import com.syviria.fans.adapter.comparator.NewCouponComparator;
import com.syviria.fans.api.MemberCouponResponse.MemberCouponResponseData.MemberCoupon;
import com.syviria.fans.cache.ImageCacheManager;

import java.util.ArrayList;
import java.util.List;

public abstract class CouponListAdapter extends BaseAdapter implements Filterable {

    private static final String TAG = CouponListAdapter.class.getSimpleName();

    protected Context context;
    private List<MemberCoupon> coupons;
    protected ImageLoader imageLoader;
    protected CouponComparator comparator;

    /**
     * Shared, stateless-use instances, so subclasses and callers can pass the same comparator
     * without making new ones.
     */
    public static final CouponComparator COMPARATOR_NEW = new NewCouponComparator();
    public static final CouponComparator COMPARATOR_EXPIRY = new ExpiryCouponComparator();
    public static final CouponComparator COMPARATOR_FAVOURITE = new FavouriteCouponComparator();
    public static final CouponComparator COMPARATOR_INVALID = new InvalidCouponComparator();

    public CouponListAdapter(Context context) {
        this.context = context;
        this.coupons = new ArrayList<MemberCoupon>();
        // Taken from the shared image cache manager so every adapter uses the same loader.
        this.imageLoader = ImageCacheManager.getInstance().getImageLoader();
    }

    public CouponListAdapter(Context context, List<MemberCoupon> coupons) {
        this(context);
        // The list's contents are copied through setList, so later changes to the caller's list
        // are not seen.
        setList(coupons);
    }

    @Override
    public int getCount() {
        return getList().size();
    }

    @Override
    public Object getItem(int position) {
        return getList().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever the list is replaced.
        return position;
    }

    public void sort(CouponComparator comparator) {
        // Only stores the comparator for subclasses; the list is not reordered here.
        this.comparator = comparator;
    }

    public void setList(List<MemberCoupon> coupons) {
        // Clears and then refills the adapter's own list. Callers still need notifyDataSetChanged
        // to refresh the views.
        getList().clear();
        getList().addAll(coupons);
    }

    public List<MemberCoupon> getList() {
        // Returns the live list, not a copy.
        return coupons;
    }

    public interface OnListItemSelectListener {
        void onListItemSelected(MemberCoupon coupon);
    }

}
