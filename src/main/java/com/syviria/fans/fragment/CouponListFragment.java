/*
 * Shows a member's coupons on a two-page pager, valid and invalid, above the member's points and
 * point expiry, and loads each page from the server through ApiHelper callbacks. The host base
 * class drives the flow. initComponents wires the views and listeners, restoreComponentValues
 * redraws the points and applies the saved sort choice, and restoreApiData fetches the card plus
 * the coupons of whichever page is showing. Each coupon response refills shared lists that
 * restoreValidCouponLists or restoreInvalidCouponLists push into the adapters and tab badges,
 * setting a flag that lets tab switches skip pages already populated since the last pause. The
 * hosting activity receives busy-state changes through RequestStateListener and taps on items,
 * points and redeem through MyCouponListFragmentListener.
 */
package com.syviria.fans.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.astuetz.PagerSlidingTabStrip;
import com.syviria.fans.Constants;
import com.syviria.fans.FansApplication;
import com.syviria.fans.R;
import com.syviria.fans.activity.LoginActivity;
import com.syviria.fans.adapter.CouponListAdapter;
import com.syviria.fans.adapter.InvalidCouponListAdapter;
import com.syviria.fans.adapter.ValidCouponListAdapter;
import com.syviria.fans.adapter.ViewListAdapter;
import com.syviria.fans.api.ApiHelper;
import com.syviria.fans.api.CouponReadRequest;
import com.syviria.fans.api.CouponReadResponse;
import com.syviria.fans.api.MemberCardRequest;
import com.syviria.fans.api.MemberCardResponse;
import com.syviria.fans.api.MemberCardResponse.MemberCardResponseData.MemberCard;
import com.syviria.fans.api.MemberCouponResponse;
import com.syviria.fans.api.MemberCouponResponse.MemberCouponResponseData.MemberCoupon;
import com.syviria.fans.api.membership.LoginRequest;
import com.syviria.fans.api.membership.LoginResponse;
import com.syviria.fans.interfacz.RequestStateListener;
import com.syviria.fans.util.ByteShiftUtil;
import com.syviria.fans.util.ErrorUtil;
import com.syviria.fans.util.FormUtil;
import com.syviria.fans.util.LogUtil;
import com.syviria.fans.util.UserUtil;
import com.syviria.fans.view.BadgeView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements the ReloadableFragment hooks restoreApiData, cancelApi, initComponents,
 * saveComponentValues and restoreComponentValues. restoreApiData reads pager and cancelApi reads
 * llSort, so both depend on initComponents having run first.
 */
public class CouponListFragment extends ReloadableFragment {
	/**
	 * Log tag used by every LogUtil call in this class.
	 */
	private String TAG = CouponListFragment.class.getSimpleName();
	
	/**
	 * Bundle key for the selected pager page index, written in saveComponentValues and read back
	 * in restoreComponentValues.
	 */
	private static final String STATE_TAB = "TAB";
	
	private View rlPoints, rlRedeem;
	private TextView txtPoints, txtPointExpiry;
	private LinearLayout llSort;
	private ImageView imgSort;
	private LinearLayout txtSortExpiry, txtSortFavourite;
	private PagerSlidingTabStrip tabs;
	private ViewPager pager;
	private PagerAdapter pageAdapter;
	
	private TextView txtValid, txtInvalid;
	/**
	 * Page 0 of the pager holds validListView and page 1 holds invalidListView. Every position
	 * check in this class relies on that order.
	 */
	private ListView validListView, invalidListView;
	/**
	 * Each adapter is refilled only through restoreValidCouponLists or restoreInvalidCouponLists,
	 * which also update the matching badge.
	 */
	private CouponListAdapter validAdapter, invalidAdapter;
	private SwipeRefreshLayout swipeValid, swipeInvalid;
	
	/**
	 * initMemberCoupon becomes true when restoreValidCouponLists runs, and initInvalidCoupon when
	 * restoreInvalidCouponLists runs. Both are cleared in onCreate and onPause, and tab clicks and
	 * page changes send a request only while the page's flag is false.
	 */
	private boolean initMemberCoupon;
	private boolean initInvalidCoupon;
	
	/**
	 * Count badges drawn on the two tab titles. Their text is set when an adapter filter
	 * completes.
	 */
	private BadgeView bdgValidCount, bdgInvalidCount;

	/**
	 * oriValidCoupons keeps the order of the last successful valid-coupon response, so a sort
	 * change can rebuild validCoupons from it. validCoupons is the sorted copy given to the
	 * adapter and passed on item clicks. invalidCoupons holds the invalid list.
	 */
	private ArrayList<MemberCoupon> oriValidCoupons, validCoupons, invalidCoupons;
	// 0 = date added, 1 = expiry, 2 = favourite
	private int sortMethod = 1;
	
	/**
	 * This is set when a valid-coupon or an invalid-coupon request starts. It is read when an
	 * invalid-coupon response arrives, so the timing reported there covers the time since the
	 * latest of them began.
	 */
	private long couponRequestMs = 0;
	
	/**
	 * Callbacks the hosting activity may implement. Every call site checks instanceof first, so an
	 * activity without it receives none of these calls.
	 */
	public interface MyCouponListFragmentListener {
		/**
		 * For invalid coupons memberCard and qrCode are passed as empty strings. coupons is the
		 * whole list behind the tapped page and memberCoupon is the tapped item.
		 */
		public void onMyCouponListItemClick(String memberCard, String qrCode, ArrayList<MemberCoupon> coupons, Parcelable memberCoupon);
		public void onMyCouponListPointClick();
		public void onMyCouponListRedeemClick();
	}
	
	@Override
	protected int getGAScreenId() {
		return R.string.ga_screen_coupon_list;
	}
	
	/**
	 * Creates the three coupon lists once per fragment instance, so every later step clears and
	 * refills the same list objects instead of replacing them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtil.d(TAG, "onCreate: " + savedInstanceState);
		super.onCreate(savedInstanceState);
		
		oriValidCoupons = new ArrayList<MemberCoupon>();
		validCoupons = new ArrayList<MemberCoupon>();
		invalidCoupons = new ArrayList<MemberCoupon>();
		
		initMemberCoupon = false;
		initInvalidCoupon = false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		LogUtil.d(TAG, "onCreateOptionsMenu");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtil.d(TAG, "onCreateView: " + savedInstanceState);
		
		View view = inflater.inflate(R.layout.activity_mycoupon_list, null);
		return view;
	}
	
	/**
	 * Reports busy state true before super.onResume runs. The response and error callbacks in this
	 * class are where busy state is reported false again.
	 */
	@Override
	public void onResume() {
		LogUtil.d(TAG, "onResume");
		
		Activity activity = getActivity();
		if (activity != null && activity instanceof RequestStateListener) {
			((RequestStateListener) activity).onRequestStateChanged(true);
		}
		
		super.onResume();
	}
	
	/**
	 * Clearing both flags means the next tab click or page change after resuming requests that
	 * page's coupons again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		initMemberCoupon = false;
		initInvalidCoupon = false;
	}
	
	/**
	 * Always refreshes the card and points, then loads only the coupon page currently showing. The
	 * other page is fetched when the user moves to it, because its flag is still false.
	 */
	@Override
	public void restoreApiData() {
		LogUtil.d(TAG, "restoreApiData");
		
		sendMemberCardRequest();
		
		if (pager.getCurrentItem() == 0) {
			sendMemberCouponRequest();
		} else {
			sendInvalidCouponRequest();
		}
	}
	
	/**
	 * Hides the sort panel and cancels queued Volley requests that carry the login, member-card
	 * and coupon-read tags.
	 */
	@Override
	public void cancelApi() {
		llSort.setVisibility(View.GONE);
		
		RequestQueue queue = FansApplication.getInstance().getRequestQueue();
		queue.cancelAll(LoginRequest.TAG);
		queue.cancelAll(MemberCardRequest.TAG);
		queue.cancelAll(CouponReadRequest.TAG);
	}
	
	@Override
	public void initComponents() {
		LogUtil.d(TAG, "initComponents");

		// getActivity() is dereferenced directly here, so this needs an attached activity that has
		// an action bar.
		getActivity().getActionBar().setTitle(R.string.title_coupon);
		
		View v = getView();

		rlPoints = findViewById(R.id.mycoupon_list_rl_points);
		// Tapping the points area logs an analytics event and calls onMyCouponListPointClick, but
		// only when the activity implements the listener.
		rlPoints.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				if (activity != null && activity instanceof MyCouponListFragmentListener) {
					gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_goto_phistory, null, null);
					
					((MyCouponListFragmentListener) activity).onMyCouponListPointClick();
				}
			}
		});
		txtPoints = (TextView) v.findViewById(R.id.mycoupon_list_points);
		txtPointExpiry = (TextView) v.findViewById(R.id.mycoupon_list_expiry);
		
		rlRedeem = v.findViewById(R.id.mycoupon_list_redeem);
		// Tapping the redeem area works the same way and calls onMyCouponListRedeemClick.
		rlRedeem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				if (activity != null && activity instanceof MyCouponListFragmentListener) {
					gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_goto_redeem_list, null, null);
					
					((MyCouponListFragmentListener) activity).onMyCouponListRedeemClick();
				}
			}
		});
		
		llSort = (LinearLayout) v.findViewById(R.id.mycoupon_list_ll_sort);
		imgSort = (ImageView) v.findViewById(R.id.mycoupon_list_sort);
		imgSort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The sort icon toggles the sort panel: GONE becomes VISIBLE, and anything else
				// becomes GONE.
				llSort.setVisibility(View.GONE == llSort.getVisibility() ? View.VISIBLE : View.GONE);
			}
		});
		txtSortExpiry = (LinearLayout) v.findViewById(R.id.mycoupon_list_sort_expiry);
		// Choosing expiry sort does real work only when sortMethod changes: it saves the choice,
		// rebuilds and sorts validCoupons, sorts the adapter with the same comparator and moves
		// the tick mark. In every case the list is pushed again and the panel closes.
		txtSortExpiry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sortMethod != 1) {
					gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_sort, getString(R.string.ga_elabel_sort_expiry), null);
					
					sortMethod = 1;

					saveSortMethod();
					
					// validCoupons is rebuilt from oriValidCoupons, the response order, rather
					// than from the previous sort result. Collections.sort is stable, so ties then
					// always keep the response order whichever comparator ran before.
					validCoupons.clear();
					validCoupons.addAll(oriValidCoupons);
					
					Collections.sort(validCoupons, CouponListAdapter.COMPARATOR_EXPIRY);
					validAdapter.sort(CouponListAdapter.COMPARATOR_EXPIRY);
					
					updateSortButtons(false, true, false);
				}
				
				// This runs even when the sort did not change. That re-pushes the list, updates
				// the badge count and sets initMemberCoupon.
				restoreValidCouponLists();
				
				llSort.setVisibility(View.GONE);
			}
		});
		txtSortFavourite = (LinearLayout) v.findViewById(R.id.mycoupon_list_sort_favourite);
		// Same steps as the expiry handler, using sortMethod 2 and COMPARATOR_FAVOURITE.
		txtSortFavourite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sortMethod != 2) {
					gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_sort, getString(R.string.ga_elabel_sort_fav), null);
					
					sortMethod = 2;

					saveSortMethod();
					
					validCoupons.clear();
					validCoupons.addAll(oriValidCoupons);
					
					Collections.sort(validCoupons, CouponListAdapter.COMPARATOR_FAVOURITE);
					validAdapter.sort(CouponListAdapter.COMPARATOR_FAVOURITE);
					
					updateSortButtons(false, false, true);
				}
				
				restoreValidCouponLists();
				
				llSort.setVisibility(View.GONE);
			}
		});
		
		List<View> viewList = new ArrayList<View>();
		List<String> titleList = new ArrayList<String>();
		
		// The two pages are plain inflated layouts handed to ViewListAdapter, in the order that
		// their titles are added below.
		View viewValid = LayoutInflater.from(getActivity()).inflate(R.layout.page_mycoupon_valid, null);
		View viewInvalid = LayoutInflater.from(getActivity()).inflate(R.layout.page_mycoupon_invalid, null);
		
		viewList.add(viewValid);
		viewList.add(viewInvalid);
		
		titleList.add(getString(R.string.mycoupon_list_valid));
		titleList.add(getString(R.string.mycoupon_list_invalid));
		
		validListView = (ListView) viewValid.findViewById(R.id.mycoupon_list_lv_valid);
		invalidListView = (ListView) viewInvalid.findViewById(R.id.mycoupon_list_lv_invalid);
		
		RelativeLayout validNothing = (RelativeLayout) viewValid.findViewById(R.id.mycoupon_list_rl_nothing);
		RelativeLayout invalidNothing = (RelativeLayout) viewInvalid.findViewById(R.id.mycoupon_list_rl_nothing);
		
		// Each list shows its own nothing layout whenever its adapter reports no items.
		validListView.setEmptyView(validNothing);
		invalidListView.setEmptyView(invalidNothing);
		
		validAdapter = new ValidCouponListAdapter(getActivity());
		validListView.setAdapter(validAdapter);

		invalidAdapter = new InvalidCouponListAdapter(getActivity());
		invalidListView.setAdapter(invalidAdapter);
		
		TextView validRefresh = (TextView) viewValid.findViewById(R.id.mycoupon_list_refresh);
		// The text refresh control and the swipe gesture below both clear the coupon cache through
		// ApiHelper and then request the page again, ignoring the page's flag.
		validRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ApiHelper(getActivity()).clearCouponCache();
				
				sendMemberCouponRequest();
			}
		});
		
		TextView invalidRefresh = (TextView) viewInvalid.findViewById(R.id.mycoupon_list_refresh);
		invalidRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ApiHelper(getActivity()).clearCouponCache();
				
				sendInvalidCouponRequest();
			}
		});
		
		swipeValid = (SwipeRefreshLayout) viewValid.findViewById(R.id.mycoupon_list_swp_valid);
		swipeValid.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new ApiHelper(getActivity()).clearCouponCache();
				
				sendMemberCouponRequest();
			}
		});
		// The swipe progress colors alternate between the theme background color and white.
		swipeValid.setColorScheme(R.color.color_theme_bg, android.R.color.white, R.color.color_theme_bg, android.R.color.white);

		swipeInvalid = (SwipeRefreshLayout) viewInvalid.findViewById(R.id.mycoupon_list_swp_invalid);
		swipeInvalid.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new ApiHelper(getActivity()).clearCouponCache();
				
				sendInvalidCouponRequest();
			}
		});
		swipeInvalid.setColorScheme(R.color.color_theme_bg, android.R.color.white, R.color.color_theme_bg, android.R.color.white);
		
		pageAdapter = new ViewListAdapter(viewList, titleList);
		
		pager = (ViewPager) v.findViewById(R.id.mycoupon_pager);
		pager.setAdapter(pageAdapter);
		
		tabs = (PagerSlidingTabStrip) v.findViewById(R.id.mycoupon_strips);
		tabs.setDividerColor(getResources().getColor(R.color.color_light_gray));
		tabs.setViewPager(pager);
		tabs.setIndicatorColor(getResources().getColor(R.color.color_orange));
		// On a page change the tab colors are updated. The new page's coupons are requested only
		// if that page has not been populated since the last pause.
		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

			@Override
			public void onPageScrollStateChanged(int state) { }

			@Override
			public void onPageSelected(int position) {
				initTabCounts(position);
				
				if (position == 0 && !initMemberCoupon) {
					sendMemberCouponRequest();
				} else if (position == 1 && !initInvalidCoupon) {
					sendInvalidCouponRequest();
				}
			}
		});
		
		// The two tab title views are taken as the first two children of the tab strip's first
		// child. This depends on the view tree that PagerSlidingTabStrip builds for its tabs.
		txtValid = (TextView)((ViewGroup) tabs.getChildAt(0)).getChildAt(0);
		txtInvalid = (TextView)((ViewGroup) tabs.getChildAt(0)).getChildAt(1);
		
		// The badge is attached to the valid tab title. It stays hidden until
		// restoreValidCouponLists calls show().
		bdgValidCount = new BadgeView(getActivity(), txtValid);
		bdgValidCount.setBadgePosition(21);
		final ViewTreeObserver vtoValid = bdgValidCount.getViewTreeObserver();
		// Before every draw, the badge's right target margin is set to its own measured width.
		// Returning true lets the draw go ahead.
		vtoValid.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				int width = bdgValidCount.getMeasuredWidth();
				bdgValidCount.setTargetMargins(0, 0, width, 0);

				return true;
			}
		});
		// The invalid tab badge is set up the same way as the valid one.
		bdgInvalidCount = new BadgeView(getActivity(), txtInvalid);
		bdgInvalidCount.setBadgePosition(21);
		final ViewTreeObserver vtoInvalid = bdgInvalidCount.getViewTreeObserver();
		vtoInvalid.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				int width = bdgInvalidCount.getMeasuredWidth();
				bdgInvalidCount.setTargetMargins(0, 0, width, 0);

				return true;
			}
		});
		
		// Colors the tabs for the starting page, because no page-change event fires for the
		// initial page.
		initTabCounts(pager.getCurrentItem());
		
		// Tapping a tab title switches the pager to that page and requests its coupons when its
		// flag is still false.
		txtValid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(0);
				
				if (!initMemberCoupon) {
					sendMemberCouponRequest();
				}
			}
		});
		
		txtInvalid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(1);
				
				if (!initInvalidCoupon) {
					sendInvalidCouponRequest();
				}
			}
		});
		
		// Tapping a valid coupon reports busy state at once. The coupon is then handed to the
		// activity after a 100 ms delay posted on the list view.
		validListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				Activity activity = getActivity();
				if (activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(true);
				}
				
				gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_goto_active_coupon, null, null);
				
				validListView.postDelayed(new Runnable() {
					@Override
					public void run() {
						Activity activity = getActivity();
						// The card number and QR code come from stored card info.
						UserUtil userUtil = UserUtil.getInstance(activity);
						String memberCard;
						String qrCode;
						UserUtil.CardInfo cardInfo = userUtil.getCardInfo();
						memberCard = cardInfo.getCardNumber();
						qrCode = cardInfo.getQrCode();
						
						// With no network, the QR code is replaced by one built by ByteShiftUtil
						// from the stored member token.
						if (!FansApplication.isNetworkAvailable(activity)) {
							UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
							String memberToken = loginInfo.getMemberToken();
							qrCode = ByteShiftUtil.getOfflineQrCode(memberToken);
						}
						
						// getActivity() is read again inside the runnable, because the fragment
						// may have detached during the delay. In that case the instanceof check
						// skips the callback.
						if (activity != null && activity instanceof MyCouponListFragmentListener) {
							MemberCoupon memberCoupon = (MemberCoupon) validAdapter.getItem(position);
							
							gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_goto_coupon, memberCoupon.getCouponNumber(), null);
							
							((MyCouponListFragmentListener) activity).onMyCouponListItemClick(memberCard, qrCode, validCoupons, memberCoupon);
						}
					}
				}, 100);
			}
		});
		
		// Tapping an invalid coupon follows the same delayed path, but passes empty card and QR
		// strings and the invalidCoupons list.
		invalidListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View item, final int position, long id) {
				Activity activity = getActivity();
				if (activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(true);
				}
				
				invalidListView.postDelayed(new Runnable() {
					@Override
					public void run() {
						Activity activity = getActivity();
						if (activity != null && activity instanceof MyCouponListFragmentListener) {
							MemberCoupon memberCoupon = (MemberCoupon) invalidAdapter.getItem(position);
							
							gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_goto_coupon, memberCoupon.getCouponNumber(), null);
							
							((MyCouponListFragmentListener) activity).onMyCouponListItemClick("", "", invalidCoupons, memberCoupon);
						}
					}
				}, 100);
			}
		});
	}

	/**
	 * The page index goes into the bundle. The sort method is written to default shared
	 * preferences rather than to the bundle.
	 */
	@Override
	public void saveComponentValues(Bundle outState) {
		LogUtil.d(TAG, "saveComponentValues");
		
		outState.putInt(STATE_TAB, pager.getCurrentItem());
		
		saveSortMethod();
	}

	/**
	 * Redraws the points, empties the valid lists, restores the saved page, and reads the sort
	 * method from preferences. When nothing is stored it falls back to the current field value,
	 * which is 1 on a new instance.
	 */
	@Override
	public void restoreComponentValues(Bundle savedInstanceState) {
		LogUtil.d(TAG, "restoreComponentValues: " + savedInstanceState);
		
		initCardPoints();
		
		// Both valid lists are emptied here. They are refilled only when a valid-coupon response
		// succeeds.
		validCoupons.clear();
		oriValidCoupons.clear();
		
		if (savedInstanceState != null) {
			pager.setCurrentItem(savedInstanceState.getInt(STATE_TAB));
		}
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		sortMethod = preferences.getInt("PREF_COUPON_SORT", sortMethod);
		// Sorting the just-emptied validCoupons reorders nothing. The adapter sort and the tick
		// marks are what carry the saved choice. Any value other than 0 or 1 is treated as
		// favourite.
		if (sortMethod == 0) {
			Collections.sort(validCoupons, CouponListAdapter.COMPARATOR_NEW);
			validAdapter.sort(CouponListAdapter.COMPARATOR_NEW);
		} else if (sortMethod == 1) {
			Collections.sort(validCoupons, CouponListAdapter.COMPARATOR_EXPIRY);
			validAdapter.sort(CouponListAdapter.COMPARATOR_EXPIRY);
		} else {
			Collections.sort(validCoupons, CouponListAdapter.COMPARATOR_FAVOURITE);
			validAdapter.sort(CouponListAdapter.COMPARATOR_FAVOURITE);
		}

		// updateSortButtons ignores its first argument, so with sortMethod 0 neither tick mark is
		// visible.
		updateSortButtons(sortMethod == 0, 
				sortMethod == 1,
				sortMethod == 2);
	}
	
	/**
	 * Fills the points area from cached card info. Points are grouped in thousands according to
	 * the default locale, so 1234567 shows as 1,234,567 in an English locale and 0 shows as 0. The
	 * expiry line is set only when an expiry date exists. When the user is not logged in, the
	 * whole area is hidden.
	 */
	private void initCardPoints() {
		UserUtil userUtil = UserUtil.getInstance(getActivity());

		UserUtil.CardInfo cardInfo = userUtil.getCardInfo();

		if (userUtil.isLogin()) {
			txtPoints.setText(new DecimalFormat("###,###,##0").format(cardInfo.getPoints()));
			if (cardInfo.getPointExpiryDate() != null) txtPointExpiry.setText(String.format(getString(R.string.wallet_history_expiry), cardInfo.getPointExpiryDate().toString("yyyy-MM-dd")));
			
			rlPoints.setVisibility(View.VISIBLE);
		} else {
			rlPoints.setVisibility(View.GONE);
		}
	}
	
	/**
	 * position is the page index, 0 for valid and 1 for invalid. The selected tab gets a black
	 * title and an orange badge with white text, and the other tab is grayed. The sort icon
	 * appears only on the valid page, and moving to the invalid page also closes the sort panel.
	 */
	private void initTabCounts(int position) {
		txtValid.setTextColor(position == 0 ? Color.BLACK : Color.GRAY);
		bdgValidCount.setTextColor(position == 0 ? Color.WHITE : Color.GRAY);
		bdgValidCount.setBadgeBackgroundColor(position == 0 ? getResources().getColor(R.color.color_orange) : getResources().getColor(R.color.color_light_gray));

		txtInvalid.setTextColor(position == 1 ? Color.BLACK : Color.GRAY);
		bdgInvalidCount.setTextColor(position == 1 ? Color.WHITE : Color.GRAY);
		bdgInvalidCount.setBadgeBackgroundColor(position == 1 ? getResources().getColor(R.color.color_orange) : getResources().getColor(R.color.color_light_gray));

		imgSort.setVisibility(position == 1 ? View.GONE : View.VISIBLE);
		if (position == 1) {
			llSort.setVisibility(View.GONE);
		}
	}
	
	/**
	 * commit writes synchronously, so the stored value is in place by the time this method
	 * returns.
	 */
	private void saveSortMethod() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
		editor.putInt("PREF_COUPON_SORT", sortMethod).commit();
	}
	
	/**
	 * Each sort row's first child is its tick image. INVISIBLE hides the image but keeps its
	 * space, so the rows do not shift. addDate is used only in the log line.
	 */
	private void updateSortButtons(boolean addDate, boolean expiryDate, boolean favourite) {
		LogUtil.d(TAG, "updateSortButtons: " + addDate + "," + expiryDate + "," + favourite);

		ImageView imgExpiry = (ImageView) txtSortExpiry.getChildAt(0);
		imgExpiry.setVisibility(expiryDate ? View.VISIBLE : View.INVISIBLE);
		
		ImageView imgFavourite = (ImageView) txtSortFavourite.getChildAt(0);
		imgFavourite.setVisibility(favourite ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Gives validCoupons to the adapter and runs its filter with an empty query. Filtering
	 * finishes later on the UI thread, where the badge shows the resulting count and the list is
	 * redrawn. initMemberCoupon is set immediately, before that callback fires.
	 */
	private void restoreValidCouponLists() {
		validAdapter.setList(validCoupons);
		validAdapter.getFilter().filter("", new Filter.FilterListener() {
			@Override
			public void onFilterComplete(int count) {
				bdgValidCount.setText(String.valueOf(count));
				bdgValidCount.show();
				
				validAdapter.notifyDataSetChanged();
			}
		});
		
		initMemberCoupon = true;
	}
	
	/**
	 * Works like restoreValidCouponLists, except that after filtering it sorts the adapter with
	 * COMPARATOR_INVALID instead of only notifying.
	 */
	private void restoreInvalidCouponLists() {
		invalidAdapter.setList(invalidCoupons);
		invalidAdapter.getFilter().filter("", new Filter.FilterListener() {
			@Override
			public void onFilterComplete(int count) {
				bdgInvalidCount.setText(String.valueOf(count));
				bdgInvalidCount.show();
				
				invalidAdapter.sort(CouponListAdapter.COMPARATOR_INVALID);
			}
		});
		
		initInvalidCoupon = true;
	}
	
	/**
	 * Logs in again with the stored email, password and access token. On success it saves the new
	 * login info and retries the valid-coupon request. On any API error it clears user data and
	 * opens the login screen flagged SESSION_EXPIRED. On a network error it shows a network
	 * dialog.
	 */
	public void sendReloginRequest() {
		final UserUtil userUtil = UserUtil.getInstance(getActivity());
		UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();

		final String email = loginInfo.getEmail();
		String password = loginInfo.getPassword();
		String accessToken = loginInfo.getAccessToken();
		
		ApiHelper api = new ApiHelper(getActivity());
		api.login(email, password, true, true, accessToken, new Response.Listener<LoginResponse>() {
			@Override
			public void onResponse(LoginResponse response) {
				// Both spinners are stopped, because a relogin can follow a refresh on either
				// page.
				swipeValid.setRefreshing(false);
				swipeInvalid.setRefreshing(false);
				
				Activity activity = getActivity();
				if (activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
				
				UserUtil userUtil = UserUtil.getInstance(activity);
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				ErrorUtil.ApiError error = null;

				// Errors are checked in two stages. A null response, or a failing top-level
				// result, gives an error. Otherwise the data's response code is checked, and
				// missing data counts as ERROR_DEFAULT. error stays null only when both checks
				// pass.
				if (response == null) {
					error = ErrorUtil.ERROR_DEFAULT;
				} else {
					error = errorUtil.getApiError("MemberLogin2", response.getResult());
				}

				if (error == null && response.getData() != null) {
					error = errorUtil.getApiError("MemberLogin2", response.getData().getResponseCode());
				} else if (error == null) {
					error = ErrorUtil.ERROR_DEFAULT;
				}
				
				if (error == null) {
					userUtil.updateLoginInfo(email, 
							FormUtil.parseCountryCode(response.getData().getCountryCode()),
							response.getData().getPhone(),
							response.getAccessToken(), response.getData().getMemberToken(), response.getData().getMemberId(), response.getData().getCardNumber(),
							response.getData().isEmailVerified(), response.getData().isSmsVerified());

					// Relogin is started only from the valid-coupon response, so that is the
					// request retried here.
					sendMemberCouponRequest();
				} else {
					userUtil.clear();

					startActivityForResult(new Intent(getActivity(), LoginActivity.class).putExtra("SESSION_EXPIRED", true), Constants.ACT_REQ_RELOGIN);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError vex) {
				swipeValid.setRefreshing(false);
				swipeInvalid.setRefreshing(false);
				
				Activity activity = getActivity();
				if (activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
				
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				// When networkResponse is null, as Volley leaves it for errors such as timeouts or
				// no connection, an empty status string is used to look up the network error text.
				FormUtil.networkDialog(activity, 
						errorUtil.getNetworkError(vex.networkResponse == null ? "" : String.valueOf(vex.networkResponse.statusCode)), 
						true);
			}
		});

		// Busy state is reported true after the login request has been handed to ApiHelper.
		Activity activity = getActivity();
		if (activity != null && activity instanceof RequestStateListener) {
			((RequestStateListener) activity).onRequestStateChanged(true);
		}
	}
	
	/**
	 * Requests valid coupons using the stored member id, card id and access token. The
	 * valid-coupon cache is cleared first only when a network is available; offline, it is left as
	 * it is.
	 */
	private void sendMemberCouponRequest() {
		// Starts the timing window that the invalid-coupon response later reports.
		couponRequestMs = System.currentTimeMillis();
		
		final Activity activity = getActivity();
		
		UserUtil.LoginInfo loginInfo = UserUtil.getInstance(activity).getLoginInfo();
		int memberId = loginInfo.getMemberId();
		String cardNumber = loginInfo.getCardId();
		String accessToken = loginInfo.getAccessToken();

		ApiHelper api = new ApiHelper(activity);
		if (FansApplication.isNetworkAvailable(activity)) {
			api.clearValidCouponCache();
		}
		
		api.getValidCoupon(memberId, cardNumber, accessToken, new Response.Listener<MemberCouponResponse>() {
			@Override
			public void onResponse(MemberCouponResponse response) {
				swipeValid.setRefreshing(false);
				
				Activity activity = getActivity();
				UserUtil userUtil = UserUtil.getInstance(activity);
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				ErrorUtil.ApiError error = null;

				if (response == null) {
					error = ErrorUtil.ERROR_DEFAULT;
				} else {
					error = errorUtil.getApiError("GetMemberCoupons", response.getResult());
				}

				// This is the same two-stage check as in the relogin callback, using the
				// GetMemberCoupons error table.
				if (error == null && response.getData() != null) {
					error = errorUtil.getApiError("GetMemberCoupons", response.getData().getResponseCode());
				} else if (error == null) {
					error = ErrorUtil.ERROR_DEFAULT;
				}
				
				// On success both valid lists are refilled from the response, and validCoupons is
				// sorted by sortMethod: 0 is newest, 1 is expiry, and anything else is favourite.
				// The list is then pushed to the adapter, busy state is cleared, and unread
				// coupons are marked read.
				if (error == null) {
					oriValidCoupons.clear();
					oriValidCoupons.addAll(response.getData().getCoupons());
					
					validCoupons.clear();
					validCoupons.addAll(response.getData().getCoupons());

					if (sortMethod == 0) {
						Collections.sort(validCoupons, CouponListAdapter.COMPARATOR_NEW);
					} else if (sortMethod == 1) {
						Collections.sort(validCoupons, CouponListAdapter.COMPARATOR_EXPIRY);
					} else {
						Collections.sort(validCoupons, CouponListAdapter.COMPARATOR_FAVOURITE);
					}
					
					restoreValidCouponLists();
					
					if (activity != null && activity instanceof RequestStateListener) {
						((RequestStateListener) activity).onRequestStateChanged(false);
					}

					sendCouponReadRequest();
				} else if ("2088".equals(error.getErrorCode())) {
					if (userUtil.getLoginInfo().isKeepSession()) {
						sendReloginRequest();
					} else {
						userUtil.clear();

						startActivityForResult(new Intent(getActivity(), LoginActivity.class).putExtra("SESSION_EXPIRED", true), Constants.ACT_REQ_RELOGIN);
					}
				} else if ("90244".equals(error.getErrorCode())) {
					userUtil.clear();

					startActivityForResult(new Intent(getActivity(), LoginActivity.class).putExtra("ACCOUNT_FROZEN", true), Constants.ACT_REQ_RELOGIN);
				} else {
					if (activity != null && activity instanceof RequestStateListener) {
						((RequestStateListener) activity).onRequestStateChanged(false);
					}
					
					FormUtil.errorDialog(getActivity(), String.format(getString(error.getStringId()), error.getErrorCode()), true);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError vex) {
				swipeValid.setRefreshing(false);
				
				Activity activity = getActivity();
				if (activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
				
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				FormUtil.networkDialog(activity, 
						errorUtil.getNetworkError(vex.networkResponse == null ? "" : String.valueOf(vex.networkResponse.statusCode)), 
						true);
			}
		});

		// Busy state is reported true after the request has been handed to ApiHelper.
		if (activity != null && activity instanceof RequestStateListener) {
			((RequestStateListener) activity).onRequestStateChanged(true);
		}
	}
	
	/**
	 * Mirrors sendMemberCouponRequest for invalid coupons, with three differences. Every API
	 * error, 2088 included, only shows an error dialog. Busy state is cleared after both success
	 * and API error. A successful response also logs a timing event.
	 */
	private void sendInvalidCouponRequest() {
		couponRequestMs = System.currentTimeMillis();
		
		final Activity activity = getActivity();
		
		UserUtil.LoginInfo loginInfo = UserUtil.getInstance(activity).getLoginInfo();
		int memberId = loginInfo.getMemberId();
		String cardNumber = loginInfo.getCardId();
		String accessToken = loginInfo.getAccessToken();

		ApiHelper api = new ApiHelper(activity);
		if (FansApplication.isNetworkAvailable(activity)) {
			api.clearInvalidCouponCache();
		}
		
		api.getInvalidCoupon(memberId, cardNumber, accessToken, new Response.Listener<MemberCouponResponse>() {
			@Override
			public void onResponse(MemberCouponResponse response) {
				swipeInvalid.setRefreshing(false);
				
				Activity activity = getActivity();
				UserUtil userUtil = UserUtil.getInstance(activity);
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				ErrorUtil.ApiError error = null;

				if (response == null) {
					error = ErrorUtil.ERROR_DEFAULT;
				} else {
					error = errorUtil.getApiError("GetMemberCoupons", response.getResult());
				}
				
				if (error == null && response.getData() != null) {
					error = errorUtil.getApiError("GetMemberCoupons", response.getData().getResponseCode());
				} else if (error == null) {
					error = ErrorUtil.ERROR_DEFAULT;
				}
				
				if (error == null) {
					invalidCoupons.clear();
					invalidCoupons.addAll(response.getData().getCoupons());
					
					// The list is sorted here with COMPARATOR_INVALID. restoreInvalidCouponLists
					// sorts the adapter again with the same comparator after filtering.
					Collections.sort(invalidCoupons, CouponListAdapter.COMPARATOR_INVALID);
					
					restoreInvalidCouponLists();
					
					// The timing is measured from couponRequestMs, which both coupon requests
					// set.
					gaTiming(R.string.ga_tname_coupon, System.currentTimeMillis()-couponRequestMs);
				} else {
					FormUtil.errorDialog(getActivity(), String.format(getString(error.getStringId()), error.getErrorCode()), true);
				}
				
				if (activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError vex) {
				swipeInvalid.setRefreshing(false);
				
				final Activity activity = getActivity();
				if (activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
				
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				FormUtil.networkDialog(activity, 
						errorUtil.getNetworkError(vex.networkResponse == null 
								? "" : String.valueOf(vex.networkResponse.statusCode)), true);
			}
		});

		if (activity != null && activity instanceof RequestStateListener) {
			((RequestStateListener) activity).onRequestStateChanged(true);
		}
	}
	
	/**
	 * Fetches the member card. On success it stores the card's number, name, QR code, points,
	 * amount, expiry and update dates and its offline QR flag through updateCardInfo, then redraws
	 * the points area. Failures leave the cached card info and screen unchanged, and no error
	 * listener is given.
	 */
	public void sendMemberCardRequest() {
		LogUtil.d(TAG, "sendMemberCardRequest");
		
		final Activity activity = getActivity();
		
		UserUtil.LoginInfo loginInfo = UserUtil.getInstance(activity).getLoginInfo();
		int memberId = loginInfo.getMemberId();
		String cardNumber = loginInfo.getCardId();
		String accessToken = loginInfo.getAccessToken();
		
		ApiHelper api = new ApiHelper(activity);
		api.getMemberCard(memberId, cardNumber, accessToken, new Response.Listener<MemberCardResponse>() {
			@Override
			public void onResponse(MemberCardResponse response) {
				Activity activity = getActivity();
				UserUtil userUtil = UserUtil.getInstance(activity);
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				ErrorUtil.ApiError error = null;

				if (response == null) {
					error = ErrorUtil.ERROR_DEFAULT;
				} else {
					error = errorUtil.getApiError("GetMemberCard", response.getResult());
				}

				if (error == null && response.getData() != null) {
					error = errorUtil.getApiError("GetMemberCard", response.getData().getResponseCode());
				} else if (error == null) {
					error = ErrorUtil.ERROR_DEFAULT;
				}
				
				if (error == null) {
					// getMemberCard() is used without a null check, so a successful response is
					// expected to carry a card.
					MemberCard member = response.getData().getMemberCard();

					userUtil.updateCardInfo(response.getData().getCardNumber(), member.getMemberName(), 
							member.getQrCode(), member.getPoints(), member.getAmount(), 
							member.getPointExpiryDate(), member.getAmountExpiryDate(),
							member.getUpdateDate(), member.isAllowOfflineQrCode());
					
					initCardPoints();
				}
			}
		}, null);
	}
	
	/**
	 * Sends the mark-as-read call only when at least one valid coupon is unread. For example,
	 * three coupons with one unread set newCoupon to true and the call goes out. The call carries
	 * only the member's credentials, not a coupon list, and its response is ignored.
	 */
	public void sendCouponReadRequest() {
		boolean newCoupon = false;
		if (validCoupons != null) {
			for (MemberCoupon coupon : validCoupons) {
				// The flag is OR-accumulated across the whole list rather than the loop stopping
				// at the first unread coupon, so the result is the same either way.
				newCoupon |= !coupon.isRead();
			}
		}
		if (!newCoupon) {
			// no unread coupons, nothing to mark as read
			return;
		}
		
		LogUtil.d(TAG, "sendCouponReadRequest");
		
		// The credentials come from stored login info, as in the coupon requests, and no error
		// listener is given.
		Activity activity = getActivity();
		UserUtil.LoginInfo loginInfo = UserUtil.getInstance(activity).getLoginInfo();
		int memberId = loginInfo.getMemberId();
		String cardNumber = loginInfo.getCardId();
		String accessToken = loginInfo.getAccessToken();
		
		ApiHelper helper = new ApiHelper(activity);
		helper.setCouponRead(memberId, cardNumber, accessToken, new Response.Listener<CouponReadResponse>() {
			@Override
			public void onResponse(CouponReadResponse response) {
				// result is ignored
			}
		}, null);
	}
}
