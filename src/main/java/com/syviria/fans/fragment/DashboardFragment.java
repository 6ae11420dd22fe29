/*
 * Runs the dashboard screen for a member card. Depending on UserUtil login state it shows either a
 * logged-in card with name, points, wallet and QR code, or a guest panel with register and login
 * entries. The ReloadableFragment hooks bind the views, fill them from cached card info, then
 * refresh card and inbox data through ApiHelper. Each response passes a two-stage error check
 * before UserUtil and the views are updated. A card tap or coupon response flips the ViewFlipper
 * and slides the buttons down, then after a delay passes card data to the host activity and flips
 * back.
 */
package com.syviria.fans.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.fans.Constants;
import com.syviria.fans.FansApplication;
import com.syviria.fans.R;
import com.syviria.fans.activity.LoginActivity;
import com.syviria.fans.activity.RegistrationActivity;
import com.syviria.fans.animation.Rotate3dAnimation;
import com.syviria.fans.api.ApiHelper;
import com.syviria.fans.api.MemberCardRequest;
import com.syviria.fans.api.MemberCardResponse;
import com.syviria.fans.api.MemberCouponResponse;
import com.syviria.fans.api.MemberCouponResponse.MemberCouponResponseData.MemberCoupon;
import com.syviria.fans.api.MemberMessageResponse;
import com.syviria.fans.api.MemberMessageResponse.MemberMessageResponseData.MemberMessage;
import com.syviria.fans.api.membership.LoginRequest;
import com.syviria.fans.api.membership.LoginResponse;
import com.syviria.fans.interfacz.InboxListener;
import com.syviria.fans.interfacz.RequestStateListener;
import com.syviria.fans.util.ByteShiftUtil;
import com.syviria.fans.util.ErrorUtil;
import com.syviria.fans.util.FormUtil;
import com.syviria.fans.util.LogUtil;
import com.syviria.fans.util.QrCodeUtil;
import com.syviria.fans.util.UserUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;

/**
 * This fragment represent the dashboard page
 */
public class DashboardFragment extends ReloadableFragment {

	/** used as identifier in log **/
	private String TAG = DashboardFragment.class.getSimpleName();

	private TextView mName;
	private TextView mWallet;
	private TextView mPoints;
	private TextView mLastUpdate;

	/**
	 * rlLogin is the logged-in card panel and rlLogout the guest panel; showMemberCard and
	 * hideMemberCard always set one of them VISIBLE and the other GONE.
	 */
	private RelativeLayout rlLogin;
	private RelativeLayout rlLogout;

	/**
	 * llPoint and llWallet start disabled in initComponents; only showMemberCard enables them and
	 * hideMemberCard disables them again.
	 */
	private LinearLayout llPoint;
	private LinearLayout llWallet;
	private LinearLayout llRegister;
	private LinearLayout llLogin;
	private LinearLayout llCard;

	/**
	 * Holds the card front and back faces; flipMemberCard moves forward with showNext and returns
	 * 500 ms later with showPrevious.
	 */
	private ViewFlipper viewFlipper;

	/**
	 * Besides displaying them, txtCardNumber and imgCode keep the card number and QR text as view
	 * tags, which flipMemberCard reads back to hand to the listener.
	 */
	private TextView txtCardNumber;
	private ImageView imgCode;

	private View btnCoupon;
	private View btnNews;
	private View btnPunchard;
	private View btnMap;
	/**
	 * Rebuilt on each flip with four slide animations, in the order map, coupon, punchard and news
	 * buttons.
	 */
	private Animation[] anima;

    //couponList for card back
	private ArrayList<MemberCoupon> coupons = null;

	/** true if flipped to card back **/
	private boolean flipped = false;

    /** record time of dashboard request **/
    private long dashboardRequestMs = 0L;

    /** record time of back request **/
    private long backRequestMs = 0L;

	/**
	 * Navigation callbacks the host activity may implement; every click handler checks instanceof
	 * first and does nothing when the activity does not implement it.
	 */
	public interface DashboardFragmentListener {

		void onDashboardCouponClick();

		/**
		 * Receives the tag values of the card number and QR views (null if never set) and the
		 * fragment's own coupons list, which later coupon responses clear and refill in place.
		 */
		void onDashboardCardClick(String cardNumber, String qrCode, ArrayList<MemberCoupon> coupons);

		void onDashboardNewsClick();

		void onDashboardPunchardClick();

		void onDashboardMapClick();
	}

	/**
	 * The screen id is chosen at call time, so events fired right after login or logout report the
	 * new state.
	 */
	@Override
	protected int getGAScreenId() {
		// get login status
		UserUtil userUtil = UserUtil.getInstance(getActivity());

		if(userUtil.isLogin()) {
			return R.string.ga_screen_dashboard_login;
		} else {
			return R.string.ga_screen_dashboard_anon;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtil.d(TAG, "onCreate");
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);

		// Created once per fragment instance; sendValidCouponRequest clears and refills this same
		// list rather than replacing it.
		coupons = new ArrayList<MemberCoupon>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtil.d(TAG, "onCreateView");
		// Inflated without a parent, so the root's layout attributes are not resolved against the
		// container.
		View view = inflater.inflate(R.layout.activity_dashboard, null);
		return view;
	}

	@Override
	public void onStart() {
		LogUtil.d(TAG, "onStart");
		super.onStart();
	}

	@Override
	public void onResume() {
		LogUtil.d(TAG, "onResume");
		// Hides the action bar title in favour of its custom view while the dashboard is shown;
		// onStop switches back.
		setTitleVisible(false);
		super.onResume();
	}

	@Override
	public void onStop() {
		LogUtil.d(TAG, "onStop");
        hideQrCode();
		super.onStop();
		setTitleVisible(true);
		// flipMemberCard runs only while flipped is false and nothing else in this class clears
		// it, so another flip is possible only after the fragment has been stopped.
		flipped = false;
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
	public void onPrepareOptionsMenu(Menu menu) {
		LogUtil.d(TAG, "onPrepareOptionsMenu");
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
     * Sets the visibility of title
     *
     * @param visible true is visible
     */
	private void setTitleVisible(boolean visible) {
        // Requires an attached activity with an action bar; the two flags are always opposite, so
        // exactly one of title or custom view is displayed.
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayShowTitleEnabled(visible);
        actionBar.setDisplayShowCustomEnabled(!visible);
	}

	@Override
	public void initComponents() {
		LogUtil.d(TAG, "initComponents");
		rlLogin = (RelativeLayout) findViewById(R.id.member_rl_login);
		rlLogout = (RelativeLayout) findViewById(R.id.member_rl_logout);

		mName = (TextView) findViewById(R.id.member_txt_name);
		mWallet = (TextView) findViewById(R.id.member_txt_wallet);
		mPoints = (TextView) findViewById(R.id.member_txt_point);
		mLastUpdate = (TextView) findViewById(R.id.dashboard_txt_update);

        llPoint = (LinearLayout) findViewById(R.id.member_ll_point);
        llPoint.setEnabled(false);

        llWallet = (LinearLayout) findViewById(R.id.member_ll_wallet);
        llWallet.setEnabled(false);

		viewFlipper = (ViewFlipper) findViewById(R.id.dashboard_flipper);

       llRegister= (LinearLayout) findViewById(R.id.member_ll_register);
        // Opens registration directly without going through the listener interface.
        llRegister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// notify ga
				gaEvent(getGAScreenId(),
						R.string.ga_ecat_main,
						R.string.ga_eaction_goto_register, null, null);
				Intent intent = new Intent(getActivity(), RegistrationActivity.class);
				startActivity(intent);
			}
		});

        llLogin = (LinearLayout) findViewById(R.id.member_ll_login);
        llLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// notify ga
				gaEvent(getGAScreenId(),
						R.string.ga_ecat_main,
						R.string.ga_eaction_goto_login, null, null);
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
			}
		});

        llCard = (LinearLayout) findViewById(R.id.member_ll_card);
        // Acts only when the logged-in panel is visible and the user is still logged in. The QR
        // image is replaced by an offline code derived from the member token before flipping, so
        // the back face and the listener get that code rather than the server one.
        rlLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (rlLogin.getVisibility() == View.VISIBLE) {
					// notify ga
					gaEvent(getGAScreenId(),
							R.string.ga_ecat_main,
							R.string.ga_eaction_goto_card, null, null);

					UserUtil userUtil = UserUtil.getInstance(getActivity());
					if(userUtil.isLogin()) {
						// get offline qr code
						String memberToken = userUtil.getLoginInfo().getMemberToken();
						setQrCode(ByteShiftUtil.getOfflineQrCode(memberToken));

						// flip card
						flipMemberCard();
					}
				 }
			}
		});

		//member card front
		txtCardNumber = (TextView) findViewById(R.id.flip_member_card_number);
		imgCode = (ImageView) findViewById(R.id.flip_member_card_code);

		btnCoupon = findViewById(R.id.dashboard_btn_coupon);
        btnCoupon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// notify ga
				gaEvent(getGAScreenId(),
						R.string.ga_ecat_main,
						R.string.ga_eaction_goto_coupon_list, null, null);
				Activity activity = getActivity();
				if(activity != null) {
					// The host may not implement the listener; in that case the click only logs
					// the gaEvent.
					if(activity instanceof DashboardFragmentListener) {
						((DashboardFragmentListener) activity).onDashboardCouponClick();
					}
				}
			}
		});

		btnNews = findViewById(R.id.dashboard_btn_news);
        btnNews.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// notify ga
				gaEvent(getGAScreenId(),
						R.string.ga_ecat_main,
						R.string.ga_eaction_goto_news, null, null);
				Activity activity = getActivity();
				if(activity != null) {
					if(activity instanceof DashboardFragmentListener) {
						((DashboardFragmentListener) activity).onDashboardNewsClick();
					}
				}
			}
		});

		btnPunchard = findViewById(R.id.dashboard_btn_prize);
        btnPunchard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// notify ga
				gaEvent(getGAScreenId(),
						R.string.ga_ecat_main,
						R.string.ga_eaction_goto_punchard, null, null);
				Activity activity = getActivity();
				if(activity != null) {
					if(activity instanceof DashboardFragmentListener) {
						((DashboardFragmentListener) activity).onDashboardPunchardClick();
					}
				}
			}
		});

		btnMap = findViewById(R.id.dashboard_btn_map);
        btnMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// notify ga
				gaEvent(getGAScreenId(),
						R.string.ga_ecat_main,
						R.string.ga_eaction_goto_map, null, null);
				Activity activity = getActivity();
				if(activity != null) {
					if(activity instanceof DashboardFragmentListener) {
						((DashboardFragmentListener) activity).onDashboardMapClick();
					}
				}
			}
		});
	}

	@Override
	public void saveComponentValues(Bundle outState) {}

	/**
	 * Fills views from cached CardInfo without any network call; saveComponentValues stores
	 * nothing, so the state is rebuilt from UserUtil each time.
	 */
	@Override
	public void restoreComponentValues(Bundle savedInstanceState) {
		// get login status
		UserUtil userUtil = UserUtil.getInstance(getActivity());

        if(userUtil.isLogin()) {
			// member information
			UserUtil.CardInfo info = userUtil.getCardInfo();
			showMemberCard(info.getMemberName(), info.getCardNumber(), info.getQrCode(),
					info.getPoints(), info.getAmount(), info.getUpdateDate());
		} else {
        	hideMemberCard();
		}
	}

	@Override
	public void restoreApiData() {
		// get login status
		UserUtil userUtil = UserUtil.getInstance(getActivity());

		if(userUtil.isLogin()) {
			UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
			String token = loginInfo.getAccessToken();
			int memberId = loginInfo.getMemberId();
			String cardNumber = loginInfo.getCardId();
			// The card and inbox requests run concurrently. Only the card request shows the
			// waiting dialog, but both responses hide it, so it can close before the card data
			// arrives.
			sendMemberCardRequest(memberId, cardNumber, token);

			sendInboxRequest();
		}
	}

	@Override
	public void cancelApi() {
		// Cancels only requests tagged with the login and member card tags; coupon and inbox
		// requests are not cancelled here.
		RequestQueue requestQueue = FansApplication.getInstance().getRequestQueue();
        requestQueue.cancelAll(LoginRequest.TAG);
        requestQueue.cancelAll(MemberCardRequest.TAG);
	}

	/**
	 * Flip between card back/front with animation.
	 */
	private void flipMemberCard() {
		// A second call while the card is already flipped does nothing.
		if(!flipped) {
			flipped = true;

			LogUtil.d(TAG, "flipMemberCard");
			// Pivot is the flipper's centre; if the view has not been laid out yet, both values
			// are 0.
			float centerX = viewFlipper.getWidth() / 2.0f;
			float centerY = viewFlipper.getHeight() / 2.0f;

			int animationDuration = 200;
			int depthZ = 0;

			// front in
			Rotate3dAnimation rotateFrontIn = new Rotate3dAnimation(-90, 0, centerX, centerY, depthZ, true);
			rotateFrontIn.setDuration(animationDuration);
			// The incoming face waits 200 ms, exactly as long as the outgoing animation lasts, so
			// the two halves play one after the other for 400 ms in total.
			rotateFrontIn.setStartOffset(animationDuration);
            viewFlipper.setInAnimation(rotateFrontIn);

			// front out
			Rotate3dAnimation rotateBackOut = new Rotate3dAnimation(0, 90, centerX, centerY, depthZ, true);
			rotateBackOut.setDuration(animationDuration);
			viewFlipper.setOutAnimation(rotateBackOut);
			viewFlipper.setAutoStart(false);

			rotateFrontIn.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					LogUtil.d(TAG, "onAnimationStart");
					llCard.setClickable(false);
                    mLastUpdate.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					LogUtil.d(TAG, "onAnimationRepeat");
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					LogUtil.d(TAG, "onAnimationEnd");
					// Clears the listener and both flipper animations so that the later
					// showPrevious at 500 ms swaps faces with no animation.
					animation.setAnimationListener(null);
					viewFlipper.setInAnimation(null);
					viewFlipper.setOutAnimation(null);
				}
			});
			viewFlipper.showNext();
			// animate the buttons
			LinearLayout llMain = (LinearLayout) btnMap.getParent();
			// Half of the button row's measured height, computed with integer division before
			// widening: a height of 301 px gives a slide of 150.
			float toYDelta = llMain.getMeasuredHeight()/2;
			int slideDuration = 300;
			anima = new Animation[4];
			anima[0] = new TranslateAnimation(0, 0, 0, toYDelta);
			anima[0].setDuration(slideDuration);
			anima[0].setRepeatCount(0);
			anima[0].setFillAfter(true);
			anima[1] = new TranslateAnimation(0, 0, 0, toYDelta);
			anima[1].setDuration(slideDuration);
			anima[1].setRepeatCount(0);
			anima[1].setFillAfter(true);
			anima[2] = new TranslateAnimation(0, 0, 0, toYDelta);
			anima[2].setDuration(slideDuration);
			anima[2].setRepeatCount(0);
			anima[2].setFillAfter(true);
			anima[3] = new TranslateAnimation(0, 0, 0, toYDelta);
			anima[3].setDuration(slideDuration);
			anima[3].setRepeatCount(0);
			anima[3].setFillAfter(true);

			// Starts are staggered: map and coupon at 0 ms, punchard at 100 ms, news at 200 ms.
			// Each slide lasts 300 ms, so the last one ends at 500 ms, and fillAfter keeps the
			// buttons at their moved position.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					btnMap.startAnimation(anima[0]);
				}
			}, 0);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					btnCoupon.startAnimation(anima[1]);
				}
			}, 0);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					btnPunchard.startAnimation(anima[2]);
				}
			}, 100);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					btnNews.startAnimation(anima[3]);
				}
			}, 200);

			// Attaching the listener after posting is still in time, because the posted runnables
			// run only after this method returns to the main looper.
			anima[3].setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					LogUtil.d(TAG, "onAnimationStart");
					llCard.setClickable(false);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					LogUtil.d(TAG, "onAnimationEnd");
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					LogUtil.d(TAG, "onAnimationRepeat");
				}
			});

			// card flips back to front after set time
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// notify ga
					gaEvent(getGAScreenId(),
							R.string.ga_ecat_main,
							R.string.ga_eaction_goto_pager, null, null);
					Activity activity = getActivity();
					if(activity != null) {
						if(activity instanceof DashboardFragmentListener) {
							String cardNumber = (String) txtCardNumber.getTag();
							String qrCode = (String) imgCode.getTag();
							((DashboardFragmentListener) activity).onDashboardCardClick(cardNumber, qrCode, coupons);
							llCard.setClickable(true);
							viewFlipper.showPrevious();
                            mLastUpdate.setVisibility(View.VISIBLE);
						}
					}
				}
			}, 500);
		}
	}

	/**
     * Called when the fragment stops; currently does nothing
     */
    private void hideQrCode() {
    }

	/**
     * Sets member name
     *
     * @param name text
     */
	public void setName(String name) {
		mName.setText(name);
	}

	/**
     * Sets member wallet
     *
     * @param wallet amount
     */
	public void setWallet(Float wallet) {
		// Formats with a dollar sign, grouping and two decimals; for example 1234.5 becomes
		// "$1,234.50" and 0 becomes "$0.00".
		DecimalFormat df = new DecimalFormat("$###,###,##0.00");
		String walletStr = df.format(wallet);
		mWallet.setText(walletStr);
	}

	/**
     * Sets member point
     *
     * @param point text
     */
	public void setPoint(Integer point) {
		// Groups thousands with no decimals; for example 1234567 becomes "1,234,567".
		DecimalFormat df = new DecimalFormat("###,###,##0");
		String pointStr = df.format(point);
		mPoints.setText(pointStr);
	}

	/**
     * Sets member LastUpdate to the current time
     *
     * @param update not used
     */
	public void setLastUpdate(LocalDateTime update) {
        // Inserts the device's current time as yyyy-MM-dd HH:mm:ss into the dashboard_last_update
        // format string, so the text shows when the view was filled.
        mLastUpdate.setText(String.format(getString(R.string.dashboard_last_update), org.joda.time.LocalDateTime.now().toString("yyyy-MM-dd HH:mm:ss")));

	}

    /**
     * Sets card number
     *
     * @param cardNumber card number
     */
	public void setCardNumber(String cardNumber) {
		txtCardNumber.setText(cardNumber);
		// The tag copy is what flipMemberCard forwards to onDashboardCardClick.
		txtCardNumber.setTag(cardNumber);
	}

    /**
     * Sets QR code
     *
     * @param qrCode qr code text
     */
	public void setQrCode(String qrCode) {
		// When validateRequired rejects the text, both the previous bitmap and the previous tag
		// are kept.
		if(FormUtil.validateRequired(qrCode)) {
			imgCode.setImageBitmap(QrCodeUtil.createQRCode(qrCode));
			imgCode.setTag(qrCode);
		}
	}

	/**
     * Shows member card information
     *
     * @param name member name
     * @param cardNumber text
     * @param qrCode text
     * @param point points
     * @param wallet amount
     * @param updateDate update date
     */
	public void showMemberCard(String name, String cardNumber, String qrCode,
			Integer point, Float wallet, LocalDateTime updateDate) {
		LogUtil.d(TAG, "showMemberCard");
		// Fills every field, including the QR image, before revealing the logged-in panel.
		setName(name);
        setPoint(point);
        setWallet(wallet);
        setLastUpdate(updateDate);

		setCardNumber(cardNumber);
		setQrCode(qrCode);

		rlLogin.setVisibility(View.VISIBLE);

		rlLogout.setVisibility(View.GONE);
        llPoint.setEnabled(true);
        llWallet.setEnabled(true);
	}

	/**
     * Shows guest member card
     */
	public void hideMemberCard() {
		LogUtil.d(TAG, "hideMemberCard");

		// Only the update text is cleared; name, card number and QR remain in the hidden panel.
		mLastUpdate.setText("");
		rlLogin.setVisibility(View.GONE);
		rlLogout.setVisibility(View.VISIBLE);

		llPoint.setEnabled(false);
		llWallet.setEnabled(false);
	}

	/**
     * Sends request relogin to server and start LoginActivity if error occurred
     */
	public void sendReloginRequest() {
		Activity activity = getActivity();
		UserUtil userUtil = UserUtil.getInstance(activity);
    	UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();

		// The stored email and password are replayed for a silent login, together with the old
		// access token. The email is final because the response callback reuses it.
		final String email = loginInfo.getEmail();
		String password = loginInfo.getPassword();
        String oldToken = loginInfo.getAccessToken();
		ApiHelper api = new ApiHelper(activity);
		// The waiting dialog is shown after the request is queued. Volley delivers callbacks later
		// on the main thread, so the show always comes before the hide.
		api.login(email, password, true, true, oldToken, new Response.Listener<LoginResponse>() {
			@Override
			public void onResponse(LoginResponse response) {
				Activity activity = getActivity();
				UserUtil userUtil = UserUtil.getInstance(activity);
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				ErrorUtil.ApiError error = null;

				// check the error(request)
				if(response == null) {
					error = ErrorUtil.ERROR_DEFAULT;
				} else {
					error = errorUtil.getApiError("MemberLogin2", response.getResult());
				}

				// check if error(response)
				if(error == null && response.getData() != null) {
					// The data code is checked only when the result passed. A null data block with
					// a passing result becomes ERROR_DEFAULT.
					error = errorUtil.getApiError("MemberLogin2", response.getData().getResponseCode());
				} else if(error == null) {
					error = ErrorUtil.ERROR_DEFAULT;
				}

				// show error if exist
				if(error == null) {
					// update access token and member token
					userUtil.updateLoginInfo(email, FormUtil.parseCountryCode(response.getData().getCountryCode()),
							response.getData().getPhone(),response.getAccessToken(),response.getData().getMemberToken(),
							response.getData().getMemberId(), response.getData().getCardNumber(), response.getData().isEmailVerified(), response.getData().isSmsVerified());

					// After the new tokens are stored, the card is reloaded with the fresh access
					// token. If that card call returns the token-expired code again, this method
					// runs again.
					sendMemberCardRequest(response.getData().getMemberId(), response.getData().getCardNumber(), response.getAccessToken());
				} else {
					// show login screen
					userUtil.clear();
					// Stored login data is cleared before LoginActivity is opened with the
					// SESSION_EXPIRED flag.
					startActivityForResult(new Intent(getActivity(), LoginActivity.class)
                            .putExtra("SESSION_EXPIRED", true), Constants.ACT_REQ_RELOGIN);
				}

				// hide dialog
				if(activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError vex) {

				// hide dialog
				Activity activity = getActivity();
				if(activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				// The network error lookup key is the HTTP status code as a string, or an empty
				// string when the error carries no network response.
				FormUtil.networkDialog(activity, errorUtil.getNetworkError(vex.networkResponse == null? "" : String.valueOf(vex.networkResponse.statusCode)),
                        true);
			}
		});

		// show waiting dialog
		if(activity != null && activity instanceof RequestStateListener) {
			((RequestStateListener) activity).onRequestStateChanged(true);
		}
	}

    /**
     * Sends memberCard request to server and shows the member card.
     * @param memberId member id
     * @param cardID card id
     * @param token access token
     */
	public void sendMemberCardRequest(int memberId, String cardID, String token) {
		Activity activity = getActivity();
        // Start time for the gaTiming sent when the card response succeeds.
        dashboardRequestMs = System.currentTimeMillis();
        // notify ga
        gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_load_card, null, null);
		ApiHelper api = new ApiHelper(activity);
		api.getMemberCard(memberId, cardID, token, new Response.Listener<MemberCardResponse>() {
			@Override
			public void onResponse(MemberCardResponse response) {
				Activity activity = getActivity();
				UserUtil userUtil = UserUtil.getInstance(activity);
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				ErrorUtil.ApiError error = null;

				// check the error(request)
				if(response == null) {
					error = ErrorUtil.ERROR_DEFAULT;
				} else {
					error = errorUtil.getApiError("GetMemberCard", response.getResult());
				}

				// check if error(response)
				if(error == null && response.getData() != null) {
					error = errorUtil.getApiError("GetMemberCard", response.getData().getResponseCode());
				} else if(error == null) {
					error = ErrorUtil.ERROR_DEFAULT;
				}

				// show card information
				if(error == null) {
					// On success the data block's member card is used without a null check.
					MemberCardResponse.MemberCardResponseData.MemberCard responseData = response.getData().getMemberCard();
					// Caches the card so restoreComponentValues can show it on the next view
					// creation before the network answers.
					userUtil.updateCardInfo(response.getData().getCardNumber(), responseData.getMemberName(),responseData.getQrCode(),
							responseData.getPoints(),responseData.getAmount(),responseData.getPointExpiryDate(),
							responseData.getAmountExpiryDate(),responseData.getUpdateDate(),responseData.isAllowOfflineQrCode());
					showMemberCard(responseData.getMemberName(), response.getData().getCardNumber(),
                            responseData.getQrCode(), responseData.getPoints(), responseData.getAmount(),
                            responseData.getUpdateDate());
                    //gaTiming
                    gaTiming(R.string.ga_tname_dashboard, System.currentTimeMillis() - dashboardRequestMs);
				} else if("2088".equals(error.getErrorCode())) {
                    // token expired: relogin
                    if (userUtil.getLoginInfo().isKeepSession()) {
                        // The token-expired code triggers a silent relogin only when keepSession
                        // is set; otherwise the stored login is cleared and the login screen is
                        // shown.
                        sendReloginRequest();
                    } else {
                        userUtil.clear();
                        // show login screen
                        startActivityForResult(new Intent(getActivity(), LoginActivity.class).putExtra("SESSION_EXPIRED", true),
                                Constants.ACT_REQ_RELOGIN);
                    }
                } else if("90244".equals(error.getErrorCode())) {
                    userUtil.clear();
                    // Opens LoginActivity with the ACCOUNT_FROZEN flag instead of SESSION_EXPIRED,
                    // after clearing the stored login.
                    startActivityForResult(new Intent(getActivity(), LoginActivity.class).putExtra("ACCOUNT_FROZEN", true), Constants.ACT_REQ_RELOGIN);
                } else {
					// show error
					FormUtil.errorDialog(getActivity(), String.format(getString(error.getStringId()), error.getErrorCode()), true);
				}

				// hide dialog
				if(activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError vex) {

				// hide dialog
				Activity activity = getActivity();
				if(activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				FormUtil.networkDialog(activity, errorUtil.getNetworkError(vex.networkResponse == null? "" : String.valueOf(vex.networkResponse.statusCode)),
                        true);
            }
		});

		// show waiting dialog
		if(activity != null && activity instanceof RequestStateListener) {
			((RequestStateListener) activity).onRequestStateChanged(true);
		}
	}

	/**
     * Sends valid coupons list request to server and flip to card back.
     */
	public void sendValidCouponRequest() {

        // Start time for the cardback gaTiming sent after the flip.
        backRequestMs = System.currentTimeMillis();
		// retrieve login data
		Activity activity = getActivity();
		UserUtil userUtil = UserUtil.getInstance(activity);
		UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
		int memberId = loginInfo.getMemberId();
		String cardId = loginInfo.getCardId();
		String accessToken = loginInfo.getAccessToken();

		ApiHelper api = new ApiHelper(activity);
		api.getValidCoupon(memberId, cardId, accessToken, new Response.Listener<MemberCouponResponse>() {
			@Override
			public void onResponse(MemberCouponResponse response) {
				Activity activity = getActivity();
				UserUtil userUtil = UserUtil.getInstance(activity);
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				ErrorUtil.ApiError error = null;

				// check the error(request)
				if(response == null) {
					error = ErrorUtil.ERROR_DEFAULT;
				} else {
					error = errorUtil.getApiError("GetMemberCoupons", response.getResult());
				}

				// check if error(response)
				if(error == null && response.getData() != null) {
					error = errorUtil.getApiError("GetMemberCoupons", response.getData().getResponseCode());
				} else if(error == null) {
					error = ErrorUtil.ERROR_DEFAULT;
				}

				// clear coupons
				coupons.clear();

				// keep the valid coupons
				if(error == null) {
					// The coupons list was emptied just above, so any error leaves it empty, and a
					// success with no coupon list also leaves it empty.
					if(response.getData().getCoupons() != null) {
						coupons.addAll(response.getData().getCoupons());
					}
				} else {
					//relogin
					if("2088".equals(error.getErrorCode())) {
						// token expired: relogin
						if (userUtil.getLoginInfo().isKeepSession()) {
							// Returning here skips the flip, the timing event and the dialog hide;
							// the relogin path handles the dialog itself.
							sendReloginRequest();
							return;
						} else {
							userUtil.clear();
							// show login screen
							startActivityForResult(new Intent(getActivity(), LoginActivity.class).putExtra("SESSION_EXPIRED", true),
									Constants.ACT_REQ_RELOGIN);
							return;
						}
					} else if("90244".equals(error.getErrorCode())) {
						userUtil.clear();
						startActivityForResult(new Intent(getActivity(), LoginActivity.class).putExtra("ACCOUNT_FROZEN", true), Constants.ACT_REQ_RELOGIN);
						return;
					} else {
						// show error
						FormUtil.errorDialog(getActivity(), String.format(getString(error.getStringId()), error.getErrorCode()), true);
					}
				}

				// The offline QR replaces the server QR in two cases: a successful response while
				// the device is offline, or any remaining error while the user is still logged in.
				// A success while online keeps the QR set by the last showMemberCard.
				if((error == null && !FansApplication.isNetworkAvailable(getActivity())) || (error != null && userUtil.isLogin())) {
					// get offline qr code
					String memberToken = userUtil.getLoginInfo().getMemberToken();
					setQrCode(ByteShiftUtil.getOfflineQrCode(memberToken));
				}

				// flip card
				flipMemberCard();
                //gaTiming
                gaTiming(R.string.ga_tname_cardback, System.currentTimeMillis() - backRequestMs);
				// hide dialog
				if(activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError vex) {
				// hide dialog
				Activity activity = getActivity();
				UserUtil userUtil = UserUtil.getInstance(activity);
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				if(activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
				// A transport failure still shows the back face: after the network dialog, a
				// logged-in user gets the offline QR and the flip.
				FormUtil.networkDialog(activity, errorUtil.getNetworkError(vex.networkResponse == null? "" : String.valueOf(vex.networkResponse.statusCode)),
                        true);
				if(userUtil.isLogin()) {
					// get offline qr code
					String memberToken = userUtil.getLoginInfo().getMemberToken();
					setQrCode(ByteShiftUtil.getOfflineQrCode(memberToken));
					flipMemberCard();
                }
			}
		});

		// show waiting dialog
		if(activity != null && activity instanceof RequestStateListener) {
			((RequestStateListener) activity).onRequestStateChanged(true);
		}
	}

	/**
     * Sends inbox request to server and notifies the activity of the number of unread messages.
     */
	public void sendInboxRequest() {
		// retrieve login data
		Activity activity = getActivity();
		UserUtil userUtil = UserUtil.getInstance(activity);
		UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
		int memberId = loginInfo.getMemberId();
		String cardNumber = loginInfo.getCardId();
		String token = loginInfo.getAccessToken();

		ApiHelper api = new ApiHelper(activity);
		// No waiting dialog is shown for this request, and no error listener is passed, so a
		// transport failure produces no callback here.
		api.getMemberMessage(memberId, cardNumber, token, new Response.Listener<MemberMessageResponse>() {
			@Override
			public void onResponse(MemberMessageResponse response) {

				// hide dialog
				Activity activity = getActivity();
				if(activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}

				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				ErrorUtil.ApiError error = null;

				// check the error(request)
				if(response == null) {
					error = ErrorUtil.ERROR_DEFAULT;
				} else {
					error = errorUtil.getApiError("GetMemberMessageObject", response.getResult());
				}

				// check if error(response)
				if(error == null && response.getData() != null) {
					error = errorUtil.getApiError("GetMemberMessageObject", response.getData().getResponseCode());
				} else if(error == null) {
					error = ErrorUtil.ERROR_DEFAULT;
				}

				// notify number of unread msg
				if(error == null) {
					// A null message list is treated as empty, so the host then receives a count
					// of 0.
					List<MemberMessage> messages = response.getData().getMemberMessage();
					if(messages == null) {
						messages = new ArrayList<MemberMessage>();
					}
					List<MemberMessage> inbox = new ArrayList<MemberMessage>();
					inbox.addAll(messages);

					int unreadCount = 0;
					for(MemberMessage m : inbox) {
						// Counts messages whose read flag is false; for flags true, false and
						// false the count is 2.
						unreadCount += m.isRead()? 0 : 1;
					}

					// The count is delivered only on success and only to a host implementing
					// InboxListener.
					if(activity != null && activity instanceof InboxListener) {
						((InboxListener) activity).onInboxCountChange(unreadCount);
					}
				}
			}
		}, null);
	}

}
