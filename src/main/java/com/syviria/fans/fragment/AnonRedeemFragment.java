/*
 * A screen that shows a coupon to a user who is not logged in, along with buttons to register or
 * to log in. The coupon is read from the fragment's arguments, and its expiry date, days left,
 * name, picture and terms are put into the views. The two buttons pass their clicks on to the
 * hosting activity when that activity implements AnonRedeemFragmentListener.
 */
package com.syviria.fans.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.syviria.fans.Constants;
import com.syviria.fans.R;
import com.syviria.fans.api.AnonRedeemCouponResponse;
import com.syviria.fans.cache.ImageCacheManager;
import com.syviria.fans.util.LogUtil;

import org.joda.time.Days;
import org.joda.time.LocalDateTime;

public class AnonRedeemFragment extends ReloadableFragment {
	private static final String TAG = AnonRedeemFragment.class.getSimpleName();

	private View llExpiry;
	private TextView txtExpiry;
	private TextView txtDayLeft;
	private TextView txtName;
	private NetworkImageView imgThumbnail;
	private TextView txtDescription;
	private LinearLayout btnRegister;
	private LinearLayout btnLogin;

	protected ImageLoader imageLoader;

	private AnonRedeemCouponResponse.AnonRedeemCouponResponseData.AnonRedeemCoupon coupon;

	@Override
	protected int getGAScreenId() {
		return R.string.ga_screen_redeem;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtil.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtil.d(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.activity_anon_redeem, null);
		return view;
	}

	@Override
	public void saveComponentValues(Bundle outState) {}

	/**
	 * Needs initComponents to have found the views first, or the setText calls throw
	 * NullPointerException. It also needs an "EXTRA_COUPON" parcelable in the arguments.
	 */
	@Override
	public void restoreComponentValues(Bundle savedInstanceState) {
		coupon = getArguments().getParcelable("EXTRA_COUPON");

		LocalDateTime dtExpiry = coupon.getExpiryDate();
		this.txtExpiry.setText(String.format(getString(R.string.mycoupon_expiry_title), dtExpiry.toString("yyyy-MM-dd")));

		// Today is set to midnight, so the difference counts whole days to the expiry. A coupon
		// that expires at noon three days from now gives 3.
		LocalDateTime dtNow = LocalDateTime.now().withMillisOfDay(0);
		int dayLeft = Days.daysBetween(dtNow, dtExpiry).getDays();
		// The background colour is chosen from the raw count, so an expired coupon with a negative
		// count can still get its own colour.
		llExpiry.setBackgroundColor(getResources().getColor(Constants.getCouponExpiryColor(dayLeft)));

		// Only the text is clamped: a coupon that expired two days ago shows 0 days left and not
		// -2.
		dayLeft = Math.max(dayLeft, 0);
		this.txtDayLeft.setText(String.format(getString(R.string.mycoupon_list_day_left), dayLeft));

		this.txtName.setText(coupon.getName());
		
		this.imgThumbnail.setImageUrl(coupon.getPicture(), ImageCacheManager.getInstance().getImageLoader());
		this.txtDescription.setText(coupon.getDescription());
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void restoreApiData() {}

	@Override
	public void cancelApi() {}

	@Override
	public void initComponents() {
		this.setTitle(R.string.title_redeem);

		llExpiry = findViewById(R.id.anon_redeem_ll_expiry);
		txtExpiry = (TextView)findViewById(R.id.anon_redeem_txt_expiry);
		txtDayLeft = (TextView)findViewById(R.id.anon_redeem_txt_day_left);
		txtName = (TextView)findViewById(R.id.anon_redeem_txt_name);
		imgThumbnail = (NetworkImageView)this.findViewById(R.id.anon_redeem_img_thumbnail);
		txtDescription = (TextView)findViewById(R.id.anon_redeem_txt_tnc);
		
		btnRegister = (LinearLayout) findViewById(R.id.anon_redeem_ll_register);
		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the fragment is detached, or the activity does not implement the listener,
				// the click is ignored.
				Activity act = getActivity();
				if (act != null && act instanceof AnonRedeemFragmentListener) {
					((AnonRedeemFragmentListener)act).onAnonRedeemRegisterClick();
				}
			}
		});
		btnLogin = (LinearLayout) findViewById(R.id.anon_redeem_ll_login);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity act = getActivity();
				if (act != null && act instanceof AnonRedeemFragmentListener) {
					((AnonRedeemFragmentListener)act).onAnonRedeemLoginClick();
				}
			}
		});
	}
	
	/**
	 * Implemented by the hosting activity so it can handle the register and login actions that the
	 * fragment itself does not perform.
	 */
	public interface AnonRedeemFragmentListener {
		void onAnonRedeemRegisterClick();
		void onAnonRedeemLoginClick();
	}
}
