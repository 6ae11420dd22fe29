/*
 * Shows one coupon passed in the fragment arguments, lets the user pick a quantity and see the
 * point arithmetic, then shows a T&C page in a WebView before redeeming. After the user agrees, it
 * sends one redeem request per unit, one after another, and each success callback sends the next.
 * The counters redeemQuantity, redeemedQuantity, redeemReturnPoint and apiCount are shared by
 * those callbacks and decide when the run stops and which panel is shown. If the session is
 * rejected, the user is logged in again and the run resumes, or LoginActivity is opened.
 * restoreComponentValues writes to views that initComponents looks up, so initComponents must run
 * first.
 */
package com.syviria.fans.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.syviria.fans.Constants;
import com.syviria.fans.FansApplication;
import com.syviria.fans.R;
import com.syviria.fans.activity.LoginActivity;
import com.syviria.fans.api.ApiHelper;
import com.syviria.fans.api.LoginRedeemCouponResponse;
import com.syviria.fans.api.RedeemRequest;
import com.syviria.fans.api.RedeemResponse;
import com.syviria.fans.api.membership.LoginRequest;
import com.syviria.fans.api.membership.LoginResponse;
import com.syviria.fans.cache.ImageCacheManager;
import com.syviria.fans.interfacz.BackPressable;
import com.syviria.fans.interfacz.RequestStateListener;
import com.syviria.fans.util.ErrorUtil;
import com.syviria.fans.util.FormUtil;
import com.syviria.fans.util.LogUtil;
import com.syviria.fans.util.RequestUtil;
import com.syviria.fans.util.UserUtil;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.Days;
import org.joda.time.LocalDateTime;

public class RedeemFragment extends ReloadableFragment implements BackPressable {

	// constants
	private static final String TAG = RedeemFragment.class.getSimpleName();
	/**
	 * Groups digits in threes with at least one digit, so 1234567 becomes 1,234,567 and 0 becomes
	 * 0, using the default locale's grouping symbol.
	 */
	private static final DecimalFormat POINT_FORMAT = new DecimalFormat("###,###,##0");

	// helpers
	protected ImageLoader imageLoader;

	// datas
	private LoginRedeemCouponResponse.LoginRedeemCouponResponseData.LoginRedeemCoupon coupon;
	/**
	 * Set to true just before each T&C load and cleared by onReceivedError; onPageFinished enables
	 * the agree button only while it is still true.
	 */
	private boolean webValid;

	// ui elements
	private View llExpiry;
	private TextView txtExpiry;
	private TextView txtDayLeft;
	private TextView txtName;
	private NetworkImageView imgThumbnail;
	private TextView txtDescription;
	/**
	 * Built once in initComponents and reused, so the picker inside keeps its position between
	 * openings.
	 */
	private AlertDialog npkDialog;
	private NumberPicker npkQty;
	private View llRedeem;
	private RelativeLayout rlQty;
	private TextView txtQty;
	private TextView txtCurrent;
	private TextView txtNeeded;
	private TextView txtNeededTotal;
	private TextView txtAfter;
	private TextView btnCancel;
	private LinearLayout btnRedeem;
	private View llSuccess;
	private TextView txtSuccess;
	private TextView txtPointSuccess;
	private TextView txtMyCoupon;
	private TextView txtRedeemList;
	private View rlTnc;
	private WebView webTnc;
	private ProgressBar pgbTnc;
	private Button btnTncAgree;
	private Button btnTncCancel;

	// redeem state
	private int selectedQty;
	/**
	 * Target number of units for the current run, read from txtQty when the T&C agree button is
	 * tapped.
	 */
	private int redeemQuantity;
	/**
	 * Count of successful redeem responses in the current run; any value above zero switches to
	 * the success panel and changes what back does.
	 */
	private int redeemedQuantity;
	/**
	 * Overwritten by each successful response, so it holds only the latest response's return
	 * point.
	 */
	private int redeemReturnPoint;
	/**
	 * Counts every redeem request sent in the run, including a resend after a re-login, and the
	 * run also stops once it reaches redeemQuantity.
	 */
	private int apiCount;

	// activity listeners
	public interface RedeemFragmentListener {
		/**
		 * Before each call the host activity is checked with instanceof, so an activity that does
		 * not implement this listener is never notified.
		 */
		void onRedeemCancelClick();

		void onRedeemConfirmClick(LoginRedeemCouponResponse.LoginRedeemCouponResponseData.LoginRedeemCoupon coupon, int qty);

		void onRedeemMyCouponClick();

		void onRedeemListClick();
	}

	/* -------------------
	* Android lifecycle
	* ------------------- */

	@Override
	protected int getGAScreenId() {
		return R.string.ga_screen_redeem;
	}

	@Override
	public void onCreate(Bundle bundle) {
		LogUtil.d(TAG, "onCreate");
		super.onCreate(bundle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		LogUtil.d(TAG, "onCreateView");
		// With a null parent, the root's XML layout params are not resolved against the container.
		View v = inflater.inflate(R.layout.activity_redeem, null);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/* ------------------------------------
	 * Implementation of abstract methods
	 * ------------------------------------ */

	@Override
	public void saveComponentValues(Bundle bundle) {
	}

	@Override
	public void restoreComponentValues(Bundle bundle) {
		UserUtil userUtil = UserUtil.getInstance(getActivity());

		// get extras from arguments
		coupon = getArguments().getParcelable("EXTRA_COUPON");

		// e-coupon header
		LocalDateTime expiryDate = coupon.getExpiryDate();
		// The expiry date is shown as yyyy-MM-dd inside the localized title string.
		txtExpiry.setText(String.format(getString(R.string.mycoupon_expiry_title), expiryDate.toString("yyyy-MM-dd")));
		// Today is truncated to midnight so the count is in whole calendar days; at mid-afternoon,
		// an expiry at midnight two days ahead gives 2 rather than 1.
		LocalDateTime today = LocalDateTime.now().withMillisOfDay(0);
		int dayLeft = Days.daysBetween(today, expiryDate).getDays();
		// The colour is chosen from the unclamped value, so an already expired coupon passes a
		// negative day count; the value is clamped to zero only for the text.
		llExpiry.setBackgroundColor(getResources().getColor(Constants.getCouponExpiryColor(dayLeft)));
		dayLeft = Math.max(dayLeft, 0);
		txtDayLeft.setText(String.format(getString(R.string.mycoupon_list_day_left), dayLeft));
		txtName.setText(coupon.getName());
		imgThumbnail.setImageUrl(coupon.getPicture(), ImageCacheManager.getInstance().getImageLoader());
		txtDescription.setText(coupon.getDescription());

		// initialize points related attributes
		int points = userUtil.getCardInfo().getPoints();
		int exchangePoint = coupon.getExchangePoint();
		int balance = coupon.getCountBalance();
		int maxQty = 1;
		// Quantity is the number of units the points can buy, capped by API_MAX_REDEEM; with 2500
		// points and an exchange of 1000 it is 2. When the exchange point is zero the quantity
		// stays 1.
		if (exchangePoint > 0) {
			maxQty = Math.min(Constants.API_MAX_REDEEM, points / Math.max(1, exchangePoint));  // Max = 9 pcs for UI controlling side
		}
		// Stock left also caps it, so a balance of 1 gives 1 even if points allow more.
		maxQty = Math.min(maxQty, balance);
		// In the blocked state the picker range is 0..0, the total is 0 and the points after
		// redeeming equal the current points.
		if (exchangePoint > points || balance == 0) {  // nothing can be redeemed
			selectedQty = 0;
			npkQty.setMinValue(selectedQty);
			npkQty.setMaxValue(selectedQty);
			txtQty.setText(String.valueOf(selectedQty));
			txtCurrent.setText(String.valueOf(points));
			txtNeeded.setText(POINT_FORMAT.format(exchangePoint));
			txtNeededTotal.setText(String.valueOf(0));
			txtAfter.setText(String.valueOf(points));
		} else {
			// Otherwise the panel starts at one unit; with 2500 points and an exchange of 1000,
			// the total is 1,000 and the balance after is 1,500.
			selectedQty = 1;
			npkQty.setMinValue(selectedQty);
			npkQty.setMaxValue(maxQty);
			txtQty.setText(String.valueOf(selectedQty));
			txtCurrent.setText(POINT_FORMAT.format(points));
			txtNeeded.setText(POINT_FORMAT.format(exchangePoint));
			txtNeededTotal.setText(POINT_FORMAT.format(exchangePoint));
			txtAfter.setText(POINT_FORMAT.format(points - exchangePoint));
		}

		// redeem button state
		boolean redeemable = (userUtil.isLogin() && points >= exchangePoint && balance > 0);
		// Clickable only when the user is logged in, has enough points for one unit and stock
		// remains.
		btnRedeem.setClickable(redeemable);
		btnRedeem.setBackgroundResource(redeemable ? R.drawable.bg_shadow_orange2 : R.drawable.bg_shadow_light_orange2);
	}

	@Override
	public void restoreApiData() {
	}

	@Override
	public void cancelApi() {
		// Both request tags share the app-wide queue, so this drops any pending login or redeem
		// request from this screen.
		RequestQueue queue = FansApplication.getInstance().getRequestQueue();
		queue.cancelAll(LoginRequest.TAG);
		queue.cancelAll(RedeemRequest.TAG);
	}

	@Override
	public void initComponents() {
		// new title
		setTitle(R.string.title_redeem);

		// e-coupon header
		llExpiry = findViewById(R.id.coupon_ll_expiry);
		txtExpiry = (TextView) findViewById(R.id.coupon_txt_expiry);
		txtDayLeft = (TextView) findViewById(R.id.coupon_txt_day_left);
		txtName = (TextView) findViewById(R.id.coupon_txt_name);
		imgThumbnail = (NetworkImageView) findViewById(R.id.coupon_img_thumbnail);
		txtDescription = (TextView) findViewById(R.id.coupon_txt_tnc);

		// qty dialog
		View dialogContent = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_coupon_redeem, null);
		npkQty = (NumberPicker) dialogContent.findViewById(R.id.coupon_npk_qty);
		// Without wrapping, scrolling stops at the min and max set in restoreComponentValues.
		npkQty.setWrapSelectorWheel(false);
		// Blocking focus on the picker's inner views keeps its text field from being edited by
		// keyboard, so values come only from the wheel.
		npkQty.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		npkQty.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
				// Labels update live while scrolling; selectedQty changes only when the dialog is
				// confirmed.
				calculatePoints(newVal);
			}

		});
		npkDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.coupon_redeem_qty).setView(dialogContent)
			.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Confirm copies the quantity that calculatePoints last wrote to txtQty.
					selectedQty = Integer.parseInt(txtQty.getText().toString());
				}

			})
			.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Cancel restores the labels for the last confirmed quantity; the picker's own
					// position is not reset.
					calculatePoints(selectedQty);
				}

			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Dismissing with back or an outside tap takes the same path as Cancel.
					calculatePoints(selectedQty);
				}

			})
			.create();

		// redeem panel
		llRedeem = findViewById(R.id.coupon_ll_redeem);
		rlQty = (RelativeLayout) findViewById(R.id.coupon_rl_qty);
		rlQty.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				npkDialog.show();
			}

		});
		txtQty = (TextView) findViewById(R.id.coupon_txt_qty);
		txtCurrent = (TextView) findViewById(R.id.coupon_txt_current);
		txtNeeded = (TextView) findViewById(R.id.coupon_txt_needed);
		txtNeededTotal = (TextView) findViewById(R.id.coupon_txt_needed_total);
		txtAfter = (TextView) findViewById(R.id.coupon_txt_after);
		btnCancel = (TextView) findViewById(R.id.coupon_btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	            Activity activity = getActivity();
	            if (activity != null && activity instanceof RedeemFragmentListener) {
	            	((RedeemFragmentListener) activity).onRedeemCancelClick();
	            }
			}

		});
		btnRedeem = (LinearLayout) findViewById(R.id.coupon_btn_redeem);
		btnRedeem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// check day left
	            LocalDateTime today = LocalDateTime.now().withMillisOfDay(0);
	            // Days left are computed again at tap time, since the screen may have been open
	            // across midnight.
	            int dayLeft = Days.daysBetween(today, coupon.getExpiryDate()).getDays();
	            // A coupon near expiry needs an extra confirmation first; choosing cancel there
	            // loads nothing.
	            if (Constants.isCouponNearlyExpire(dayLeft)) {
	            	String message = String.format(getString(R.string.err_coupon_expire_soon), 7);
		            AlertDialog dialog = new AlertDialog.Builder(getActivity())
			            .setTitle(null)
			            .setMessage(message)
			            .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
	
			            	@Override
			            	public void onClick(DialogInterface dialog, int which) {
	    		                // request T&C
	    		                Map<String, String> header = new HashMap<String, String>(2);
	    		                header.put("Pragma", "no-cache");
	    		                header.put("Cache-Control", "no-cache");
	    		                // Reset before loading so an error from an earlier load does not
	    		                // keep the agree button disabled.
	    		                webValid = true;
	    		                webTnc.loadUrl(RequestUtil.getUrlWithUnixTime(getString(Constants.API_TNC_COUPON)), header);
	    		                rlTnc.setVisibility(View.VISIBLE);
			            	}
			            
			            })
			            .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
	
			            	@Override
			            	public void onClick(DialogInterface dialog, int which) {
			            		dialog.dismiss();
			            	}
			            
			            })
			            .create();
		            dialog.show();	            	
	            } else {
	                // request T&C
	                Map<String, String> header = new HashMap<String, String>(2);
	                header.put("Pragma", "no-cache");
	                header.put("Cache-Control", "no-cache");
	                webValid = true;
	                // Sent headers plus the LOAD_NO_CACHE mode set in initTnc ask for a fresh copy
	                // of the T&C page on each load.
	                webTnc.loadUrl(RequestUtil.getUrlWithUnixTime(getString(Constants.API_TNC_COUPON)), header);
	                rlTnc.setVisibility(View.VISIBLE);
	                setTitle("");
	            }
	            
			}

		});
		llSuccess = findViewById(R.id.coupon_ll_redeem_success);
		txtSuccess = (TextView) findViewById(R.id.coupon_txt_success);
		txtPointSuccess = (TextView) findViewById(R.id.coupon_txt_point_success);
		txtMyCoupon = (TextView) findViewById(R.id.coupon_btn_mycoupon);
		txtMyCoupon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	            Activity activity = getActivity();
	            if (activity != null && activity instanceof RedeemFragmentListener) {
	            	((RedeemFragmentListener) activity).onRedeemMyCouponClick();
	            }
			}

		});
		txtRedeemList = (TextView) findViewById(R.id.coupon_btn_redeem_list);
		txtRedeemList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	            Activity activity = getActivity();
	            if (activity != null && activity instanceof RedeemFragmentListener) {
	            	((RedeemFragmentListener) activity).onRedeemListClick();
	            }
			}

		});

		// T&C
		initTnc();
	}

	private void initTnc() {
		rlTnc = findViewById(R.id.tnc_rl);
		pgbTnc = (ProgressBar) findViewById(R.id.tnc_pgb);
		webTnc = (WebView) findViewById(R.id.tnc_web);

		webTnc.getSettings().setJavaScriptEnabled(true);
		// The page can reach this object from JavaScript under the name FansApp.
		webTnc.addJavascriptInterface( new Object() {

		    public void showAgreeButton() {
		        // posted to the UI thread
		        btnTncAgree.post( new Runnable() {

		        	@Override
            		public void run () {
		        	}
		        
		        } );
		    
		    }
		
		}, "FansApp");
		// Cache mode applies to every load in this WebView, on top of the per-request no-cache
		// headers.
		webTnc.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// use WebViewClient to handle web error
		webTnc.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String scheme = "pageloaded://";
                // Matching is case-insensitive; returning true stops the WebView from navigating
                // to the marker URL.
                if ( url.toLowerCase().startsWith(scheme) ) {
                    // page-loaded callbacks are consumed here, other URLs load in the WebView
                	return true;
                }
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				pgbTnc.setVisibility(View.VISIBLE);
				// Each new load disables agree, so the user cannot agree to a page that is still
				// loading or has failed.
				btnTncAgree.setEnabled(false);
				btnTncAgree.setBackgroundResource(R.drawable.bg_dropdown_disable);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				pgbTnc.setVisibility(View.GONE);
				// onPageFinished still fires for a failed load, so this flag is what keeps agree
				// disabled after an error.
				if (webValid) {   	
    	           	btnTncAgree.setVisibility(View.INVISIBLE);
    	           	btnTncAgree.setEnabled(true);
    	           	btnTncAgree.setBackgroundResource(R.drawable.bg_shadow_orange);
    	           	btnTncAgree.setVisibility(View.VISIBLE);
	            }
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// This runs before onPageFinished for the same load, so clearing the flag here
				// takes effect in time.
				webValid = false;
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

		});
		btnTncAgree = (Button) findViewById(R.id.tnc_btn_agree);
		btnTncAgree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (btnTncAgree.isEnabled()) {
					// send to API call
					rlTnc.setVisibility(View.GONE);
	
					// api response handling uses redeemed quantity and return point
				    redeemQuantity = Integer.parseInt(txtQty.getText().toString());
					// Counters are reset for each run; with txtQty showing 3, up to three
					// sequential requests follow.
					redeemedQuantity = 0;
					redeemReturnPoint = 0;
					apiCount = 0;
					LogUtil.d(TAG, "b4 redeem: " + redeemQuantity + "-" + redeemedQuantity + "-" + redeemReturnPoint);
					sendRedeemRequest();
					
					setTitle(R.string.title_redeem);
				}
			}

		});
		btnTncCancel = (Button) findViewById(R.id.tnc_btn_cancel);
		btnTncCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hiding the overlay sends no request; the chosen quantity stays as it was.
				rlTnc.setVisibility(View.GONE);
				setTitle(R.string.title_redeem);
			}

		});
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onBackPressed() {
		// After any success, back opens the redeem list instead of the previous screen. If the
		// activity is not a listener it returns false, because the T&C branch below is an else.
		if (redeemedQuantity > 0) {
	        Activity activity = getActivity();
	        if (activity != null && activity instanceof RedeemFragmentListener) {
	        	((RedeemFragmentListener) activity).onRedeemListClick();
	        	return true;
	        }
		} else if (rlTnc.getVisibility() == View.VISIBLE) {
    		// Back first closes an open T&C overlay and consumes the event.
    		rlTnc.setVisibility(View.GONE);
    		setTitle(R.string.title_redeem);
			return true;
		}

		return false;
	}

	/* ----------------
	* Business logic
	* ---------------- */

	private void calculatePoints(int quantity) {
		// Points are read fresh from the stored card info on each call; with 2500 points, an
		// exchange of 1000 and a quantity of 2, the total is 2,000 and the balance after is 500.
		int points = UserUtil.getInstance(getActivity()).getCardInfo().getPoints();
		int needed = coupon.getExchangePoint() * quantity;
		int after = points - needed;
		txtNeeded.setText(POINT_FORMAT.format(coupon.getExchangePoint()));
		txtNeededTotal.setText(POINT_FORMAT.format(needed));
		txtAfter.setText(POINT_FORMAT.format(after));
		txtQty.setText(String.valueOf(quantity));
	}

	private void initRedeemPanel(ErrorUtil.ApiError error) {
    	// A null error gives an empty message; otherwise the error's string resource is formatted
    	// with its code.
    	initRedeemPanel(error == null ? "" : String.format(getString(error.getStringId()), error.getErrorCode()));
	}

	private void initRedeemPanel(String errStr) {
		// Success depends only on at least one redeemed unit. If 3 are requested and the third
		// fails after 2 succeed, the success panel shows 2 and no error dialog appears.
		boolean success= (redeemedQuantity > 0);
		llRedeem.setVisibility(success ? View.GONE : View.VISIBLE);
		llSuccess.setVisibility(success ? View.VISIBLE : View.GONE);
		txtSuccess.setText(String.format(getString(R.string.coupon_redeem_success), redeemedQuantity));
	    txtPointSuccess.setText(new DecimalFormat("###,###,##0").format(redeemReturnPoint));
		if (!success) {
			FormUtil.errorDialog(getActivity(), errStr, false);
		}
	}

	/* ----------------------------------------------------
	 * Volley request and response manipulation (callback)
	 * ---------------------------------------------------- */

	// Re-login automatically when the session has expired and the user chose to keep the session
	public void sendReloginRequest() {
		// Logs in again with the stored credentials; on success the new login info is saved and
		// sendRedeemRequest continues the current run.
		UserUtil userUtil = UserUtil.getInstance(getActivity());
		final UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
		final String email = loginInfo.getEmail();
		String password = loginInfo.getPassword();
		String accessToken = loginInfo.getAccessToken();

		// prepare success & error listener
		Response.Listener<LoginResponse> success = new Response.Listener<LoginResponse>() {

			@Override
			public void onResponse(LoginResponse response) {
				Activity activity = getActivity();
				if (activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}

				UserUtil userUtil = UserUtil.getInstance(activity);
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				ErrorUtil.ApiError error = null;
				// A null response becomes ERROR_DEFAULT, so the && below short-circuits before
				// response.getData() is read.
				if (response == null) {
					error = ErrorUtil.ERROR_DEFAULT;
				} else {
					error = errorUtil.getApiError("MemberLogin2", response.getResult());
				}
				// An error stays null only when both the top-level result and the data's response
				// code map to no error; missing data counts as ERROR_DEFAULT.
				if (error == null && response.getData() != null) {
					error = errorUtil.getApiError("MemberLogin2", response.getData().getResponseCode());
				} else if (error == null) {
					error = ErrorUtil.ERROR_DEFAULT;
				}

				if (error == null) {
					// set login flag
	                userUtil.updateLoginInfo(email,
	                                         FormUtil.parseCountryCode(response.getData().getCountryCode()),
	                                         response.getData().getPhone(),
	                                         response.getAccessToken(),
	                                         response.getData().getMemberToken(),
	                                         response.getData().getMemberId(),
	                                         response.getData().getCardNumber(),
	                                         response.getData().isEmailVerified(),
	                                         response.getData().isSmsVerified());

					// retry redeem request
					sendRedeemRequest();
				} else {
					// session expired
					userUtil.clear();
					startActivityForResult(new Intent(getActivity(), LoginActivity.class).
						putExtra("SESSION_EXPIRED", true), Constants.ACT_REQ_RELOGIN);
				}
			}

		};
		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Activity activity = getActivity();
				if (activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}

				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				// The HTTP status is used as a lookup key, or an empty key when there was no
				// network response, such as a timeout.
				String key = (error.networkResponse == null ? "" : String.valueOf(error.networkResponse.statusCode));
				initRedeemPanel(errorUtil.getNetworkError(key));
			}

		};

		// call API
		ApiHelper apiHelper = new ApiHelper(getActivity());
		apiHelper.login(email, password, true, true, accessToken, success, error);

		// notify start request to activity and show progress UI
		Activity activity = getActivity();
		// The activity is told a request is in progress only after the call is queued; each
		// callback reports false when it ends.
		if (activity != null && activity instanceof RequestStateListener) {
			((RequestStateListener) activity).onRequestStateChanged(true);
		}
	}

	/**
	 * Each call sends exactly one request, and the next one is sent only from a success callback,
	 * so units are redeemed one at a time and never in parallel.
	 */
	private synchronized void sendRedeemRequest() {
		apiCount++;
		LogUtil.d(TAG, "sendRedeemRequest: " + apiCount);

		// prepare success & error listener
		Response.Listener<RedeemResponse> success = new Response.Listener<RedeemResponse>() {

			@Override
			public void onResponse(RedeemResponse response) {
				Activity activity = getActivity();
				if (activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}

				UserUtil userUtil = UserUtil.getInstance(activity);
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				ErrorUtil.ApiError error = null;
				if (response == null) {
					error = ErrorUtil.ERROR_DEFAULT;
				} else {
					// Errors are resolved the same way as in sendReloginRequest, using this API's
					// name as the lookup key.
					error = errorUtil.getApiError("MemberCardEarnCoupon", response.getResult());
				}
				if (error == null && response.getData() != null) {
					error = errorUtil.getApiError("MemberCardEarnCoupon", response.getData().getResponseCode());
				} else if (error == null) {
					error = ErrorUtil.ERROR_DEFAULT;
				}

				if (error == null) {
					// success
					// invalidate redeem & coupon cache
					new ApiHelper(activity).invalidateRedeemCache();
					new ApiHelper(activity).invalidateCouponCache();

					// update redeem status
					redeemedQuantity++;
					redeemReturnPoint = response.getData().getReturnPoint();
					
					// With redeemQuantity 3, the first two successes each send another request and
					// the third shows the panel. The apiCount check also ends a run whose count
					// includes a resend after re-login.
					if (redeemedQuantity >= redeemQuantity || apiCount >= redeemQuantity) {
						initRedeemPanel(error);
					} else {
						sendRedeemRequest();
					}
				} else if ("2088".equals(error.getErrorCode())) {
					// auto re-login if user has decided to keep login
					if (userUtil.getLoginInfo().isKeepSession()) {
						// The re-login success path calls sendRedeemRequest again, which
						// increments apiCount again.
						sendReloginRequest();
					} else {
						// session expired
						userUtil.clear();
						startActivityForResult(new Intent(getActivity(), LoginActivity.class).
							putExtra("SESSION_EXPIRED", true), Constants.ACT_REQ_RELOGIN);
					}
				} else if ("90244".equals(error.getErrorCode())) {
					// frozen account
					userUtil.clear();
					startActivityForResult(new Intent(getActivity(), LoginActivity.class).
						putExtra("ACCOUNT_FROZEN", true), Constants.ACT_REQ_RELOGIN);
				} else {
					// any other errors
					initRedeemPanel(error);
				}
			}

		};
		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Activity activity = getActivity();
				if (activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}

				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				String key = (error.networkResponse == null ? "" : String.valueOf(error.networkResponse.statusCode));
				// A network failure shows the panel at once. Units already redeemed still count,
				// so a partial run shows success.
				initRedeemPanel(errorUtil.getNetworkError(key));
			}

		};

		// call API
		Activity activity = getActivity();
		// Login info is read at send time, so a resend after re-login uses the refreshed token.
		UserUtil.LoginInfo loginInfo = UserUtil.getInstance(activity).getLoginInfo();
		int memberId = loginInfo.getMemberId();
		String cardId = loginInfo.getCardId();
		String accessToken = loginInfo.getAccessToken();
		ApiHelper apiHelper = new ApiHelper(activity);
		apiHelper.redeemCoupon(memberId, cardId, accessToken, coupon.getCouponId(), coupon.getExchangeType(), success, error);

		// notify start request to activity and show progress UI
		if (activity != null && activity instanceof RequestStateListener) {
			((RequestStateListener) activity).onRequestStateChanged(true);
		}
	}

}
