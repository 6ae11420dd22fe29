/*
 * Shows a stamp-card campaign screen: it loads the campaign list, shows the first campaign if it
 * is active and within its dates, and, for a logged-in user, fetches that member's coupons and
 * counts the active ones to fill a progress bar and a coupon count. Control runs restoreApiData →
 * sendCampaignRequest → initCampaign → sendMemberCouponRequest → setPunchard/initAdvanced, and a
 * failed session detours through sendReloginRequest back into the coupon request. The views bound
 * in initComponents and the campaign field are shared by every callback, so initComponents must
 * run before any response arrives. Each request turns the host activity's busy state on through
 * RequestStateListener, and every response or error path turns it off.
 */
package com.syviria.fans.fragment;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.syviria.fans.Constants;
import com.syviria.fans.FansApplication;
import com.syviria.fans.R;
import com.syviria.fans.activity.LoginActivity;
import com.syviria.fans.api.ApiHelper;
import com.syviria.fans.api.CampaignListRequest;
import com.syviria.fans.api.CampaignListResponse;
import com.syviria.fans.api.MemberCouponResponse;
import com.syviria.fans.api.membership.LoginRequest;
import com.syviria.fans.api.membership.LoginResponse;
import com.syviria.fans.cache.ImageCacheManager;
import com.syviria.fans.interfacz.RequestStateListener;
import com.syviria.fans.interfacz.TutorialListener;
import com.syviria.fans.util.ErrorUtil;
import com.syviria.fans.util.FormUtil;
import com.syviria.fans.util.LogUtil;
import com.syviria.fans.util.RequestUtil;
import com.syviria.fans.util.UserUtil;

import java.util.List;

import org.joda.time.LocalDateTime;

public class PunchardFragment extends ReloadableFragment  {
	private final static String TAG = PunchardFragment.class.getSimpleName();
	
	public interface OnPunchardClickListener {
		public void onPunchardClick();
	}
	/**
	 * Six stamp images, indexed by slot position, used for slots not yet stamped.
	 */
	private Drawable[] llBasicItemDrawable = new Drawable[6];
	/**
	 * Horizontal padding in pixels applied to each stamp slot, read from a dimension resource.
	 */
	private int llBasicPadding = 0;
	private LinearLayout llBasic;
	private LinearLayout llAdvanced;
	
	private TextView txtTitle;
	private TextView txtDescription;
	private TextView txtDate;
	private LinearLayout llCoupon;
	private TextView txtCoupon;
	private View rlNothing;
	
	private NetworkImageView imgItem;
	private ImageView imgFaq;
	private WebView wvTnc;
	
	/**
	 * First entry of the latest campaign list; read later by the coupon request and by the
	 * network-error handler to decide whether anything is shown.
	 */
	private CampaignListResponse.CampaignListResponseData.Campaign campaign;
	
	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null root means the layout's root params are not resolved against the
		// container.
		View view = inflater.inflate(R.layout.activity_punchard, null);
		return view;
	}
	
	public void onResume() {
		super.onResume();
	}
	
	protected int getGAScreenId() {
		return R.string.ga_screen_punchard;
	}

	@Override
	public void initComponents() {
		setTitle(R.string.title_punchard);
		
		llBasic = (LinearLayout) findViewById(R.id.punchard_ll_basic);
		llAdvanced = (LinearLayout) findViewById(R.id.punchard_ll_advanced);
		
		// Loaded once here so the slot loop can reuse them by index instead of loading per slot.
		llBasicItemDrawable[0] = getResources().getDrawable(R.drawable.punchard_stamp_01);
		llBasicItemDrawable[1] = getResources().getDrawable(R.drawable.punchard_stamp_02);
		llBasicItemDrawable[2] = getResources().getDrawable(R.drawable.punchard_stamp_03);
		llBasicItemDrawable[3] = getResources().getDrawable(R.drawable.punchard_stamp_04);
		llBasicItemDrawable[4] = getResources().getDrawable(R.drawable.punchard_stamp_05);
		llBasicItemDrawable[5] = getResources().getDrawable(R.drawable.punchard_stamp_06);
		
		llBasicPadding = (int) getActivity().getResources().getDimension(R.dimen.punchard_exchange_padding);
		imgItem = (NetworkImageView) findViewById(R.id.punchard_image);
		imgFaq = (ImageView) findViewById(R.id.punchard_faq);
		txtTitle = (TextView) findViewById(R.id.punchard_txt_title);
		txtDescription = (TextView) findViewById(R.id.punchard_txt_description);
		txtCoupon = (TextView) findViewById(R.id.punchard_txt_coupon);
		txtDate = (TextView) findViewById(R.id.punchard_txt_date);
		llCoupon = (LinearLayout) findViewById(R.id.punchard_ll_coupon);
		rlNothing = findViewById(R.id.punchard_rl_nothing);
		
		// The FAQ icon asks the host activity, when it implements TutorialListener, to show the
		// tutorial stored under this preference key.
		imgFaq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				if (activity != null && activity instanceof TutorialListener) {
					((TutorialListener) activity).showTutorial("PREF_TUT_PUNCHARD_CLICK", false);
				}
			}
		});
		
		// Clicks on the coupon area are consumed and do nothing.
		llCoupon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		wvTnc = (WebView) findViewById(R.id.punchard_wv_tnc);
		// Setting a WebViewClient makes links in the terms page load inside this WebView instead
		// of an external browser.
		wvTnc.setWebViewClient(new WebViewClient());
		// The terms URL comes from a string resource and is passed through RequestUtil before
		// loading.
		wvTnc.loadUrl(RequestUtil.getUrlWithUnixTime(getString(Constants.API_TNC_PUNCHARD)));
	}

	@Override
	public void saveComponentValues(Bundle outState) {
	}

	@Override
	public void restoreComponentValues(Bundle savedInstanceState) {
	}

	@Override
	public void restoreApiData() {
		// Reloading the screen restarts the whole chain from the campaign list.
		sendCampaignRequest();
	}

	@Override
	public void cancelApi() {
		// Cancels by tag every request this screen can have in flight, including relogin and
		// coupon fetches.
		RequestQueue queue = FansApplication.getInstance().getRequestQueue();
		queue.cancelAll(LoginRequest.TAG);
		queue.cancelAll(CampaignListRequest.TAG);
		queue.cancelAll("PunchardRequest");
	}
	
	/**
	 * Only the advanced progress bar is updated here; the stamp row builder is not called.
	 */
	public void setPunchard(int currentPunchard, int totalPunchard) {
		initAdvanced(currentPunchard, totalPunchard);
	}
	
	/**
	 * Stacks the given stamp under the free-item frame; the stamp layer is inset 34 pixels from
	 * the bottom so the frame shows below it.
	 */
	private LayerDrawable lastItem(Drawable drawable) {
		Drawable[] layers = new Drawable[2];
		layers[0] = drawable;
		layers[1] = getResources().getDrawable(R.drawable.punchard_frame_free);
		
		LayerDrawable layerDrawable = new LayerDrawable(layers);
		layerDrawable.setLayerInset(0, 0, 0, 0, 34);
		return layerDrawable;
	}
	
	/**
	 * Returns true and fills the views only when the campaign is active and now lies inside its
	 * date range; otherwise it shows the empty-state view and returns false.
	 */
	private boolean initCampaign() {
		LocalDateTime startDate = campaign.getStartDate();
		// One day is added so the campaign still counts during its end day, since the check needs
		// now to be strictly before this value.
		LocalDateTime endDate = campaign.getEndDate().plusDays(1);
		if (campaign.isActive() && startDate.isBefore(LocalDateTime.now()) && endDate.isAfter(LocalDateTime.now())) {
			String imageUrl = campaign.getPicture();
			String title = campaign.getName();
			String description = campaign.getDetail();
			// Placeholder coupon count; the coupon response replaces it with the number of
			// completed cards.
			String coupon = "0";
			String startDateStr = campaign.getStartDateStr();
			String endDateStr = campaign.getEndDateStr();
			
			imgItem.setImageUrl(imageUrl, ImageCacheManager.getInstance().getImageLoader());
			txtTitle.setText(title);
			txtDescription.setText(description);
			txtCoupon.setText(coupon);
			// The punchard_date format string receives the start and end date strings in that
			// order.
			txtDate.setText(String.format(getString(R.string.punchard_date), startDateStr, endDateStr));
			rlNothing.setVisibility(View.GONE);
			
			return true;
		}
		
		rlNothing.setVisibility(View.VISIBLE);
		return false;
	}
	
	/**
	 * Rebuilds the row of stamp slots: slots below currentPunchard get the full stamp, the rest
	 * their own numbered image, and the last slot is wrapped in the free frame. For total 4 and
	 * current 2, slots 0 and 1 are full, slot 2 is plain, slot 3 is plain with the frame.
	 */
	private void initBasic(int currentPunchard, int totalPunchard) {
		llBasic.removeAllViews();
		// With the weight sum equal to the slot count and each slot weighted 1 at zero width, all
		// slots get equal width.
		llBasic.setWeightSum(totalPunchard);

		ImageView imgPunchard;
		for (int i = 0; i < totalPunchard; i++) {
			imgPunchard = new ImageView(getActivity());
			imgPunchard.setAdjustViewBounds(true);
			imgPunchard.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imgPunchard.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			imgPunchard.setPadding(llBasicPadding, 0, llBasicPadding, 0);
			
			if (i < totalPunchard) {
				if (i == totalPunchard - 1) {
					if (i < currentPunchard) {
						imgPunchard.setImageDrawable(lastItem(getResources().getDrawable(R.drawable.punchard_stamp_full)));
					} else {
						imgPunchard.setImageDrawable(lastItem(llBasicItemDrawable[i]));
					}
				} else {
					if (i < currentPunchard) {
						imgPunchard.setImageDrawable(getResources().getDrawable(R.drawable.punchard_stamp_full));
					} else {
						imgPunchard.setImageDrawable(llBasicItemDrawable[i]);
					}
				}
			}
			
			llBasic.addView(imgPunchard);
		}
	}

	private void initAdvanced(int currentPunchard, int totalPunchard) {
		// The text shows the raw counts, so it can read 7/3 while the bar below is clamped to
		// full.
		TextView txtCurrent = (TextView) llAdvanced.findViewById(R.id.punchard_txt_current);
		txtCurrent.setText(String.valueOf(currentPunchard) + "/" + String.valueOf(totalPunchard));
		
		SeekBar skb = (SeekBar) llAdvanced.findViewById(R.id.punchard_txt_progress);
		// The seek bar is used only to display progress.
		skb.setFocusable(false);
		
		// Each stamp is scaled to 100 progress steps so the animation moves smoothly between whole
		// stamps. For 2 of 5, the max is 500 and the bar animates to 200.
		final int multipier = 100;
		int barProgress = Math.min(currentPunchard, totalPunchard) * multipier;
		int totalProgress = totalPunchard * multipier;
		
		skb.setMax(totalProgress);
		// Animating from the bar's current progress lets repeated updates continue from where the
		// bar is rather than from zero.
		ValueAnimator ani = ObjectAnimator.ofInt(skb, "progress", skb.getProgress(), barProgress);
		ani.setDuration(1 * 1000);
		ani.setInterpolator(new DecelerateInterpolator());
		ani.start();
	}
	
	public void sendReloginRequest() {
		Activity activity = getActivity();
		
		// Stored credentials are used to log in again; email is final so the success callback can
		// store it with the new session data.
		final UserUtil userUtil = UserUtil.getInstance(activity);
		final UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
		final String email = loginInfo.getEmail();
		String password = loginInfo.getPassword();
		String accessToken = loginInfo.getAccessToken();
		
		ApiHelper api = new ApiHelper(activity);
		api.login(email, password, true, true, accessToken, 
				new Response.Listener<LoginResponse>() {
					@Override
					public void onResponse(LoginResponse response) {
						Activity activity = getActivity();
						if (activity != null && activity instanceof RequestStateListener) {
							((RequestStateListener) activity).onRequestStateChanged(false);
						}
						
						UserUtil			userUtil	= UserUtil.getInstance(activity);
						ErrorUtil			errorUtil	= ErrorUtil.getInstance(activity);
						ErrorUtil.ApiError	error;
						
						// The top-level result is checked first; only if it maps to no error is
						// the data's own response code checked, and missing data is treated as the
						// default error.
						if (response == null) {
							error = ErrorUtil.ERROR_DEFAULT;
						} else {
							error		= errorUtil.getApiError("MemberLogin2", response.getResult());
						}
						
						if (error == null && response.getData() != null) {
							error		= errorUtil.getApiError("MemberLogin2", response.getData().getResponseCode());
						} else if (error == null) {
							error = ErrorUtil.ERROR_DEFAULT;
						}
						
						// No error
						if (error == null) {
							// On success the stored session is replaced with the returned tokens
							// and member data, then the coupon fetch is retried with them.
							userUtil.updateLoginInfo(email,
									FormUtil.parseCountryCode(response.getData().getCountryCode()),
									response.getData().getPhone(),
									response.getAccessToken(),
									response.getData().getMemberToken(),
									response.getData().getMemberId(),
									response.getData().getCardNumber(),
									response.getData().isEmailVerified(),
									response.getData().isSmsVerified());
							sendMemberCouponRequest();
						} else {
							// Any login error drops the stored user and opens the login screen
							// flagged SESSION_EXPIRED, with the result coming back under
							// ACT_REQ_RELOGIN.
							userUtil.clear();
							startActivityForResult(new Intent(getActivity(), LoginActivity.class).putExtra("SESSION_EXPIRED", true), Constants.ACT_REQ_RELOGIN);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError vex) {
						Activity activity = getActivity();
						if (activity != null && activity instanceof RequestStateListener) {
							((RequestStateListener) activity).onRequestStateChanged(false);
						}
						
						ErrorUtil			errorUtil	= ErrorUtil.getInstance(activity);
						// The network error text is chosen by HTTP status code, or by an empty
						// string when no HTTP response was received.
						FormUtil.networkDialog(activity,
								errorUtil.getNetworkError((vex.networkResponse == null) ? "" : String.valueOf(vex.networkResponse.statusCode)), true);
					}
				});
		
		// The busy state is turned on after the login request is queued; both callbacks turn it
		// off.
		if (activity != null && activity instanceof RequestStateListener) {
			((RequestStateListener) activity).onRequestStateChanged(true);
		}
	}
	
	public void sendCampaignRequest() {
		Activity activity = getActivity();
		if (activity != null && activity instanceof RequestStateListener) {
			((RequestStateListener) activity).onRequestStateChanged(true);
		}
		
		ApiHelper api = new ApiHelper(activity);
		// The cached campaign list is cleared only when the network is up, so offline the cache is
		// left in place.
		if (FansApplication.isNetworkAvailable(activity)) {
			api.clearCampaignCache();
		}
		
		
		api.getCampaign(
				new Response.Listener<CampaignListResponse>() {
					@Override
					public void onResponse(CampaignListResponse response) {
						Activity			activity	= getActivity();

						UserUtil			userUtil	= UserUtil.getInstance(activity);
						ErrorUtil			errorUtil	= ErrorUtil.getInstance(activity);
						ErrorUtil.ApiError	error;
						
						if (response == null) {
							error		= ErrorUtil.ERROR_DEFAULT;
						} else {
							error		= errorUtil.getApiError("GetCampaignList", response.getResult());
						}
						
						// Unlike the login and coupon handlers, missing data here adds no default
						// error, so it falls to the empty-state branch without a dialog.
						if (error == null && response.getData() != null) {
							error		= errorUtil.getApiError("GetCampaignList", response.getData().getResponseCode());
						}
						
						// No error
						if (error == null && response.getData() != null && response.getData().getList() != null && response.getData().getList().size() > 0) {
							campaign = response.getData().getList().get(0);
							// initCampaign always runs first and fills the views; the coupon fetch
							// follows only if the campaign is current and the user is logged in,
							// otherwise the bar shows zero of the campaign's exchange count.
							if (!initCampaign() || !userUtil.isLogin()) {
								if (activity != null && activity instanceof RequestStateListener) {
									((RequestStateListener) activity).onRequestStateChanged(false);
								}
								setPunchard(0, campaign.getExchangeCount());
							} else {
								// The busy state stays on here; the coupon request handles it from
								// here.
								sendMemberCouponRequest();
							}
						} else {
							if (activity != null && activity instanceof RequestStateListener) {
								((RequestStateListener) activity).onRequestStateChanged(false);
							}
							// An empty list or missing data shows only the empty-state view; a
							// mapped error also shows a dialog with its code.
							if (error != null) {
								FormUtil.errorDialog(activity,
										String.format(getString(error.getStringId()), error.getErrorCode()), true);
							}
							rlNothing.setVisibility(View.VISIBLE);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError vex) {
						Activity			activity	= getActivity();
						if (activity != null && activity instanceof RequestStateListener) {
							((RequestStateListener) activity).onRequestStateChanged(false);
						}

						ErrorUtil			errorUtil	= ErrorUtil.getInstance(activity);
						FormUtil.networkDialog(activity,
								errorUtil.getNetworkError((vex.networkResponse == null) ? "" : String.valueOf(vex.networkResponse.statusCode)), true);
						// The empty state is shown only when no campaign was loaded before, so a
						// failed reload keeps earlier content.
						if (campaign == null) {
							rlNothing.setVisibility(View.VISIBLE);
						}
					}
				});
	}
	
	private void sendMemberCouponRequest() {
		final Activity activity = getActivity();
		
		// Member id, card id and access token from the stored login identify whose coupons are
		// fetched.
		final UserUtil.LoginInfo loginInfo = UserUtil.getInstance(activity).getLoginInfo();
		final int memberId = loginInfo.getMemberId();
		final String cardId = loginInfo.getCardId();
		final String accessToken = loginInfo.getAccessToken();
		
		if (activity != null && activity instanceof RequestStateListener) {
			((RequestStateListener) activity).onRequestStateChanged(true);
		}
		
		ApiHelper api = new ApiHelper(activity);
		if (FansApplication.isNetworkAvailable(activity)) {
			// Only the cache for this campaign's code is cleared, and only when the network is up.
			api.clearPunchardCache(campaign.getCode());
		}
		
		api.getPunchard(memberId, cardId, accessToken,
				campaign.getCode(), new Response.Listener<MemberCouponResponse>() {
			@Override
			public void onResponse(MemberCouponResponse response) {
				Activity activity = getActivity();
				// The busy state is cleared first, so a re-login sent below keeps it on.
				if (activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
				UserUtil userUtil = UserUtil.getInstance(activity);
				ErrorUtil errorUtil	= ErrorUtil.getInstance(activity);
				ErrorUtil.ApiError error;
				
				if (response == null) {
					error = ErrorUtil.ERROR_DEFAULT;
				} else {
					error	= errorUtil.getApiError("GetMemberCoupons", response.getResult());
				}
				
				if (error == null && response.getData() != null) {
					error	= errorUtil.getApiError("GetMemberCoupons", response.getData().getResponseCode());
				} else if (error == null) {
					error = ErrorUtil.ERROR_DEFAULT;
				}
				
				// No error
				if (error == null) {
					// Only coupons with the active or redeemed status constants are counted; other
					// statuses are skipped. The redeemed count is used only in the log line.
					int activeCount = 0;
					int redeemCount = 0;
					List<MemberCouponResponse.MemberCouponResponseData.MemberCoupon> coupons = response.getData().getCoupons();
					if (coupons != null) {
						for (MemberCouponResponse.MemberCouponResponseData.MemberCoupon cp : coupons) {
							if (Constants.API_COUPON_STATUS_ACTIVE.equals(cp.getStatus())) {//Active
								activeCount++;
							}
							if (Constants.API_COUPON_STATUS_REDEEM.equals(cp.getStatus())) {//Redeemed
								redeemCount++;
							}
						}
					}
					
					LogUtil.d(TAG, String.format("punchard: [%d, %d, %d]", activeCount, redeemCount, campaign.getExchangeCount()));
					// Integer division gives the number of completed cards, and max(1, …) keeps a
					// zero exchange count from dividing by zero. With 7 active and an exchange
					// count of 3, this shows 2.
					txtCoupon.setText(String.valueOf(activeCount / Math.max(1, campaign.getExchangeCount())));
					// The bar gets the raw active count; initAdvanced clamps it to the exchange
					// count.
					setPunchard(activeCount, campaign.getExchangeCount());
				} else if("2088".equals(error.getErrorCode())) {
					if (userUtil.getLoginInfo().isKeepSession()) {
						sendReloginRequest();
					} else {
						userUtil.clear();
						startActivityForResult(new Intent(getActivity(), LoginActivity.class).putExtra("SESSION_EXPIRED", true), Constants.ACT_REQ_RELOGIN);
					}
				} else if ("90244".equals(error.getErrorCode())) {
					// Error code 90244 clears the user and opens the login screen with the
					// ACCOUNT_FROZEN flag.
					userUtil.clear();
					
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					intent.putExtra("ACCOUNT_FROZEN", true);
					startActivityForResult(intent, Constants.ACT_REQ_RELOGIN);
				} else {
					// Any other mapped error is shown as a dialog built from its string resource
					// and error code.
					FormUtil.errorDialog(getActivity(),
							String.format(getString(error.getStringId()), error.getErrorCode()), true);
				}
			}
		}, 
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError vex) {
				Activity			activity	= getActivity();
				if (activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
				
				ErrorUtil			errorUtil	= ErrorUtil.getInstance(activity);
				// Transport failures show the network dialog only; the coupon count and bar keep
				// their previous values.
				FormUtil.networkDialog(activity,
						errorUtil.getNetworkError((vex.networkResponse == null) ? "" : String.valueOf(vex.networkResponse.statusCode)), true);
			}
		});
	}
}
