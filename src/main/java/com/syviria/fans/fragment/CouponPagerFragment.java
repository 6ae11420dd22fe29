/*
 * Shows a member card and the member's coupons as swipeable ViewPager pages built by
 * CardPageAdapter, and deletes coupons through the API. The card number, QR code, coupon list and
 * page index come from saved state, from fragment arguments or from empty defaults. onStart and
 * onStop raise and then restore the window brightness and the keep-screen-on flag. restoreApiData
 * loads either the valid or the invalid coupon list; each response is checked by its result and
 * then by its data response code, sorted, handed to the adapter, and the pager moves to the
 * focused coupon. On error code 2088 the stored credentials log in again and the same call is
 * repeated, or the user is cleared and LoginActivity opened, and each request reports its busy
 * state to the host activity through RequestStateListener.
 */
package com.syviria.fans.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.syviria.fans.Constants;
import com.syviria.fans.FansApplication;
import com.syviria.fans.R;
import com.syviria.fans.activity.LoginActivity;
import com.syviria.fans.adapter.CardPageAdapter;
import com.syviria.fans.adapter.CouponListAdapter;
import com.syviria.fans.api.ApiHelper;
import com.syviria.fans.api.DeleteCouponRequest;
import com.syviria.fans.api.DeleteCouponResponse;
import com.syviria.fans.api.MemberCouponResponse;
import com.syviria.fans.api.MemberCouponResponse.MemberCouponResponseData.MemberCoupon;
import com.syviria.fans.api.membership.LoginRequest;
import com.syviria.fans.api.membership.LoginResponse;
import com.syviria.fans.interfacz.RequestStateListener;
import com.syviria.fans.util.ErrorUtil;
import com.syviria.fans.util.ErrorUtil.ApiError;
import com.syviria.fans.util.FormUtil;
import com.syviria.fans.util.LogUtil;
import com.syviria.fans.util.UserUtil;

import java.util.ArrayList;
import java.util.Collections;

public class CouponPagerFragment extends ReloadableFragment implements CardPageAdapter.CardPageListener {
	/**
	 * Bundle keys that saveComponentValues and restoreComponentValues use by position: 0 card
	 * number, 1 QR code, 2 coupon list, 3 pager index. Both methods must agree on this order.
	 */
	private static final String[] STATE_KEYS = {
		"CARD_NUMBER",
		"QR_CODE",
		"COUPON_LIST",
		"CURRENT_INDEX",
	};
	
	/**
	 * restoreComponentValues stores an empty string instead of null when this value is missing. An
	 * empty memberCard also removes the one-page offset used when computing pagerIndex.
	 */
	private String memberCard;
	private String qrCode;
	/**
	 * Coupon list last loaded. Each list response clears it and refills it in place, and it is
	 * saved as a parcelable list across recreation.
	 */
	private ArrayList<MemberCoupon> coupons;
	
	/**
	 * Window brightness read in onStart and put back in onStop.
	 */
	private float brightness;
	
	private ViewPager pager;
	private CardPageAdapter adapter;
	/**
	 * Index of the selected page. onPageSelected keeps it current, it is saved in state, and it is
	 * recomputed after each coupon load.
	 */
	private int pagerIndex;
	
	private View btnGotoCard;
	
	/**
	 * Tell sendReloginRequest(int) which list request to repeat after a successful login.
	 */
	private static final int ACTION_GET_VALID = 0;
	private static final int ACTION_GET_INVALID = 1;
	
	/**
	 * Start time of the latest list request, used for the card-back timing event. A second request
	 * started before the first one answers overwrites it.
	 */
	private long backRequestMs = 0;
	
	/**
	 * Coupon in focus, taken from the EXTRA_MYCOUPON argument or set by deleteCoupon. It decides
	 * which list restoreApiData loads, which page the pager jumps to, and which coupon a delete
	 * request targets.
	 */
	private MemberCoupon coupon;

	private String TAG = CouponPagerFragment.class.getSimpleName();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		LogUtil.d(TAG, "onCreate");
		
		// Allocated before super.onCreate so the list exists before any later lifecycle step uses
		// it. restoreComponentValues replaces it only when restoring from saved state.
		coupons = new ArrayList<MemberCoupon>();
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtil.d(TAG, "onCreateView");
		
		View view = inflater.inflate(R.layout.activity_coupon_pager, null);
		
		return view;
	}

	@Override
	public void onStart() {
		LogUtil.d(TAG, "onStart");
		
		super.onStart();
		
		// The current brightness is stored before forcing 1.0, the maximum, so onStop can put back
		// the exact previous value. That includes a negative value, which leaves brightness to the
		// system setting.
		LayoutParams lp = getActivity().getWindow().getAttributes();
		brightness = lp.screenBrightness;
		lp.screenBrightness = 1.0f;
		getActivity().getWindow().setAttributes(lp);
		
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	public void onResume() {
		// Relies on the adapter already created in initComponents. The card is pushed to the
		// adapter again on each resume and the adapter is told to redraw.
		initMemberCard();
		adapter.notifyDataSetChanged();
		
		super.onResume();
	}

	@Override
	public void onStop() {
		LogUtil.d(TAG, "onStop");
		
		super.onStop();
		
		// Undoes onStart: brightness goes back to the saved value and the keep-screen-on flag is
		// cleared.
		LayoutParams attr = getActivity().getWindow().getAttributes();
		attr.screenBrightness = brightness;
		getActivity().getWindow().setAttributes(attr);
		
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
    public void onAttach(Activity activity) {
		LogUtil.d(TAG, "onAttach");
		
		super.onAttach(activity);
    }
	
	@Override
	public void onDetach() {
		LogUtil.d(TAG, "onDetach");
		
		super.onDetach();
	}
	
	@Override
    public void onDestroy() {
		LogUtil.d(TAG, "onDestroy");
		
		super.onDestroy();
    }

	@Override
    public void onPrepareOptionsMenu(Menu menu) {
		LogUtil.d(TAG, "onPrepareOptionsMenu");
		
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void initComponents() {
		LogUtil.d(TAG, "initComponents");
		
		// Tapping this view returns the pager to page 0.
		btnGotoCard = findViewById(R.id.coupon_pager_ll);
		btnGotoCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(0);
			}
		});
		
		adapter = new CardPageAdapter(getActivity(), this);
		
		pager = (ViewPager) findViewById(R.id.coupon_pager);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// The jump view only reacts while the pager is idle, not during a drag or a
				// settle.
				btnGotoCard.setClickable(state==ViewPager.SCROLL_STATE_IDLE);
			}

			@Override
			public void onPageSelected(int position) {
				LogUtil.d(TAG, String.format("onPageSelected: %d", position));
				
				pagerIndex = position;
				
				setPagerTitle(position);
				
				// The adapter is told each time the first page is reached again.
				if(position==0) {
					adapter.afterLoadCardBackLocation();
				}
				
				// Shown only on a later page and only when a card exists. For example, position 2
				// with a card number set is visible, while position 0 or an empty card is hidden.
				btnGotoCard.setVisibility(position>0&&!memberCard.isEmpty()?View.VISIBLE:View.GONE);
			}
		});
	}

	@Override
	public void saveComponentValues(Bundle outState) {
		LogUtil.d(TAG, "saveComponentValues");
		
		outState.putString(STATE_KEYS[0], memberCard);
		outState.putString(STATE_KEYS[1], qrCode);
		outState.putParcelableArrayList(STATE_KEYS[2], coupons);
		
		outState.putInt(STATE_KEYS[3], pagerIndex);
	}
	
	@Override
	public void restoreComponentValues(Bundle savedInstanceState) {
		LogUtil.d(TAG, "saveComponentValues: "+(savedInstanceState!=null)+", "+(getArguments()!=null));
		
		// Sources in priority order: saved instance state, then fragment arguments, then empty
		// defaults.
		if(savedInstanceState!=null) {
			memberCard = savedInstanceState.getString(STATE_KEYS[0]);
			qrCode = savedInstanceState.getString(STATE_KEYS[1]);
			coupons = savedInstanceState.getParcelableArrayList(STATE_KEYS[2]);
			
			pagerIndex = savedInstanceState.getInt(STATE_KEYS[3]);
		}
		else if(getArguments()!=null) {
			Bundle bundle = getArguments();
			
			memberCard = bundle.getString("PREF_CARD_NUMBER");
			// validateRequired decides whether the argument counts as present. If it does not, an
			// empty string is stored so later isEmpty checks see no card.
			if(!FormUtil.validateRequired(memberCard)) {
				memberCard = "";
			}
			
			qrCode = bundle.getString("PREF_CARD_QRCODE");
			if(!FormUtil.validateRequired(qrCode)) {
				qrCode = "";
			}
			
			// coupon is read only from arguments and is not among STATE_KEYS. After recreation
			// from saved state it is therefore null, and restoreApiData loads the valid list.
			if(bundle.containsKey("EXTRA_MYCOUPON")) {
				coupon = bundle.getParcelable("EXTRA_MYCOUPON");
			}
		}
		else {
			memberCard = "";
			qrCode = "";
		}
	}
	
	public void initMemberCard() {
		// Needs both values; with either one empty the adapter gets no card and the title is not
		// set here.
		if(!memberCard.isEmpty()&&!qrCode.isEmpty()) {
			// The event action depends on whether qrCode starts with this fixed prefix.
			gaEvent(getGAScreenId(), R.string.ga_ecat_main, qrCode.startsWith("Q7FM1")?R.string.ga_eaction_offline_qr:R.string.ga_eaction_online_qr, null, null);
			
			adapter.setMemberCard(memberCard, qrCode);
			
			setTitle(R.string.title_card);
		}
	}
	
	public void initCoupons() {
		LogUtil.d(TAG, "initCoupons");
		
		// Sends the coupon count as the event value, zero included.
		gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_load_coupon, "", Long.valueOf(coupons.size()));
		
		// With no coupons the pager position and title stay where they are.
		if(coupons.size()>0) {
			pager.setCurrentItem(pagerIndex);
			setPagerTitle(pagerIndex);
		}
	}
	
	@Override
	public void restoreApiData() {
		LogUtil.d(TAG, "restoreApiData");
		
		// An inactive coupon passed in through arguments selects the invalid list. No coupon, or
		// an active one, selects the valid list.
		if(coupon!=null&&!coupon.isActive()) {
			sendInvalidCouponRequest();
		}
		else {
			sendValidCouponRequest();
		}
	}
	
	@Override
	public void cancelApi() {
		// Cancels by tag any queued login and delete-coupon requests in the shared Volley queue.
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
		requestQueue.cancelAll(LoginRequest.TAG);
		requestQueue.cancelAll(DeleteCouponRequest.TAG);
	}
	
	public void setPagerTitle(int index) {
		setTitle(adapter.getPageTitle(index));
	}
	
	@Override
	public void prevItem() {
		// Clamped at 0, so on the first page this leaves the pager where it is.
		pager.setCurrentItem(Math.max(0, pager.getCurrentItem()-1), true);
	}

	@Override
	public void nextItem() {
		// The upper bound is the adapter's page count; for example, current page 1 of 5 pages
		// moves to 2.
		pager.setCurrentItem(Math.min(pager.getAdapter().getCount(), pager.getCurrentItem()+1), true);
	}
	
	@Override
	public void deleteCoupon(MemberCoupon coupon) {
		// Stored in the field because the response handler and the relogin retry read coupon
		// rather than a parameter.
		this.coupon = coupon;
		
		sendDeleteCouponRequest();
	}
	
	/**
	 * Logs in again with the stored email, password and token, and on success repeats
	 * sendDeleteCouponRequest for the same coupon.
	 */
	public void sendReloginRequest() {
		UserUtil userUtil  = UserUtil.getInstance(getActivity());
		UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
		final String email = loginInfo.getEmail();
		final String password = loginInfo.getPassword();
		String accessToken = loginInfo.getAccessToken();
		
		new ApiHelper(getActivity()).login(email, password, true, true, accessToken, new Response.Listener<LoginResponse>() {
			@Override
			public void onResponse(LoginResponse response) {
				Activity activity = getActivity();
				if(activity!=null&&activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
				
				UserUtil userUtil = UserUtil.getInstance(activity);
				
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				// Two-stage check: a null response is the default error; otherwise the top-level
				// result is mapped first, then the data response code. A clean result without data
				// also becomes the default error.
				ApiError apiError = response==null?ErrorUtil.ERROR_DEFAULT:errorUtil.getApiError("MemberLogin2", response.getResult());
				if(apiError==null&&response.getData()!=null) {
					apiError = errorUtil.getApiError("MemberLogin2", response.getData().getResponseCode());
				}
				else if(apiError==null) {
					apiError = ErrorUtil.ERROR_DEFAULT;
				}
				
				// Only a null error means success. The stored login info is refreshed from the
				// response before the delete is retried, since the retry reads its member id, card
				// id and token from that stored info.
				if(apiError==null) {
					userUtil.updateLoginInfo(email, FormUtil.parseCountryCode(response.getData().getCountryCode()), response.getData().getPhone(), response.getAccessToken(), response.getData().getMemberToken(), response.getData().getMemberId(), response.getData().getCardNumber(), response.getData().isEmailVerified(), response.getData().isSmsVerified());
					
					sendDeleteCouponRequest();
				}
				else {
					// A failed relogin drops the stored user and opens LoginActivity flagged as
					// session expired, with ACT_REQ_RELOGIN as the request code.
					userUtil.clear();
					
					startActivityForResult(new Intent(getActivity(), LoginActivity.class).putExtra("SESSION_EXPIRED", true), Constants.ACT_REQ_RELOGIN);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Activity activity = getActivity();
				if(activity!=null&&activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
				
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				// The HTTP status code becomes the error key; with no network response an empty
				// string is passed.
				FormUtil.networkDialog(activity, errorUtil.getNetworkError(error.networkResponse==null?"":String.valueOf(error.networkResponse.statusCode)), true);
			}
		});
		
		// The busy flag is raised after the request is issued, and each callback above lowers it.
		Activity activity = getActivity();
		if(activity!=null&&activity instanceof RequestStateListener) {
			((RequestStateListener) activity).onRequestStateChanged(true);
		}
	}
	
	/**
	 * Requires coupon to be set, since its type name and number are read at once.
	 */
	private void sendDeleteCouponRequest() {
		gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_delete_coupon, coupon.getTypeName(), null);
		
		final Activity activity = getActivity();
		
		UserUtil.LoginInfo loginInfo = UserUtil.getInstance(activity).getLoginInfo();
		int memberId = loginInfo.getMemberId();
		String cardId = loginInfo.getCardId();
		String accessToken = loginInfo.getAccessToken();
		
		ApiHelper api = new ApiHelper(activity);
		api.deleteCoupon(memberId, cardId, accessToken, coupon.getCouponNumber(),
				new Listener<DeleteCouponResponse>() {
					@Override
					public void onResponse(DeleteCouponResponse response) {
						Activity activity = getActivity();
						if(activity!=null&&activity instanceof RequestStateListener) {
							((RequestStateListener) activity).onRequestStateChanged(false);
						}
						
						UserUtil userUtil = UserUtil.getInstance(activity);
						
						ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
						// Unlike the login and list handlers, a clean result with null data leaves
						// apiError null and counts as success.
						ApiError apiError = response==null?ErrorUtil.ERROR_DEFAULT:errorUtil.getApiError("DeleteMemberCoupon", response.getResult());
						if(apiError==null&&response.getData()!=null) {
							apiError = errorUtil.getApiError("DeleteMemberCoupon", response.getData().getResponseCode());
						}
						
						// Success removes the coupon from the adapter, invalidates ApiHelper's
						// coupon cache and shows a confirmation dialog whose button listener is
						// empty.
						if(apiError==null) {
							adapter.deleteCoupon(coupon);
							
							ApiHelper api = new ApiHelper(getActivity());
							api.invalidateCouponCache();
							
							FormUtil.simpleDialog(getActivity(), null, getString(R.string.err_coupon_delete_success), R.string.common_confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
						}
						else if("2088".equals(apiError.getErrorCode())) {
							// For code 2088 with keep-session set, log in again and retry the
							// delete. Otherwise clear the user and open LoginActivity as session
							// expired.
							if(userUtil.getLoginInfo().isKeepSession()) {
								sendReloginRequest();
							}
							else {
								userUtil.clear();
								
								startActivityForResult(new Intent(getActivity(), LoginActivity.class).putExtra("SESSION_EXPIRED", true), Constants.ACT_REQ_RELOGIN);
							}
						}
						else if("90244".equals(apiError.getErrorCode())) {
							// Code 90244 clears the user and opens LoginActivity flagged as a
							// frozen account.
							userUtil.clear();
							
							startActivityForResult(new Intent(getActivity(), LoginActivity.class).putExtra("ACCOUNT_FROZEN", true), Constants.ACT_REQ_RELOGIN);
						}
						else {
							// Any other error shows its message resource, formatted with the error
							// code.
							FormUtil.errorDialog(getActivity(), String.format(getString(apiError.getStringId()), apiError.getErrorCode()), true);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Activity activity = getActivity();
						if(activity!=null&&activity instanceof RequestStateListener) {
							((RequestStateListener) activity).onRequestStateChanged(false);
						}
						
						ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
						FormUtil.networkDialog(activity, errorUtil.getNetworkError(error.networkResponse==null?"":String.valueOf(error.networkResponse.statusCode)), true);
					}
				});
		
		// Raised after the delete is issued; each callback lowers it again.
		if(activity!=null&&activity instanceof RequestStateListener) {
			((RequestStateListener) activity).onRequestStateChanged(true);
		}
	}
	
	/**
	 * Same relogin flow as the no-argument version, but on success it repeats the list request
	 * chosen by action. Any other action value logs in and repeats nothing.
	 */
	public void sendReloginRequest(final int action) {
		Activity activity = getActivity();
		
		final UserUtil userUtil  = UserUtil.getInstance(activity);
		UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
		final String email = loginInfo.getEmail();
		final String password = loginInfo.getPassword();
		String accessToken = loginInfo.getAccessToken();
		
		new ApiHelper(activity).login(email, password, true, true, accessToken, new Response.Listener<LoginResponse>() {
			@Override
			public void onResponse(LoginResponse response) {
				Activity activity = getActivity();
				if(activity!=null&&activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
				
				UserUtil userUtil = UserUtil.getInstance(activity);
				
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				ApiError apiError = response==null?ErrorUtil.ERROR_DEFAULT:errorUtil.getApiError("MemberLogin2", response.getResult());
				if(apiError==null&&response.getData()!=null) {
					apiError = errorUtil.getApiError("MemberLogin2", response.getData().getResponseCode());
				}
				else if(apiError==null) {
					apiError = ErrorUtil.ERROR_DEFAULT;
				}
				
				if(apiError==null) {
					userUtil.updateLoginInfo(email, FormUtil.parseCountryCode(response.getData().getCountryCode()), response.getData().getPhone(), response.getAccessToken(), response.getData().getMemberToken(), response.getData().getMemberId(), response.getData().getCardNumber(), response.getData().isEmailVerified(), response.getData().isSmsVerified());
					
					if(action==ACTION_GET_VALID) {
						sendValidCouponRequest();
					}
					else if(action==ACTION_GET_INVALID) {
						sendInvalidCouponRequest();
					}
				}
				else {
					userUtil.clear();
					
					startActivityForResult(new Intent(getActivity(), LoginActivity.class).putExtra("SESSION_EXPIRED", true), Constants.ACT_REQ_RELOGIN);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Activity activity = getActivity();
				if(activity!=null&&activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
				
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				FormUtil.networkDialog(activity, errorUtil.getNetworkError(error.networkResponse==null?"":String.valueOf(error.networkResponse.statusCode)), true);
			}
		});
		
		if(activity!=null&&activity instanceof RequestStateListener) {
			((RequestStateListener) activity).onRequestStateChanged(true);
		}
	}
	
	/**
	 * Loads the valid coupons, sorts them by the user's saved preference and moves the pager to
	 * the focused coupon.
	 */
	public void sendValidCouponRequest() {
		backRequestMs = System.currentTimeMillis();
		
		final Activity activity = getActivity();
		
		UserUtil.LoginInfo loginInfo = UserUtil.getInstance(activity).getLoginInfo();
		int memberId = loginInfo.getMemberId();
		String cardId = loginInfo.getCardId();
		String accessToken = loginInfo.getAccessToken();
		
		ApiHelper api = new ApiHelper(activity);
		// The valid-list cache is cleared only when a network is available, so offline the cached
		// list is left in place.
		if(FansApplication.isNetworkAvailable(activity)) {
			api.clearValidCouponCache();
		}
		api.getValidCoupon(memberId, cardId, accessToken, new Listener<MemberCouponResponse>() {
			@Override
			public void onResponse(MemberCouponResponse response) {
				Activity activity = getActivity();
				
				UserUtil userUtil = UserUtil.getInstance(activity);
				
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
				
				ApiError apiError = response==null?ErrorUtil.ERROR_DEFAULT:errorUtil.getApiError("GetMemberCoupons", response.getResult());
				if(apiError==null&&response.getData()!=null) {
					apiError = errorUtil.getApiError("GetMemberCoupons", response.getData().getResponseCode());
				}
				else if(apiError==null) {
					apiError = ErrorUtil.ERROR_DEFAULT;
				}
				
				// Cleared on every response, error or not, before refilling.
				coupons.clear();
				
				if(apiError==null) {
					if(response.getData().getCoupons()!=null) {
						coupons.addAll(response.getData().getCoupons());
					}
					
					// 0: newest first, 1: expiry (default), otherwise favourites
					int sort = preferences.getInt("PREF_COUPON_SORT", 1);
					if(sort==0) {
						Collections.sort(coupons, CouponListAdapter.COMPARATOR_NEW);
					}
					else if(sort==1) {
						Collections.sort(coupons, CouponListAdapter.COMPARATOR_EXPIRY);
					}
					else {
						Collections.sort(coupons, CouponListAdapter.COMPARATOR_FAVOURITE);
					}
					
					adapter.setCoupons(coupons);
					adapter.notifyDataSetChanged();
					adapter.afterLoadCardBackLocation();
					
					// Page of the focused coupon plus one extra page for the card. With a card and
					// the coupon at list index 2 this gives page 3. A null or missing coupon makes
					// indexOf return -1, which with a card lands on page 0.
					pagerIndex = (!memberCard.isEmpty()?1:0)+coupons.indexOf(coupon);
					initCoupons();
				}
				else if("2088".equals(apiError.getErrorCode())) {
					// The 2088 and 90244 branches return early, skipping the timing event and the
					// busy-flag reset below. The relogin branch raises and lowers the flag itself.
					if(userUtil.getLoginInfo().isKeepSession()) {
						sendReloginRequest(ACTION_GET_VALID);
						return;
					}
					else {
						userUtil.clear();
						
						startActivityForResult(new Intent(getActivity(), LoginActivity.class).putExtra("SESSION_EXPIRED", true), Constants.ACT_REQ_RELOGIN);
						return;
					}
				}
				else if("90244".equals(apiError.getErrorCode())) {
					userUtil.clear();
					
					startActivityForResult(new Intent(getActivity(), LoginActivity.class).putExtra("ACCOUNT_FROZEN", true), Constants.ACT_REQ_RELOGIN);
					return;
				}
				else {
					FormUtil.errorDialog(getActivity(), String.format(getString(apiError.getStringId()), apiError.getErrorCode()), true);
				}
				
				// Elapsed time since backRequestMs; for example, a request started at 1000 ms and
				// answered at 1350 ms reports 350 ms.
				gaTiming(R.string.ga_tname_cardback, System.currentTimeMillis()-backRequestMs);
				
				if(activity!=null&&activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
			}
        },
        new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Activity activity = getActivity();
				
				UserUtil.getInstance(activity);
				
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				if(activity!=null&&activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
				
				FormUtil.networkDialog(activity, errorUtil.getNetworkError(error.networkResponse==null?"":String.valueOf(error.networkResponse.statusCode)), true);
			}
		});
		
		if(activity!=null&&activity instanceof RequestStateListener) {
			((RequestStateListener) activity).onRequestStateChanged(true);
		}
	}
	
	/**
	 * Loads the invalid coupon list. The flow matches sendValidCouponRequest except for the cache
	 * cleared, a fixed sort and no afterLoadCardBackLocation call.
	 */
	public void sendInvalidCouponRequest() {
		backRequestMs = System.currentTimeMillis();
		
		final Activity activity = getActivity();
		
		UserUtil.LoginInfo loginInfo = UserUtil.getInstance(activity).getLoginInfo();
		int memberId = loginInfo.getMemberId();
		String cardId = loginInfo.getCardId();
		String accessToken = loginInfo.getAccessToken();
		
		ApiHelper api = new ApiHelper(activity);
		if(FansApplication.isNetworkAvailable(activity)) {
			api.clearInvalidCouponCache();
		}
		api.getInvalidCoupon(memberId, cardId, accessToken, new Listener<MemberCouponResponse>() {
			@Override
			public void onResponse(MemberCouponResponse response) {
				Activity activity = getActivity();
				
				UserUtil userUtil = UserUtil.getInstance(activity);
				
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				ApiError apiError = response==null?ErrorUtil.ERROR_DEFAULT:errorUtil.getApiError("GetMemberCoupons", response.getResult());
				if(apiError==null&&response.getData()!=null) {
					apiError = errorUtil.getApiError("GetMemberCoupons", response.getData().getResponseCode());
				}
				else if(apiError==null) {
					apiError = ErrorUtil.ERROR_DEFAULT;
				}
				
				coupons.clear();
				
				if(apiError==null) {
					if(response.getData().getCoupons()!=null) {
						coupons.addAll(response.getData().getCoupons());
					}
					
					// Always sorted with COMPARATOR_INVALID; PREF_COUPON_SORT is not read here.
					Collections.sort(coupons, CouponListAdapter.COMPARATOR_INVALID);
					
					adapter.setCoupons(coupons);
					adapter.notifyDataSetChanged();
					
					// Same page arithmetic as for the valid list: the card offset plus the focused
					// coupon's list index.
					pagerIndex = (!memberCard.isEmpty()?1:0)+coupons.indexOf(coupon);
					initCoupons();
				}
				else if("2088".equals(apiError.getErrorCode())) {
					if(userUtil.getLoginInfo().isKeepSession()) {
						sendReloginRequest(ACTION_GET_INVALID);
						return;
					}
					else {
						userUtil.clear();
						
						startActivityForResult(new Intent(getActivity(), LoginActivity.class).putExtra("SESSION_EXPIRED", true), Constants.ACT_REQ_RELOGIN);
						return;
					}
				}
				else if("90244".equals(apiError.getErrorCode())) {
					userUtil.clear();
					
					startActivityForResult(new Intent(getActivity(), LoginActivity.class).putExtra("ACCOUNT_FROZEN", true), Constants.ACT_REQ_RELOGIN);
					return;
				}
				else {
					FormUtil.errorDialog(getActivity(), String.format(getString(apiError.getStringId()), apiError.getErrorCode()), true);
				}
				
				// Reuses the card-back timing name, measured from the same backRequestMs field.
				gaTiming(R.string.ga_tname_cardback, System.currentTimeMillis()-backRequestMs);
				
				if(activity!=null&&activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
			}
        },
        new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Activity activity = getActivity();
				
				UserUtil.getInstance(activity);
				
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				if(activity!=null&&activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
				
				FormUtil.networkDialog(activity, errorUtil.getNetworkError(error.networkResponse==null?"":String.valueOf(error.networkResponse.statusCode)), true);
			}
		});
		
		if(activity!=null&&activity instanceof RequestStateListener) {
			((RequestStateListener) activity).onRequestStateChanged(true);
		}
	}
	
	public interface CouponPagerFragmentListener {
		public void onCouponPagerDeleteSuccess(MemberCoupon coupon);
		public void onCouponPagerGift(MemberCoupon coupon);
	}
	
	/**
	 * Screen id passed as the first argument to every gaEvent call in this class.
	 */
	@Override
	protected int getGAScreenId() {
		return R.string.ga_screen_coupon_pager;
	}
}
