/*
 * Shows a member card page and a list of member coupons as swipeable pages in a ViewPager. When a
 * member card is set it is page 0, and coupon pages follow one position later, so every
 * position-to-coupon mapping subtracts that offset. Coupon pages are inflated once, bound by
 * initCouponView, and on destroy their QR bitmap is freed and the view is parked in a
 * weak-reference pool that getView draws from before inflating a new one. Favourite, share, delete
 * and prev/next clicks go out to the analytics helper, the hosting context or the
 * CardPageListener. Deletion only flags the coupon and rebinds the pages.
 */
package com.syviria.fans.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.toolbox.NetworkImageView;
import com.syviria.fans.Constants;
import com.syviria.fans.R;
import com.syviria.fans.api.ApiHelper;
import com.syviria.fans.api.FavCouponResponse;
import com.syviria.fans.api.MemberCouponResponse;
import com.syviria.fans.api.MemberCouponResponse.MemberCouponResponseData.MemberCoupon;
import com.syviria.fans.cache.ImageCacheManager;
import com.syviria.fans.fragment.CouponPagerFragment;
import com.syviria.fans.interfacz.ShareListener;
import com.syviria.fans.interfacz.ShareListener.ShareItem;
import com.syviria.fans.util.FormUtil;
import com.syviria.fans.util.GAUtil;
import com.syviria.fans.util.LogUtil;
import com.syviria.fans.util.QrCodeUtil;
import com.syviria.fans.util.UserUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.Days;
import org.joda.time.LocalDateTime;

public class CardPageAdapter extends PagerAdapter {

    /**
     * Tag used for the debug log lines below.
     */
    private String TAG = CardPageAdapter.class.getSimpleName();

    /**
     * Page 0 when non-null; null means there is no member page, and every coupon page moves down
     * one position.
     */
    private View memberCardView = null;
    private Context context;
    private List<MemberCoupon> coupons;

    /**
     * Back face of the member card, looked up in setMemberCard. The pre-draw listeners read and
     * move it.
     */
    private View cardBack;
    /**
     * Non-null once setMemberCard has built a card; afterLoadCardBackLocation acts only in that
     * case.
     */
    private ViewTreeObserver.OnPreDrawListener animationListener = null;
    private CardPageListener listener;

    /**
     * Pool of destroyed coupon pages that can be rebound. Weak references let the system reclaim a
     * parked view before it is reused.
     */
    private ArrayList<WeakReference<View>> couponViews;

    public CardPageAdapter(Context context, CardPageListener listener) {
        this.context = context;
        coupons = new ArrayList<MemberCouponResponse.MemberCouponResponseData.MemberCoupon>();
        this.listener = listener;
        this.couponViews = new ArrayList<WeakReference<View>>();
    }

    @Override
    public CharSequence getPageTitle(int position) {

        String title;

        // With a member card, 2 coupons and position 2, idx is 1. Math.max keeps idx from going
        // below 0.
        if (memberCardView != null && position == 0) {
            title = context.getString(R.string.title_card);
        } else {
            int idx = Math.max(0, position - (memberCardView == null ? 0 : 1));
            MemberCoupon coupon = coupons.get(idx);
            title = context.getString(coupon.isActive() ? R.string.title_coupon : R.string.title_invalid_coupon);
        }

        return title;
    }

    @Override
    public int getItemPosition(Object object) {
        // For a MemberCoupon this returns its index in coupons, without the member-card offset, or
        // -1 if it is absent; deleteCoupon relies on that. Page views are not MemberCoupons, so
        // ViewPager always gets POSITION_NONE and rebuilds each page on notifyDataSetChanged.
        return (object instanceof MemberCoupon
                ? coupons.indexOf(object)
                : POSITION_NONE);
    }

    @Override
    public int getCount() {
        // For example, 3 coupons plus a member card gives 4 pages; with no member card and no
        // coupons the pager is empty.
        return coupons.size() + (memberCardView == null ? 0 : 1);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key object.
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(View container, int position) {

        LogUtil.d(TAG, "instantiateItem: idx=" + position);

        // Gives the member card view for page 0, otherwise a bound coupon page, which may be
        // recycled.
        View itemView = getView(position);

        // Count
        TextView txtCurrent = (TextView) itemView.findViewById(R.id.pager_coupon_count_current);
        TextView txtTotal = (TextView) itemView.findViewById(R.id.pager_coupon_count_total);
        ImageView imgPrev = (ImageView) itemView.findViewById(R.id.pager_coupon_count_prev);
        ImageView imgNext = (ImageView) itemView.findViewById(R.id.pager_coupon_count_next);

        // Without a member card, position 0 is coupon "01". With 3 coupons, the next arrow is
        // hidden at position 2.
        if (memberCardView == null) {
            txtCurrent.setText(String.format("%02d", position + 1));
            txtTotal.setText(String.format("%02d", coupons.size()));
            imgPrev.setVisibility((position == 0 ? View.GONE : View.VISIBLE));
            imgNext.setVisibility((position == (coupons.size() - 1) ? View.GONE : View.VISIBLE));
        } else {
            // The member page has no counter; its coupon button is shown only while there are
            // coupons.
            if (position == 0){
                // Member
                Button btnCoupon = (Button) memberCardView.findViewById(R.id.coupon_pager_btn);
                int couponSize  = coupons.size();
                btnCoupon.setVisibility(couponSize == 0 ? View.INVISIBLE : View.VISIBLE);
                LogUtil.d(TAG,"instantiateItem couponsize:"+couponSize);
            }else {
                // With a member card, position 1 is coupon "01" and position coupons.size() is the
                // last one. For example, with 3 coupons, position 3 shows "03" and hides the next
                // arrow.
                txtCurrent.setText(String.format("%02d", position));
                txtTotal.setText(String.format("%02d", coupons.size()));
                imgPrev.setVisibility((position == 1 ? View.GONE : View.VISIBLE));
                imgNext.setVisibility((position == coupons.size() ? View.GONE : View.VISIBLE));
            }
        }
        // Finally, add view to viewpager
        ((ViewPager) container ).addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page view that instantiateItem returned is what gets cleared and removed here.
        View itemView = (View) object;

        // Recycle Coupon QR Code
        ImageView imgQrCode = (ImageView) itemView.findViewById(R.id.pager_coupon_img_code);
        // Only coupon pages that had a generated QR bitmap carry this tag. So only those are
        // recycled and pooled; pages showing the used or expired drawable are simply removed.
        if (imgQrCode != null && imgQrCode.getTag() != null) {

            Bitmap bmpQrCode = (Bitmap) imgQrCode.getTag();
            // The bitmap is taken off the view before it is recycled.
            if (!bmpQrCode.isRecycled()) {
                // The view drops its reference to the bitmap before recycle() is called on it.
                imgQrCode.setImageBitmap(null);
                bmpQrCode.recycle();
            }
            // Clearing the tag keeps a later destroy of the reused view from recycling the bitmap
            // a second time.
            imgQrCode.setTag(null);

            // Cache this view for later reuse
            couponViews.add(new WeakReference<View>(itemView));

        }

        // Unbind Favourite button
        final LinearLayout llFavourite = (LinearLayout) itemView.findViewById(R.id.pager_coupon_ll_favourite);
        // The tag links to the favourite text view and is set again on every bind in
        // initCouponView.
        if (llFavourite != null && llFavourite.getTag() != null) {
            llFavourite.setTag(null);
        }

        container.removeView(itemView);
    }

    private View getView(int position) {

        View view;

        // Page 0 is the single member card instance, not a newly inflated view.
        if (memberCardView != null && position ==  0) {
            view = memberCardView;
        } else {

            // Turns the pager position into an index in coupons.
            int idx = position - (memberCardView == null ? 0 : 1);

            // The check is on the reference object, not on what it points to. If the pooled view
            // has already been reclaimed, get() returns null and initCouponView inflates a new
            // page.
            if (couponViews.size() > 0 && couponViews.get(0) != null) {
                view = initCouponView(couponViews.remove(0).get(), idx);
            } else {
                view = initCouponView(null, idx);
            }

        }

        return view;
    }

    /**
     * Runs only after setMemberCard has built a card. It swaps the slide-in listener for one that
     * sets the final top margin directly, with no animation, and clears any leftover animation.
     * animationListener is never reset to null, so each call queues this again.
     */
    public void afterLoadCardBackLocation(){
        if (animationListener != null ) {
            cardBack.getViewTreeObserver().removeOnPreDrawListener(animationListener);
            animationListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    LinearLayout llCardBack = (LinearLayout) cardBack.getParent();
                    int parentHeight = llCardBack.getMeasuredHeight();
                    int backCardHeight = cardBack.getMeasuredHeight();
                    // Same offset as the slide-in animation. For example, parent 1200 and card 600
                    // give 600 - 600*5/6 = 600 - 500 = 100.
                    int moveY = parentHeight/2 - (backCardHeight*5/6);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.topMargin = moveY;
                    cardBack.setLayoutParams(lp);
                    cardBack.setAnimation(null);

                    cardBack.getViewTreeObserver().removeOnPreDrawListener(this);
                    // Returning false cancels the current drawing pass, so the new margin is laid
                    // out before anything is drawn. The listener removes itself, so it runs only
                    // once.
                    return false;
                }
            };
            cardBack.getViewTreeObserver().addOnPreDrawListener(animationListener);
        }
    }
    public void setMemberCard(String cardNumber, String qrCode) {

        LogUtil.d(TAG, "setMemberCard");

        // Set member card view
        this.memberCardView = null;

        if (cardNumber != null && qrCode != null) {
            // Inflated without a parent; instantiateItem adds it to the pager.
            this.memberCardView = LayoutInflater.from(context).inflate(R.layout.view_pager_member, null);

            this.cardBack = memberCardView.findViewById(R.id.view_flip_member_card_back);

            // Slide the card back into position on first draw
            animationListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    LinearLayout llCardBack = (LinearLayout) cardBack.getParent();
                    int parentHeight = llCardBack.getMeasuredHeight();
                    int backCardHeight = cardBack.getMeasuredHeight();
                    // Offset from the card back's resting position. For example, parent 1000 and
                    // card 300 give 500 - 250 = 250 pixels down.
                    int moveY = parentHeight/2 - (backCardHeight*5/6);
                    // Moves only the drawn image down by moveY over 500 ms. Its layout position
                    // stays where it was.
                    TranslateAnimation animation = new TranslateAnimation(0, 0, 0, moveY);
                    animation.setRepeatCount(0);
                    animation.setDuration(500);
                    // Keep the moved position after the animation ends
                    animation.setFillAfter(true);
                    cardBack.startAnimation(animation);
                    // Removes itself so the slide runs only on the first pre-draw after the
                    // listener is added. Returning false skips that frame.
                    cardBack.getViewTreeObserver().removeOnPreDrawListener(this);
                    return false;
                }
            };
            cardBack.getViewTreeObserver().addOnPreDrawListener(animationListener);

            TextView txtCardNumber = (TextView) cardBack.findViewById(R.id.flip_member_card_number);
            ImageView imgCode = (ImageView) cardBack.findViewById(R.id.flip_member_card_code);
            Button btnCoupon = (Button) memberCardView.findViewById(R.id.coupon_pager_btn);

            txtCardNumber.setText(cardNumber);

            // A QR image is drawn only when FormUtil accepts the code; otherwise the image keeps
            // whatever the layout gives it.
            if (FormUtil.validateRequired(qrCode)) {
                imgCode.setImageBitmap(QrCodeUtil.createQRCode(qrCode));
            }

            btnCoupon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // More than one page means at least one coupon after the member page, so there
                    // is somewhere to move to.
                    if (getCount() > 1) {
                        listener.nextItem();
                    }

                }
            });
        }

    }

    public void setCoupons(List<MemberCoupon> coupons) {

        this.coupons.clear();
        // The given coupon objects are copied into the adapter's own list. The argument must not
        // be null, because ArrayList.addAll throws on null.
        this.coupons.addAll(coupons);

        if (memberCardView != null) {
            Button btnCoupon = (Button) memberCardView.findViewById(R.id.coupon_pager_btn);
            // Does the same job as the member branch in instantiateItem for a member page that is
            // already on screen.
            btnCoupon.setVisibility(coupons.size() == 0 ? View.INVISIBLE : View.VISIBLE);
        }

    }

    private View initCouponView(View memberCouponView, int idx) {

        // idx is a coupon index, already corrected for the member page.
        final MemberCoupon coupon = coupons.get(idx);
        CouponViewHolder viewHolder;

        // A null view means the pool was empty or its view was reclaimed. A new page is inflated
        // and its child views are stored in a holder once, in the root view's tag.
        if (memberCouponView == null) {

            memberCouponView = LayoutInflater.from(context).inflate(R.layout.view_pager_coupon, null);

            viewHolder = new CouponViewHolder();
            viewHolder.llDeleted = memberCouponView.findViewById(R.id.pager_coupon_ll_deleted);
            viewHolder.llExpiry = memberCouponView.findViewById(R.id.pager_coupon_ll_expiry);
            viewHolder.txtExpiry = (TextView) memberCouponView.findViewById(R.id.pager_coupon_txt_expiry);
            viewHolder.txtDayLeft = (TextView) memberCouponView.findViewById(R.id.pager_coupon_txt_day_left);
            viewHolder.txtName = (TextView) memberCouponView.findViewById(R.id.pager_coupon_txt_name);
            viewHolder.imgQrCode = (ImageView) memberCouponView.findViewById(R.id.pager_coupon_img_code);
            viewHolder.imgThumbnail = (NetworkImageView) memberCouponView.findViewById(R.id.pager_coupon_img_thumbnail);
            viewHolder.txtShare = (TextView) memberCouponView.findViewById(R.id.pager_coupon_txt_share);
            viewHolder.txtDescription = (TextView) memberCouponView.findViewById(R.id.pager_coupon_txt_tnc);
            viewHolder.txtFavourite = (TextView) memberCouponView.findViewById(R.id.pager_coupon_txt_favourite);
            viewHolder.imgPrev = (ImageView) memberCouponView.findViewById(R.id.pager_coupon_count_prev);
            viewHolder.imgNext = (ImageView) memberCouponView.findViewById(R.id.pager_coupon_count_next);
            viewHolder.llFavourite = (LinearLayout) memberCouponView.findViewById(R.id.pager_coupon_ll_favourite);
            viewHolder.llShare = (LinearLayout) memberCouponView.findViewById(R.id.pager_coupon_ll_share);
            viewHolder.llDelete = (LinearLayout) memberCouponView.findViewById(R.id.pager_coupon_ll_delete);

            // Add viewholder to view
            memberCouponView.setTag(viewHolder);

        } else {
            // A reused page already carries its holder, so no lookups are repeated.
            viewHolder = (CouponViewHolder) memberCouponView.getTag();
        }

        // Deleted
        viewHolder.llDeleted.setVisibility(coupon.isDeleted() ? View.VISIBLE : View.GONE);

        // Favourite
        viewHolder.llFavourite.setTag(viewHolder.txtFavourite);
        // Redeemed or expired coupons get the disabled background, and the click handler below
        // does nothing for them.
        viewHolder.llFavourite.setBackgroundResource(coupon.isRedeemed() || coupon.isExpired() ? R.drawable.bg_dropdown_disable2 : R.drawable.bg_shadow_orange2);
        viewHolder.llFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                TextView txtFavourite = (TextView) view.getTag();

                GAUtil ga = GAUtil.getInstance(context);

                // Flips the local favourite flag and the label first, then sends the new state to
                // the server. The request's response is ignored.
                if (!coupon.isRedeemed() && !coupon.isExpired()) {

                    if (coupon.isFavourite()) {
                        ga.event(R.string.ga_screen_coupon_pager, R.string.ga_ecat_main, R.string.ga_eaction_unfav, coupon.getTypeName(), null);
                        coupon.setFavourite(false);
                        txtFavourite.setText(R.string.mycoupon_favourite);
                        txtFavourite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.coupondetail_icon_fav_pale, 0, 0, 0);
                    } else {
                        ga.event(R.string.ga_screen_coupon_pager, R.string.ga_ecat_main, R.string.ga_eaction_fav, coupon.getTypeName(), null);
                        coupon.setFavourite(true);
                        txtFavourite.setText(R.string.mycoupon_favourite_added);
                        txtFavourite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.coupondetail_icon_fav, 0, 0, 0);
                    }

                    sendFavCouponRequest(coupon);

                }

            }
        });

        // Share
        viewHolder.llShare.setBackgroundResource(coupon.getGiftable() || coupon.getSharable() ? R.drawable.bg_shadow_green2 : R.drawable.bg_dropdown_disable2);
        viewHolder.llShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                boolean giftable = coupon.getGiftable();
                boolean sharable = coupon.getSharable();
                GAUtil ga = GAUtil.getInstance(context);

                if (giftable) {

                    ga.event(R.string.ga_screen_coupon_pager, R.string.ga_ecat_main, R.string.ga_eaction_gift, coupon.getTypeName(), null);

                    if (context != null && context instanceof CouponPagerFragment.CouponPagerFragmentListener) {
                        ((CouponPagerFragment.CouponPagerFragmentListener) context).onCouponPagerGift(coupon);
                    }

                } else if (sharable) {

                    ga.event(R.string.ga_screen_coupon_pager, R.string.ga_ecat_main, R.string.ga_eaction_share_coupon, coupon.getTypeName(), null);

                    if (context != null && context instanceof ShareListener) {
                        ShareItem shareItem;
                        shareItem = new ShareItem(true, coupon.getTypeName());
                        shareItem.setTitle(coupon.getTypeName());
                        shareItem.setDescription(coupon.getDescription());
                        shareItem.setPictureUrl(coupon.getTypePicture());
                        shareItem.setShareUrl(coupon.getShareUrl());
                        ((ShareListener) context).onShare(shareItem);
                    }

                }

            }
        });

        // Delete
        viewHolder.llDelete.setBackgroundResource(coupon.getDeletable() ? R.drawable.bg_shadow_red2 : R.drawable.bg_dropdown_disable2);
        // Both buttons close the dialog. Confirming only tells the listener; the page changes only
        // after deleteCoupon on this adapter flags the coupon.
        viewHolder.llDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (coupon.getDeletable()) {
                    AlertDialog deleteDialog = new AlertDialog.Builder(context)
                            .setTitle(R.string.mycoupon_delete)
                            .setMessage(R.string.err_coupon_delete)
                            .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (listener != null) {
                                        listener.deleteCoupon(coupon);
                                    }
                                }
                            })
                            .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                            .create();

                    deleteDialog.show();
                }
            }
        });

        // Expiry Color
        LocalDateTime currentDate = LocalDateTime.now().withMillisOfDay(0);
        int dayLet = Days.daysBetween(currentDate, coupon.getExpiryDate()).getDays();

        // Deleted, redeemed and expired coupons are grey. Any other coupon gets a colour from
        // Constants chosen by days left.
        viewHolder.llExpiry.setBackgroundColor(
                context.getResources().getColor(coupon.isDeleted() || coupon.isRedeemed() || coupon.isExpired() ? R.color.color_gray : Constants.getCouponExpiryColor(dayLet)));

        // Expiry Date
        if (coupon.isRedeemed()) {
            // For a redeemed coupon the update date is shown as the date it was used.
            LocalDateTime usedDate = coupon.getUpdateDate();
            viewHolder.txtExpiry.setText(String.format(context.getString(R.string.mycoupon_used_title), usedDate.toString("yyyy-MM-dd")));
        } else {
            LocalDateTime expiryDate = coupon.getExpiryDate();
            viewHolder.txtExpiry.setText(
                    String.format(context.getString(R.string.mycoupon_expiry_title), expiryDate.toString("yyyy-MM-dd")));
        }

        // Day left
        if (coupon.isDeleted()) {
            viewHolder.txtDayLeft.setText(context.getString(R.string.mycoupon_deleted));
        } else if (coupon.isRedeemed()) {
            viewHolder.txtDayLeft.setText(context.getString(R.string.mycoupon_used));
        } else if (coupon.isExpired()) {
            viewHolder.txtDayLeft.setText(context.getString(R.string.mycoupon_expired));
        } else {
            viewHolder.txtDayLeft.setText(
                    String.format(context.getString(R.string.mycoupon_list_day_left), dayLet));
        }

        // Coupon Type Name
        viewHolder.txtName.setText(coupon.getTypeName());

        // QrCode
        String qrCode = coupon.getQrCode();
        // Only the last branch makes a bitmap. It is stored in the tag so destroyItem can recycle
        // it; the drawable branches leave the tag null.
        if (coupon.isRedeemed()) {
            viewHolder.imgQrCode.setImageResource(R.drawable.coupondetail_used);
        } else if (coupon.isExpired()) {
            viewHolder.imgQrCode.setImageResource(R.drawable.coupondetail_expired);
        } else if (FormUtil.validateRequired(qrCode)) {
            Bitmap bitmapQrCode = QrCodeUtil.createQRCode(coupon.getQrCode());
            viewHolder.imgQrCode.setImageBitmap(bitmapQrCode);
            viewHolder.imgQrCode.setTag(bitmapQrCode);
        }

        // Share - Member
        viewHolder.txtShare.setText(coupon.getGiftable(true) ? R.string.mycoupon_gift : R.string.mycoupon_share);
        viewHolder.txtShare.setCompoundDrawablesWithIntrinsicBounds(
                coupon.getGiftable(true) ? R.drawable.coupondetail_icon_gift : R.drawable.coupondetail_icon_share, 0, 0, 0);

        // Image Thumbnail
        viewHolder.imgThumbnail.setImageUrl(coupon.getTypePicture(), ImageCacheManager.getInstance().getImageLoader());

        // Description
        viewHolder.txtDescription.setText(coupon.getDescription());
        ((ScrollView) viewHolder.txtDescription.getParent()).setFocusable(coupon.isDeleted());

        // Favourite
        viewHolder.txtFavourite.setText(coupon.isFavourite() ? R.string.mycoupon_favourite_added : R.string.mycoupon_favourite);
        viewHolder.txtFavourite.setCompoundDrawablesWithIntrinsicBounds(
                coupon.isFavourite() ? R.drawable.coupondetail_icon_fav : R.drawable.coupondetail_icon_fav_pale, 0, 0, 0);

        // Prev / Next Button
        viewHolder.imgPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.prevItem();
            }
        });
        viewHolder.imgNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.nextItem();
            }
        });

        // Returned unattached; instantiateItem adds it to the container.
        return memberCouponView;

    }

    public void deleteCoupon(MemberCoupon coupon) {

        // Matches by MemberCoupon equality and returns a coupon index, or -1 if there is no match.
        int idx = getItemPosition(coupon);

        if (idx > -1) {
            // The coupon is flagged, not removed, so the page count stays the same.
            // notifyDataSetChanged then rebuilds the pages, which show the deleted overlay.
            coupons.get(idx).setDeleted(true);
            notifyDataSetChanged();
        }

    }

    /**
     * Called when click favourite button, include un-favourite
     * @param coupon MemberCoupon
     */
    private void sendFavCouponRequest (MemberCoupon coupon) {

        // Member id, card id and access token all come from the stored login info.
        UserUtil.LoginInfo loginInfo = UserUtil.getInstance(context).getLoginInfo();
        int memberId = loginInfo.getMemberId();
        String cardId = loginInfo.getCardId();
        String accessToken = loginInfo.getAccessToken();

        ApiHelper api = new ApiHelper(context);
        // The coupon cache is invalidated before the favourite request is sent.
        api.invalidateCouponCache();
        // Sends the favourite flag that the click handler has just flipped. The success callback
        // is empty and no error listener is given.
        api.favCoupon(memberId, cardId, accessToken, coupon.getCouponNumber(), coupon.isFavourite(),
                new Response.Listener<FavCouponResponse>() {
                    @Override
                    public void onResponse(final FavCouponResponse response) {
                    }
                }, null
        );
    }

    /**
     * Child views of one coupon page, held in the root view's tag so rebinding a pooled view needs
     * no findViewById calls.
     */
    private static class CouponViewHolder {

        View llDeleted;
        View llExpiry;
        TextView txtExpiry;
        TextView txtDayLeft;
        TextView txtName;
        ImageView imgQrCode;
        NetworkImageView imgThumbnail;
        TextView txtShare;
        TextView txtDescription;
        TextView txtFavourite;
        ImageView imgPrev;
        ImageView imgNext;

        LinearLayout llFavourite;
        LinearLayout llShare;
        LinearLayout llDelete;

    }

    /**
     * Implemented by the pager's owner. nextItem and prevItem come from the arrows and the member
     * card's coupon button; deleteCoupon comes after the delete dialog is confirmed.
     */
    public interface CardPageListener {
        void nextItem();
        void prevItem();
        void deleteCoupon(MemberCoupon coupon);
    }

}
