/*
 * Shows the list of coupons that can be redeemed, together with the member's point balance, and
 * lets the user re-sort it and refresh it. restoreApiData picks the member request when UserUtil
 * reports a login and the anonymous request otherwise. Each request's response handler fills the
 * shared coupons list, hands it to the adapter and then reapplies the current sort. After a
 * successful member load, a member-card request refreshes the cached points shown at the top. A
 * session error on the member load can trigger a silent relogin that retries the load, or a jump
 * to LoginActivity. The host activity gets navigation through RedeemListFragmentListener and
 * busy-state changes through RequestStateListener, and only when it implements them.
 */
package com.syviria.fans.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.fans.Constants;
import com.syviria.fans.FansApplication;
import com.syviria.fans.R;
import com.syviria.fans.activity.LoginActivity;
import com.syviria.fans.adapter.RedeemListAdapter;
import com.syviria.fans.api.AnonRedeemCouponRequest;
import com.syviria.fans.api.AnonRedeemCouponResponse;
import com.syviria.fans.api.ApiHelper;
import com.syviria.fans.api.LoginRedeemCouponRequest;
import com.syviria.fans.api.LoginRedeemCouponResponse;
import com.syviria.fans.api.MemberCardRequest;
import com.syviria.fans.api.MemberCardResponse;
import com.syviria.fans.api.membership.LoginRequest;
import com.syviria.fans.api.membership.LoginResponse;
import com.syviria.fans.interfacz.Redeemable;
import com.syviria.fans.interfacz.RequestStateListener;
import com.syviria.fans.util.ErrorUtil;
import com.syviria.fans.util.FormUtil;
import com.syviria.fans.util.LogUtil;
import com.syviria.fans.util.UserUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen built on ReloadableFragment: initComponents wires the views, saveComponentValues and
 * restoreComponentValues carry the sort direction, restoreApiData loads data and cancelApi drops
 * pending requests.
 */
public class RedeemListFragment extends ReloadableFragment {
	
	/**
	 * Callbacks the host activity may implement; every call site checks instanceof first, so a
	 * host without them simply gets no navigation from these clicks.
	 */
	public interface RedeemListFragmentListener {
		
		/**
		 * Receives the adapter item at the clicked row position, which may be a member or an
		 * anonymous coupon.
		 */
		public void onRedeemListItemSelected(Redeemable redeemable);
		public void onRedeemListPointClick();
		public void onRedeemListMyCouponClick();
	}
	
	/**
	 * Bundle key under which isSortAsc survives recreation.
	 */
	private static final String STATE_SORT = "STATE_SORT";

	private String TAG = RedeemListFragment.class.getSimpleName();
	
	private TextView txtPoints;
	private TextView txtPointExpiry;
	private View rlPoints;
	private View rlInnerPoints;
	private View txtMyCoupon;
	
	private ListView allListView;
	
	private RedeemListAdapter allAdapter;
	
	private List<Redeemable> coupons;
	
	private SwipeRefreshLayout swipe;
	private TextView btnRefresh;
	private RelativeLayout rlNothing;
	
	private LinearLayout llSort;
	private ImageView imgSort;
	private LinearLayout txtSortDesc;
	private LinearLayout txtSortAsc;
	
	/**
	 * Current sort direction; starts ascending, is shared by both sort options and is passed to
	 * the adapter on every updateSort.
	 */
	private boolean isSortAsc = true;
	
	@Override
	protected int getGAScreenId() {
		return R.string.ga_screen_redeem_list;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Without this, the host would not call onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflated with a null parent, so nothing is attached here and the root's layout params
		// are not resolved against container.
		return inflater.inflate(R.layout.activity_redeem_list, null);
	}
	
	@Override
	public void onStop() {
		
		super.onStop();
		
		// Closes the sort dropdown when the fragment stops, so it is hidden when the screen comes
		// back.
		llSort.setVisibility(View.GONE);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		LogUtil.d(TAG, "onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Looks up and wires every view and creates the coupons list; the response handlers clear and
	 * refill that list, so they rely on this having run first.
	 */
	@Override
	public void initComponents() {
		
		setTitle(R.string.title_redeem);
		
		coupons = new ArrayList<Redeemable>();
		
		txtPoints = (TextView) findViewById(R.id.redeem_list_points);
		rlPoints = findViewById(R.id.redeem_list_rl_points);
		rlPoints.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Activity activity = getActivity();
				
				// A host that does not implement the listener fails this check, so the click does
				// nothing and no analytics event is sent.
				if(activity != null && activity instanceof RedeemListFragmentListener) {
					
					gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_goto_phistory, null, null);
					
					((RedeemListFragmentListener) activity).onRedeemListPointClick();
				}
			}
		});
		
		rlInnerPoints = findViewById(R.id.redeem_rl_points);
		
		txtPointExpiry = (TextView) findViewById(R.id.redeem_list_expiry);
		txtMyCoupon = findViewById(R.id.redeem_list_mycoupon);
		txtMyCoupon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Activity activity = getActivity();
				
				if(activity != null && activity instanceof RedeemListFragmentListener) {
					
					gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_goto_coupon_list, null, null);
					
					((RedeemListFragmentListener) activity).onRedeemListMyCouponClick();
				}
			}
		});
		
		llSort = (LinearLayout) findViewById(R.id.redeem_list_ll_sort);
		
		imgSort = (ImageView) findViewById(R.id.redeem_list_sort);
		imgSort.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Toggles the dropdown: GONE becomes VISIBLE, and VISIBLE or INVISIBLE becomes
				// GONE.
				llSort.setVisibility(View.GONE == llSort.getVisibility() ? View.VISIBLE : View.GONE);
			}
		});
		
		txtSortDesc = (LinearLayout) findViewById(R.id.redeem_list_sort_desc);
		txtSortDesc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The analytics event fires only when the direction really changes; tapping the
				// option already in effect still re-sorts and closes the dropdown.
				if(isSortAsc) {
					
					gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_sort, getString(R.string.ga_elabel_sort_highest), null);
					
					isSortAsc = false;
				}
				
				updateSort(isSortAsc);
				
				llSort.setVisibility(View.GONE);
			}
		});
		
		txtSortAsc = (LinearLayout) findViewById(R.id.redeem_list_sort_asc);
		txtSortAsc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Mirror of the descending handler: logs and flips only when currently descending.
				if(!isSortAsc) {

					gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_sort, getString(R.string.ga_elabel_sort_lowest), null);
					
					isSortAsc = true;
				}
				
				updateSort(isSortAsc);
				
				llSort.setVisibility(View.GONE);
			}
		});
		
		rlNothing = (RelativeLayout) findViewById(R.id.redeem_list_rl_nothing);
		
		allListView = (ListView) findViewById(R.id.redeem_list_lv);
		// The adapter starts empty; the list is filled only by the API response handlers.
		allAdapter = new RedeemListAdapter(getActivity());
		allListView.setAdapter(allAdapter);
		// The ListView itself shows rlNothing whenever the adapter reports no items, including
		// before the first load and after a load that filters out every coupon.
		allListView.setEmptyView(rlNothing);
		allListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// The position indexes the adapter's current, possibly re-sorted order, so the
				// item is read from the adapter and not from coupons.
				Redeemable redeemable = (Redeemable) allAdapter.getItem(position);
				
				Activity activity = getActivity();
				
				if(activity != null && activity instanceof RedeemListFragmentListener) {
					
					((RedeemListFragmentListener) activity).onRedeemListItemSelected(redeemable);
				}
			}
		});
		
		swipe = (SwipeRefreshLayout) findViewById(R.id.redeem_list_swp);
		swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                
            	// The cache is cleared before reloading so the reload does not answer from cached
            	// coupons; the refresh button below does exactly the same.
            	new ApiHelper(getActivity()).clearRedeemCache();
            	
            	restoreApiData();
            }
        });
		
		// Four progress colours that alternate between the theme colour and white.
		swipe.setColorScheme(R.color.color_theme_bg, android.R.color.white, R.color.color_theme_bg, android.R.color.white);
		
		btnRefresh = (TextView) findViewById(R.id.redeem_list_refresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                
            	new ApiHelper(getActivity()).clearRedeemCache();
            	
            	restoreApiData();
            }
        });
	}
	
	@Override
	public void saveComponentValues(Bundle outState) {
		
		// Only the sort direction is saved; coupons are fetched again rather than restored.
		outState.putBoolean(STATE_SORT, isSortAsc);
	}
	
	@Override
	public void restoreComponentValues(Bundle savedInstanceState) {
		
		if(savedInstanceState != null) {
			
			// getBoolean yields false when the key is missing, which would mean descending; the
			// null check only guards the Bundle itself.
			isSortAsc = savedInstanceState.getBoolean(STATE_SORT);
			
			// Reapplies the ordering and the tick marks to match the restored direction.
			updateSort(isSortAsc);
		}
		
		// Runs even with no saved state, so the header always reflects the cached card info before
		// any network result arrives.
		initCardPoints();
	}
	
	/**
	 * Fills the points header from the card info cached by UserUtil; the member-card response
	 * calls it again after updating that cache.
	 */
	private void initCardPoints() {
		
		UserUtil userUtil = UserUtil.getInstance(getActivity());
		UserUtil.CardInfo cardInfo = userUtil.getCardInfo();
		
		if(userUtil.isLogin()) {
			
			// The trailing 0 in the pattern keeps at least one digit, so 0 shows as "0" and
			// 1234567 as "1,234,567".
			txtPoints.setText(new DecimalFormat("###,###,##0").format(cardInfo.getPoints()));
			// When the expiry date is null the expiry text is left as it was, not blanked.
			if (cardInfo.getPointExpiryDate() != null) txtPointExpiry.setText(String.format(getString(R.string.wallet_history_expiry), cardInfo.getPointExpiryDate().toString("yyyy-MM-dd")));
			
			rlInnerPoints.setVisibility(View.VISIBLE);
		}
		else {
			
			// INVISIBLE rather than GONE keeps the header's space in the layout for logged-out
			// users.
			rlInnerPoints.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void restoreApiData() {
		
		// Login state is read at each call, so a login or logout between reloads switches the
		// request type.
		if(UserUtil.getInstance(getActivity()).isLogin())
			sendLoginRedeemCouponRequest();
		else
			sendAnonRedeemCouponRequest();
	}
	
	@Override
    public void cancelApi() {
        
        // All four tags are cancelled, covering the chained relogin and member-card requests as
        // well as both list loads.
        RequestQueue queue = FansApplication.getInstance().getRequestQueue();
        queue.cancelAll(LoginRequest.TAG);
        queue.cancelAll(MemberCardRequest.TAG);
        queue.cancelAll(LoginRedeemCouponRequest.TAG);
        queue.cancelAll(AnonRedeemCouponRequest.TAG);
    }
	
	/**
	 * The adapter is sorted by the isSortAsc field while the ticks follow the asc argument; every
	 * call here passes isSortAsc, so the two agree.
	 */
	private void updateSort(boolean asc) {
		
		allAdapter.sort(isSortAsc);
		
		ImageView tick;
		
		// The tick is expected as the first child of each option layout; exactly one of the two is
		// visible at a time.
		tick = (ImageView) txtSortAsc.getChildAt(0);
		tick.setVisibility(asc ? View.VISIBLE : View.INVISIBLE);
		
		tick = (ImageView) txtSortDesc.getChildAt(0);
		tick.setVisibility(asc ? View.INVISIBLE : View.VISIBLE);
	}
	
	/**
	 * Logs in again with the stored email, password and access token; on success it stores the new
	 * session and retries the member coupon load.
	 */
	public void sendReloginRequest() {
		
		UserUtil userUtil = UserUtil.getInstance(getActivity());
		UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
		
		// Final because the response listener below reuses it when storing the refreshed login
		// info.
		final String email = loginInfo.getEmail();
		String password = loginInfo.getPassword();
		String accessToken = loginInfo.getAccessToken();
		
		Response.Listener<LoginResponse> listener = new Response.Listener<LoginResponse>() {
            
            @Override
            public void onResponse(LoginResponse response) {
                
            	swipe.setRefreshing(false);
        		
        		Activity activity = getActivity();
        		
        		if(activity != null && activity instanceof RequestStateListener) {
        			
        			((RequestStateListener) activity).onRequestStateChanged(false);
        		}
                
                UserUtil userUtil = UserUtil.getInstance(activity);
                ErrorUtil errorUtil = ErrorUtil.getInstance(activity);

                // A null response maps straight to the default error, so the getData calls below
                // are never reached on null.
                ErrorUtil.ApiError error = null;
                if(response == null)
                    error = ErrorUtil.ERROR_DEFAULT;
                else
                error = errorUtil.getApiError("MemberLogin2", response.getResult());

                // The data-level code is checked only when the result passed; missing data is
                // treated as the default error, so error stays null only when response, result and
                // data are all valid.
                if(error == null && response.getData() != null)
                    error = errorUtil.getApiError("MemberLogin2", response.getData().getResponseCode());
                else if(error == null)
                    error = ErrorUtil.ERROR_DEFAULT;

                if(error == null) {

                    // Safe to read getData here because error can only be null after the data
                    // check above passed.
                    userUtil.updateLoginInfo(email, 
                            FormUtil.parseCountryCode(response.getData().getCountryCode()),
                            response.getData().getPhone(),
                            response.getAccessToken(),
                            response.getData().getMemberToken(), 
                            response.getData().getMemberId(), 
                            response.getData().getCardNumber(), 
                            response.getData().isEmailVerified(), 
                            response.getData().isSmsVerified());
                    
                    sendLoginRedeemCouponRequest();
                }
                else {
                    
                    // Any login failure drops the stored session and sends the user to the login
                    // screen flagged as session expired.
                    userUtil.clear();
                    startActivityForResult(new Intent(getActivity(), LoginActivity.class).putExtra("SESSION_EXPIRED", true), Constants.ACT_REQ_RELOGIN);
                }
            }
        };
        
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError vex) {
                
            	swipe.setRefreshing(false);
            	
            	Activity activity = getActivity();
            	
            	if(activity != null && activity instanceof RequestStateListener) {
            		
            		((RequestStateListener) activity).onRequestStateChanged(false);
            	}
                
                ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
                // The HTTP status code is passed as text, or an empty string when no network
                // response exists, such as on a timeout.
                FormUtil.networkDialog(activity, errorUtil.getNetworkError(vex.networkResponse == null ? "" : String.valueOf(vex.networkResponse.statusCode)), true);
            }
        };
        
        // The busy state is raised after the request is queued; both listeners lower it again.
        new ApiHelper(getActivity()).login(email, password, true, true, accessToken, listener, errorListener);
        
        Activity activity = getActivity();
        
        if(activity != null && activity instanceof RequestStateListener) {
        	
        	((RequestStateListener) activity).onRequestStateChanged(true);
        }
	}
	
	/**
	 * Loads coupons for the logged-in member using the stored member id, card id and access token.
	 */
	private void sendLoginRedeemCouponRequest() {
		
		Activity activity = getActivity();
		
		ApiHelper api = new ApiHelper(activity);
		UserUtil.LoginInfo loginInfo = UserUtil.getInstance(activity).getLoginInfo();
		int memberId = loginInfo.getMemberId();
		String cardNum = loginInfo.getCardId();
		String token = loginInfo.getAccessToken();
		
		// The redeem cache is cleared only when the network is available; offline it is left as
		// is.
		if(FansApplication.isNetworkAvailable(activity))
			api.clearRedeemCache();
		
		Response.Listener<LoginRedeemCouponResponse> listener = new Response.Listener<LoginRedeemCouponResponse>() {
            
            @Override
            public void onResponse(LoginRedeemCouponResponse response) {
                
            	// Stops the pull-to-refresh spinner whether the load was started by a swipe, the
            	// button or the screen itself.
            	swipe.setRefreshing(false);
            	
            	Activity activity = getActivity();
            	
            	if(activity != null && activity instanceof RequestStateListener) {
            		
            		((RequestStateListener) activity).onRequestStateChanged(false);
            	}
                
                UserUtil userUtil = UserUtil.getInstance(activity);
                ErrorUtil errorUtil = ErrorUtil.getInstance(activity);

                ErrorUtil.ApiError error = null;
                if(response == null)
                    error = ErrorUtil.ERROR_DEFAULT;
                else
                	error = errorUtil.getApiError("GetMemberCanEarnCouponTypes", response.getResult());

                if(error == null && response.getData() != null)
                    error = errorUtil.getApiError("GetMemberCanEarnCouponTypes", response.getData().getResponseCode());
                else if(error == null)
                    error = ErrorUtil.ERROR_DEFAULT;

                if(error == null) {

                	List<LoginRedeemCouponResponse.LoginRedeemCouponResponseData.LoginRedeemCoupon> fetched = response.getData().getCoupons();
                	
                	if(fetched == null)
                		fetched = new ArrayList<LoginRedeemCouponResponse.LoginRedeemCouponResponseData.LoginRedeemCoupon>();
                	
                	// The same list instance is reused and handed to the adapter again; it is
                	// cleared first so reloads do not append duplicates.
                	coupons.clear();
                	
                	// only keep coupons that still have a balance left
                	for(LoginRedeemCouponResponse.LoginRedeemCouponResponseData.LoginRedeemCoupon c : fetched) {
                		
                		// Example: fetched balances 3, 0 and 1 leave two coupons; zero or negative
                		// balances are dropped.
                		if(c.getCountBalance() > 0)
                			coupons.add(c);
                	}
                    
                    allAdapter.setList(coupons);
                    // Re-runs the adapter's filter with an empty constraint after the list is
                    // replaced, then updateSort restores the chosen order.
                    allAdapter.getFilter().filter("");
                    updateSort(isSortAsc);
                    
                    // On success the member card is fetched next so the points header matches the
                    // fresh coupon data.
                    if(userUtil.isLogin())
                    	sendMemberCardRequest();
                }
                else if("2088".equals(error.getErrorCode())) {
                    
                    // try relogin
                    if(userUtil.getLoginInfo().isKeepSession()) {

                        sendReloginRequest();
                    }
                    else {
                        
                        userUtil.clear();
                        startActivityForResult(new Intent(getActivity(), LoginActivity.class).putExtra("SESSION_EXPIRED", true), Constants.ACT_REQ_RELOGIN);
                    }
                }
                else if("90244".equals(error.getErrorCode())) {
                    
                    userUtil.clear();
                    startActivityForResult(new Intent(getActivity(), LoginActivity.class).putExtra("ACCOUNT_FROZEN", true), Constants.ACT_REQ_RELOGIN);
                }
                else
                	FormUtil.errorDialog(getActivity(), String.format(getString(error.getStringId()), error.getErrorCode()), true);
            }
        };
        
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError vex) {
                
            	swipe.setRefreshing(false);
            	
            	Activity activity = getActivity();
            	
            	if(activity != null && activity instanceof RequestStateListener) {
            		
            		((RequestStateListener) activity).onRequestStateChanged(false);
            	}
                
            	ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
                FormUtil.networkDialog(activity, errorUtil.getNetworkError(vex.networkResponse == null ? "" : String.valueOf(vex.networkResponse.statusCode)), true);
            }
        };
		
        api.getLoginRedeemCoupon(memberId, cardNum, token, listener, errorListener);
        
        if(activity != null && activity instanceof RequestStateListener) {
        	
        	((RequestStateListener) activity).onRequestStateChanged(true);
        }
	}
	
	/**
	 * Refreshes the cached card details and then the points header; it leaves the swipe spinner
	 * alone and shows no dialog on failure.
	 */
	public void sendMemberCardRequest() {
		
		Activity activity = getActivity();
		
		ApiHelper api = new ApiHelper(activity);
		UserUtil.LoginInfo loginInfo = UserUtil.getInstance(activity).getLoginInfo();
		int memberId = loginInfo.getMemberId();
		String cardNum = loginInfo.getCardId();
		String token = loginInfo.getAccessToken();
		
		Response.Listener<MemberCardResponse> listener = new Response.Listener<MemberCardResponse>() {
            
            @Override
            public void onResponse(MemberCardResponse response) {
                
            	Activity activity = getActivity();
            	UserUtil userUtil = UserUtil.getInstance(activity);
                ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
                
                ErrorUtil.ApiError e = null;
                if(response == null)
                    e = ErrorUtil.ERROR_DEFAULT;
                else
                    e = errorUtil.getApiError("GetMemberCard", response.getResult());

                // Same error resolution as the coupon responses: a null response, a failed result
                // or missing data each make e non-null.
                if(e == null && response.getData() != null)
                    e = errorUtil.getApiError("GetMemberCard", response.getData().getResponseCode());
                else if(e == null)
                    e = ErrorUtil.ERROR_DEFAULT;

                if(e == null) {

                    // On success the whole card is written into UserUtil's cache before
                    // initCardPoints reads it back.
                    MemberCardResponse.MemberCardResponseData.MemberCard card = response.getData().getMemberCard();
                    userUtil.updateCardInfo(response.getData().getCardNumber(), 
                                            card.getMemberName(), 
                                            card.getQrCode(), 
                                            card.getPoints(), 
                                            card.getAmount(), 
                                            card.getPointExpiryDate(), 
                                            card.getAmountExpiryDate(), 
                                            card.getUpdateDate(),
                                            card.isAllowOfflineQrCode());
                    initCardPoints();
                }
                
                // The busy state is lowered whether or not the card data was valid, so a failed
                // card fetch still ends the loading indicator.
                if(activity != null && activity instanceof RequestStateListener) {
            		
            		((RequestStateListener) activity).onRequestStateChanged(false);
            	}
            }
        };
        
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError vex) {
                
            	Activity activity = getActivity();
            	
            	// Network failures here only end the busy state; the header keeps its previously
            	// cached points.
            	if(activity != null && activity instanceof RequestStateListener) {
            		
            		((RequestStateListener) activity).onRequestStateChanged(false);
            	}
            }
        };
		
        api.getMemberCard(memberId, cardNum, token, listener, errorListener);
        
        if(activity != null && activity instanceof RequestStateListener) {
        	
        	((RequestStateListener) activity).onRequestStateChanged(true);
        }
	}
	
	/**
	 * Loads the public coupon list; unlike the member path it keeps every coupon, with no balance
	 * filter and no card refresh.
	 */
	private void sendAnonRedeemCouponRequest() {
		
		Activity activity = getActivity();
		
		ApiHelper api = new ApiHelper(activity);
		
		if(FansApplication.isNetworkAvailable(activity))
			api.clearRedeemCache();
		
		Response.Listener<AnonRedeemCouponResponse> listener = new Response.Listener<AnonRedeemCouponResponse>() {
            
            @Override
            public void onResponse(AnonRedeemCouponResponse response) {
                
            	swipe.setRefreshing(false);
            	
            	Activity activity = getActivity();
            	
            	if(activity != null && activity instanceof RequestStateListener) {
            		
            		((RequestStateListener) activity).onRequestStateChanged(false);
            	}
                
            	UserUtil.getInstance(activity);
                ErrorUtil errorUtil = ErrorUtil.getInstance(activity);

                ErrorUtil.ApiError error = null;
                if(response == null)
                    error = ErrorUtil.ERROR_DEFAULT;
                else
                	error = errorUtil.getApiError("GetCouponTypes", response.getResult());

                if(error == null && response.getData() != null)
                    error = errorUtil.getApiError("GetCouponTypes", response.getData().getResponseCode());
                else if(error == null)
                    error = ErrorUtil.ERROR_DEFAULT;

                if(error == null) {

                	List<AnonRedeemCouponResponse.AnonRedeemCouponResponseData.AnonRedeemCoupon> fetched = response.getData().getCoupons();
                	
                	if(fetched == null)
                		fetched = new ArrayList<AnonRedeemCouponResponse.AnonRedeemCouponResponseData.AnonRedeemCoupon>();
                    
                    coupons.clear();
                    // All fetched coupons are kept as they are, so the empty view appears only
                    // when the server returns none.
                    coupons.addAll(fetched);
                    
                    allAdapter.setList(coupons);
                    allAdapter.getFilter().filter("");
                    
                    updateSort(isSortAsc);
                }
                else
                	FormUtil.errorDialog(getActivity(), String.format(getString(error.getStringId()), error.getErrorCode()), true);
            }
        };
        
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError vex) {
                
            	swipe.setRefreshing(false);
            	
            	Activity activity = getActivity();
            	
            	if(activity != null && activity instanceof RequestStateListener) {
            		
            		((RequestStateListener) activity).onRequestStateChanged(false);
            	}
            	
            	ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
                FormUtil.networkDialog(activity, errorUtil.getNetworkError(vex.networkResponse == null ? "" : String.valueOf(vex.networkResponse.statusCode)), true);
            }
        };
		
        // Needs no credentials; the busy state raised below is lowered by either listener.
        api.getAnonRedeemCoupon(listener, errorListener);
        
        if(activity != null && activity instanceof RequestStateListener) {
        	
        	((RequestStateListener) activity).onRequestStateChanged(true);
        }
	}
}
