/*
 * Shows a form for gifting a member coupon to someone by phone number and sends it through the
 * gift API. initComponents wires the views, the country code picker, the contact picker, the
 * default message dialog, the send button and a terms page in a WebView. restoreComponentValues
 * then fills the form from the saved sender name and from the coupon passed in the fragment
 * arguments. Sending validates the sender and phone, may ask for confirmation when the coupon is
 * nearly expired, and calls sendGiftRequest with login info from UserUtil; a session error can
 * lead to sendReloginRequest, which logs in again and resends. Each request marks a
 * RequestStateListener host busy once queued and clears it on any reply or network error.
 */
package com.syviria.fans.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.syviria.fans.Constants;
import com.syviria.fans.FansApplication;
import com.syviria.fans.R;
import com.syviria.fans.activity.LoginActivity;
import com.syviria.fans.api.ApiHelper;
import com.syviria.fans.api.GiftRequest;
import com.syviria.fans.api.GiftResponse;
import com.syviria.fans.api.MemberCouponResponse;
import com.syviria.fans.api.membership.LoginRequest;
import com.syviria.fans.api.membership.LoginResponse;
import com.syviria.fans.cache.ImageCacheManager;
import com.syviria.fans.interfacz.RequestStateListener;
import com.syviria.fans.util.ErrorUtil;
import com.syviria.fans.util.ErrorUtil.ApiError;
import com.syviria.fans.util.FormUtil;
import com.syviria.fans.util.LogUtil;
import com.syviria.fans.util.RequestUtil;
import com.syviria.fans.util.UserUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.Days;
import org.joda.time.LocalDateTime;

public class GiftFragment extends ReloadableFragment
{
	private static final String TAG = GiftFragment.class.getSimpleName();
	/**
	 * Keys for the saved instance state; index 0 holds the sender name written by
	 * saveComponentValues and read back by restoreComponentValues.
	 */
	private static final String[] STATE_KEYS = 
	{
		"SENDER"
	};
	
	private TextView txtName;
	private NetworkImageView imgThumbnail;
	private EditText edtSender;
	private EditText edtReceiver;
	private TextView txtNote;
	private TextView txtNote2;
	private TextView txtCountryCode;
	private EditText edtPhone;
	private RelativeLayout rlContact;
	private EditText edtMessage;
	private EditText edtDefaultMessage;
	private RelativeLayout rlMessage;
	private View btnSend;
	
	/**
	 * Built once in initComponents; its confirm button copies the picker value into
	 * selectedCountryCode and applies the matching phone length.
	 */
	private AlertDialog dlgCoutryCode;
	private AlertDialog dlgMessage;
	
	private View rlTnc;
	private ProgressBar pgbTnc;
	private Button btnTncAgree;
	private Button btnTncCancel;
	private WebView webTnc;
	/**
	 * Set to true just before the terms page starts loading and to false by any load error;
	 * onPageFinished enables the agree button only while it is still true.
	 */
	private boolean webValid;
	
	private NumberPicker npkCountryCode;
	/**
	 * Index into both Constants.COUNTRY_CODES and Constants.PHONE_LENGTH, so the shown code and
	 * the phone length limit come from the same position; 0 is the default.
	 */
	private int selectedCountryCode;
	
	/**
	 * Index of the default message last picked in the message dialog, or -1 when none has been
	 * picked since the last restore.
	 */
	private int selectedMessage = -1;
	
	/**
	 * invalidSender and invalidPhone are recorded by validateForm and are true when that field
	 * failed its most recent check.
	 */
	private boolean invalidSender;
	private boolean invalidReceiver;
	private boolean invalidPhone;
	

	/** The coupon to be sent. */
	private MemberCouponResponse.MemberCouponResponseData.MemberCoupon coupon;

	protected ImageLoader imageLoader;

	@Override
	protected int getGAScreenId()
	{
		return 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		LogUtil.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		LogUtil.d(TAG, "onCreateView");
		// Inflated without a parent; the views inside are looked up later by initComponents.
		View view = inflater.inflate(R.layout.activity_gift, null);
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		LogUtil.d(TAG, "onActivityResult: " + (Activity.RESULT_OK == resultCode));
		
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful pick started by the contact button (request code ACT_REQ_GIFT) is
		// handled here; any other result, such as ACT_REQ_RELOGIN from the login screen, goes only
		// to the superclass.
		if (Constants.ACT_REQ_GIFT == requestCode && Activity.RESULT_OK == resultCode )
		{
			Uri contactData = data.getData();
			// Queries the picked contact URI with all columns; the finally block closes the cursor
			// even if reading a column throws.
			Cursor c =  getActivity().getContentResolver().query(
					contactData, null, null, null, null);
			
			try
			{
				if (c.moveToFirst())
				{
					c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
					String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					int hasPhone = c.getInt(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
					String phone = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	
					edtReceiver.setText(name);
					// A HAS_PHONE_NUMBER of 0 leaves the phone and country code untouched, so only
					// the receiver name is filled.
					if (hasPhone > 0)
					{
						boolean hasCountryCode = false;
						// Codes are tried in array order and the first prefix match wins, so a
						// shorter code placed earlier would be chosen over a longer one that
						// starts with it.
						for (int index = 0; index < Constants.COUNTRY_CODES.length; index++)
						{
							String countryCode = Constants.COUNTRY_CODES[index];
							if (phone.startsWith(countryCode))
							{
								hasCountryCode = true;
								selectedCountryCode = index;
								txtCountryCode.setText(countryCode);
								// The length filter is set before the number is written, so
								// setText already cuts the digits to PHONE_LENGTH for this code.
								edtPhone.setFilters(new InputFilter[] 
								{
									new InputFilter.LengthFilter(Constants.PHONE_LENGTH[selectedCountryCode])
								});
								// Example: a number made of a matched code followed by "
								// 9123-4567" becomes "91234567": the code is cut off, the rest is
								// trimmed and every non-digit is removed.
								edtPhone.setText(phone.substring(countryCode.length()).trim().replaceAll("[^0-9]", ""));
								break;
							}
						}
				
						// With no prefix match the label shows the first code, but
						// selectedCountryCode and the length filter stay as they were, so the
						// digits are still cut to the previously selected length.
						if (!hasCountryCode)
						{
							txtCountryCode.setText(Constants.COUNTRY_CODES[0]);
							edtPhone.setText(phone.replaceAll("[^0-9]", ""));
						}
					}
				}
				else
				{
					LogUtil.w(TAG, String.format("contact not found"));
				}
			}
			finally
			{
				if (c != null && !c.isClosed())
				{
					c.close();
				}
			}
		}
	}
	
	@Override
	public void onStart()
	{
        super.onStart();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Saves only the sender name; every other field is rebuilt from the arguments and defaults in
	 * restoreComponentValues.
	 */
	@Override
	public void saveComponentValues(Bundle outState)
	{
		outState.putString(STATE_KEYS[0], edtSender.getText().toString());
	}

	/**
	 * Reads views that initComponents assigns, so that method must have run first. The sender
	 * falls back to the member name from the card info when no state was saved or the saved name
	 * is empty; the country code goes back to the first entry and both message fields and
	 * selectedMessage are cleared.
	 */
	@Override
	public void restoreComponentValues(Bundle savedInstanceState)
	{
		String sender = "";
		if (savedInstanceState != null)
		{
			sender = savedInstanceState.getString(STATE_KEYS[0]);
		}
		
		edtSender.setText(sender.isEmpty() ? UserUtil.getInstance(getActivity()).getCardInfo().getMemberName() : sender);
		
		// Retrieve coupon
		Bundle args = getArguments();
		// The coupon parcelable in the arguments supplies the title and picture shown here, the
		// coupon number sent by sendGiftRequest and the expiry date checked before sending.
		this.coupon = args.getParcelable("EXTRA_MYCOUPON");
		
		txtName.setText(coupon.getTypeName());
		imgThumbnail.setImageUrl(coupon.getTypePicture(), 
				ImageCacheManager.getInstance().getImageLoader());
		
		// Restoring always returns to the first country code and its length limit, whatever was
		// picked before.
		selectedCountryCode = 0;
		txtCountryCode.setText(Constants.COUNTRY_CODES[selectedCountryCode]);
		edtPhone.setFilters(new InputFilter[] 
		{
			new InputFilter.LengthFilter(Constants.PHONE_LENGTH[selectedCountryCode])
		});
		
		selectedMessage = -1;
		edtMessage.setText("");
		edtDefaultMessage.setText("");
		
	}

	@Override
	public void restoreApiData()
	{
		// No API data.

	}

	/**
	 * Cancels by tag both requests this fragment can queue on the shared Volley queue: the relogin
	 * and the gift send.
	 */
	@Override
	public void cancelApi()
	{
		RequestQueue queue = FansApplication.getInstance().getRequestQueue();
		queue.cancelAll(LoginRequest.TAG);
		queue.cancelAll(GiftRequest.TAG);
	}

	/**
	 * Must run before restoreComponentValues and any click, because every view field and both
	 * dialogs are assigned here; it ends by starting the terms page load through initTnc.
	 */
	@Override
	public void initComponents()
	{
		
		txtName = (TextView) findViewById(R.id.gift_txt_name);
		imgThumbnail = (NetworkImageView) findViewById(R.id.gift_img_thumbnail);
		edtSender = (EditText) findViewById(R.id.gift_edt_sender);
		edtReceiver = (EditText) findViewById(R.id.gift_edt_receiver);
		txtNote = (TextView) findViewById(R.id.gift_txt_note);
		txtNote.setText(Html.fromHtml(getString(R.string.gift_phone_note)), TextView.BufferType.SPANNABLE);
		txtNote2 = (TextView) findViewById(R.id.gift_txt_note2);
		txtNote2.setText(Html.fromHtml(getString(R.string.gift_phone_note2)), TextView.BufferType.SPANNABLE);
		
		// init country code picker
		selectedCountryCode = 0;
		// The picker's value range is the index range of COUNTRY_CODES, with the codes as
		// displayed labels; wrapping is off, so scrolling stops at both ends.
		final int LAST_COUNTRY_CODE_INDEX = Constants.COUNTRY_CODES.length - 1;
		View npkView = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_country_code, null);
		npkCountryCode = (NumberPicker) npkView.findViewById(R.id.country_code_npk);
		npkCountryCode.setWrapSelectorWheel(false);
		npkCountryCode.setMinValue(0);
		npkCountryCode.setMaxValue(LAST_COUNTRY_CODE_INDEX);
		npkCountryCode.setDisplayedValues(Constants.COUNTRY_CODES);
		// Blocking descendant focus keeps the picker's inner text field from taking focus, so
		// values change by scrolling rather than typing.
		npkCountryCode.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		dlgCoutryCode = new AlertDialog.Builder(getActivity())
										.setTitle(R.string.registration_district_select)
										.setView(npkView)
										.setPositiveButton(R.string.common_confirm, 
												new DialogInterface.OnClickListener()
												{
													public void onClick(DialogInterface dialog, int whichButton)
													{
														// The phone field is cleared after the new length
														// filter is set, because setting a filter does not
														// shorten text already present.
														selectedCountryCode = npkCountryCode.getValue();
														txtCountryCode.setText(Constants.COUNTRY_CODES[selectedCountryCode]);
														edtPhone.setFilters(new InputFilter[] 
														{
															new InputFilter.LengthFilter(Constants.PHONE_LENGTH[selectedCountryCode])
														});
														edtPhone.setText("");
													}
												})
										.create();
		
		txtCountryCode = (TextView) findViewById(R.id.gift_txt_country_code);
		txtCountryCode.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Preselects the current index so the dialog opens on the code shown in the label.
				npkCountryCode.setValue(selectedCountryCode);
				dlgCoutryCode.show();
			}
		});
		
		edtPhone = (EditText) findViewById(R.id.gift_edt_phone);
		
		// init contact picker button
		rlContact = (RelativeLayout) findViewById(R.id.gift_rl_contact);
		// Runs once before the next draw: makes the contact button a square whose side is the
		// phone field's measured height, aligns its right edge with the field's, then removes
		// itself.
		rlContact.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener()
		{
			@Override
			public boolean onPreDraw()
			{
				int width = edtPhone.getMeasuredHeight();
				
				LogUtil.d(TAG, "edtPhone: " + width);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, width);
				lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.gift_edt_phone);
				rlContact.setLayoutParams(lp);
				
				rlContact.getViewTreeObserver().removeOnPreDrawListener(this);
				
				return true;
			}
		});

		rlContact.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The chosen contact comes back in onActivityResult under ACT_REQ_GIFT.
				Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				pickContactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
				
				startActivityForResult(pickContactIntent, Constants.ACT_REQ_GIFT);
			}
		});
		
		// init message dialog
		final String[] defaultMessages = getResources().getStringArray(R.array.gift_default_messages);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), 
	            android.R.layout.select_dialog_item, defaultMessages);
		dlgMessage = new AlertDialog.Builder(getActivity())
										.setTitle(R.string.gift_message_select)
										.setAdapter(adapter, new DialogInterface.OnClickListener()
															{
																@Override
																public void onClick(DialogInterface dialog, int which)
																{
																	selectedMessage = which;
																	
																	// A chosen default message is appended to what the
																	// user already typed and the result is cut to 70
																	// characters; for example 60 typed characters plus a
																	// 20-character message give 80, of which the first
																	// 70 are kept, and the cursor is then put at the
																	// end.
																	String message = edtMessage.getText().toString() + defaultMessages[selectedMessage];
																	message = message.substring(0, Math.min(message.length(), 70));
																	// edtDefaultMessage shows only the latest pick,
																	// while edtMessage holds the combined text that
																	// sendGiftRequest sends.
																	edtDefaultMessage.setText(defaultMessages[selectedMessage]);
																	edtMessage.setText(message);
																	edtMessage.setSelection(message.length());
																}
															})
										.create();
		
		edtMessage = (EditText) findViewById(R.id.gift_edt_message);
		edtDefaultMessage = (EditText) findViewById(R.id.gift_edt_default_message);
		
		// init message button
		rlMessage = (RelativeLayout) findViewById(R.id.gift_rl_message);
		// Unlike the pre-draw listener above, this one stays registered until the default message
		// field has a non-zero height, then makes the message button a square of that size on the
		// parent's right edge and removes itself.
		rlMessage.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout()
			{
				int width = edtDefaultMessage.getMeasuredHeight();
				LogUtil.d(TAG, "edtDefaultMessage: " + width);
				
				if (width > 0)
				{
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, width);
					lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
					rlMessage.setLayoutParams(lp);
				
					rlMessage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});
		
		rlMessage.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dlgMessage.show();
			}
		});
		
		// init send button
		btnSend = findViewById(R.id.gift_ll_send);
		btnSend.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// An empty list means sender and phone passed; otherwise all messages are shown
				// together in one error dialog and nothing is sent.
				List<String> errMsgs = validateForm();
		    	if (0 == errMsgs.size())
		    	{
		    		FansApplication.hideKeyboard(getActivity());
		    		
    				// Days are counted from today's midnight to the coupon expiry in whole days,
    				// so an expiry three days after today's midnight gives 3;
    				// Constants.isCouponNearlyExpire decides whether to warn, confirming sends and
    				// cancelling only dismisses.
    				final LocalDateTime now = LocalDateTime.now().withMillisOfDay(0);
    				int useDayLeft = Days.daysBetween(now, coupon.getExpiryDate()).getDays();
					if( Constants.isCouponNearlyExpire( useDayLeft ) )
					{
						// The warning text is formatted with the fixed number 7, not with
						// useDayLeft.
						String expiry = String.format(getString(R.string.err_coupon_expire_soon), 7);
						new AlertDialog.Builder(getActivity())
							.setTitle(null)
							.setMessage(expiry)
							.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int which) 
								{
									sendGiftRequest();
								}
							})
							.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int which) 
								{
					                dialog.dismiss();
					            }
					        }).create().show();
					}
					else
					{
						sendGiftRequest();
					}
		    	}
		    	else
		    	{
		    		FormUtil.errorDialog(getActivity(), FormUtil.getErrorMessages(errMsgs), false);
		    	}
			}
		});
		
		// init tnc
		initTnc();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initTnc()
	{
		rlTnc = findViewById(R.id.tnc_rl);
		pgbTnc = (ProgressBar) findViewById(R.id.tnc_pgb);
		webTnc = (WebView) findViewById(R.id.tnc_web);
		webTnc.getSettings().setJavaScriptEnabled(true);
		webTnc.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webTnc.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView web, String url)
			{
				return url.toLowerCase().startsWith("pageloaded://");
			}
			
			@Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) 
			{
				// Every page start disables and greys out the agree button, so agreeing is
				// possible only after a page finishes.
				pgbTnc.setVisibility(View.VISIBLE);
	            btnTncAgree.setEnabled(false);
	            btnTncAgree.setBackgroundResource(R.drawable.bg_dropdown_disable);
	        }
			
			@Override
            public void onPageFinished(WebView view, String url) 
			{
				pgbTnc.setVisibility(View.GONE);
				// After a load error webValid stays false until initTnc runs again, so the agree
				// button stays disabled.
				if (webValid)
				{
					btnTncAgree.setVisibility(View.INVISIBLE);
					btnTncAgree.setEnabled(true);
		            btnTncAgree.setBackgroundResource(R.drawable.bg_shadow_orange);
		            btnTncAgree.setVisibility(View.VISIBLE );
				}
	        }
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				webValid = false;
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		
		Map<String, String> additionalHttpHeaders = new HashMap<String, String>(2);
		additionalHttpHeaders.put("Pragma", "no-cache");
		additionalHttpHeaders.put("Cache-Control", "no-cache");
		
		webValid = true;
		// webValid is reset right before the load so that an error from an earlier load does not
		// carry over.
		webTnc.loadUrl(RequestUtil.getUrlWithUnixTime(getString(Constants.API_TNC_GIFT)), additionalHttpHeaders);
		
		btnTncAgree = (Button) findViewById(R.id.tnc_btn_agree);
		btnTncAgree.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Ignores clicks while the page is still loading or after it failed.
				if (!btnTncAgree.isEnabled())
				{
					return;
				}
				
				rlTnc.setVisibility(View.GONE);
				sendGiftRequest();
			}
		});
		
		btnTncCancel = (Button) findViewById(R.id.tnc_btn_cancel);
		btnTncCancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				rlTnc.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Checks the text shown in txtCountryCode rather than selectedCountryCode, through FormUtil's
	 * required and country code checks.
	 */
	private boolean validateCountryCode()
	{
		String countryCode = txtCountryCode.getText().toString();
		boolean required = FormUtil.validateRequired(countryCode);
		boolean valid = FormUtil.validateCountryCode(countryCode, true);
		
		return required && valid;
	}
	
	private boolean validatePhone()
	{
		String phone = edtPhone.getText().toString();
		boolean required = FormUtil.validateRequired(phone);
		boolean valid = FormUtil.validatePhone(phone);
		
		return required && valid;
	}
	
	/**
	 * The sender only has to pass FormUtil.validateRequired; no format check follows.
	 */
	private boolean validateSender()
	{
		String name = edtSender.getText().toString();
		boolean required = FormUtil.validateRequired(name);
		boolean valid = required;
		return valid;
	}
	
	private boolean validateReceiver()
	{
		String name = edtReceiver.getText().toString();
		boolean required = FormUtil.validateRequired(name);
		boolean valid = FormUtil.validateName(name);
		
		return required && valid;
	}

	/**
	 * All checks run before any message is added, so each field's background is updated even when
	 * an earlier check fails; a country code or phone failure adds one shared message and marks
	 * the phone field red.
	 */
	private List<String> validateForm()
    {
    	final List<String> errMsgs = new ArrayList<String>();
    	
    	boolean senderValid = validateSender();
    	boolean countryCodeValid = validateCountryCode();
    	boolean phoneValid = validatePhone();
    	if (!senderValid)
    	{
    		errMsgs.add(getString(R.string.err_sng_sender_blank));
    	}
    	edtSender.setBackgroundResource(senderValid ? R.drawable.bg_registration_edt : R.drawable.bg_registration_edt_invalid);
    	invalidSender = !senderValid;
    	
    	if (!countryCodeValid || !phoneValid)
    	{
    		errMsgs.add(getString(R.string.sng_phone_blank));
    	}
    	edtPhone.setBackgroundResource(!countryCodeValid || !phoneValid ? R.drawable.bg_registration_edt_invalid : R.drawable.bg_registration_edt);
    	invalidPhone = !countryCodeValid || !phoneValid;
    	
    	return errMsgs;
    }
	
	/**
	 * Logs in again with the stored email, password and access token through ApiHelper and marks
	 * the host busy once queued. A reply passes only when both its result code and its data's
	 * response code map to no ApiError, and a reply without data counts as a failure; on success
	 * the login info is stored again from the reply, on failure the stored user is cleared and the
	 * login screen opens flagged SESSION_EXPIRED. A network failure shows a dialog keyed by the
	 * HTTP status.
	 */
	public void sendReloginRequest()
	{
		final UserUtil userUtil = UserUtil.getInstance(getActivity());
		final UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
		final String email = loginInfo.getEmail();
		final String password = loginInfo.getPassword();
		final String accessToken = loginInfo.getAccessToken();
		
		new ApiHelper(getActivity()).login(email, password, true, true, accessToken, 
				new Listener<LoginResponse>()
		{
			@Override
			public void onResponse(LoginResponse response)
			{
				Activity activity = getActivity();
				// The busy state is reset first, on both the success and the failure branch, so
				// the gift request resent below keeps it on. This balances the
				// onRequestStateChanged(true) made when the request was queued.
				if (null != activity && activity instanceof RequestStateListener)
		    	{
		    		((RequestStateListener) activity).onRequestStateChanged(false);
		    	}
				UserUtil userUtil = UserUtil.getInstance(activity);
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				
				ApiError error = null;
		    	if (null == response)
		    	{
		    		error = ErrorUtil.ERROR_DEFAULT;
		    	}
		    	else
		    	{
		    		error = errorUtil.getApiError("MemberLogin2", 
		    				response.getResult());
		    	}
		    	
		    	// A clean result still needs a data block: its response code is checked second,
		    	// and a missing data block becomes the default error.
		    	if (null == error && response.getData() != null)
		    	{
		    		error = errorUtil.getApiError("MemberLogin2", 
		    				response.getData().getResponseCode());
		    	}
		    	else if (null == error)
		    	{
		    		error = ErrorUtil.ERROR_DEFAULT;
		    	}
		    	
		    	if (null == error)
		    	{
	    			userUtil.updateLoginInfo(email, 
	    					FormUtil.parseCountryCode(response.getData().getCountryCode()), 
	    					response.getData().getPhone(), 
	    					response.getAccessToken(), 
	    					response.getData().getMemberToken(), 
	    					response.getData().getMemberId(), 
	    					response.getData().getCardNumber(),
	    					response.getData().isEmailVerified(),
	    					response.getData().isSmsVerified());
	    			
	    			// After a successful relogin the gift request is sent again with the refreshed
	    			// login info.
	    			sendGiftRequest();
		    	}
		    	else
		    	{
		    		userUtil.clear();
		    		
					// Unlike the session handling in sendGiftRequest, this starts the login screen
					// without a request code, so no result comes back here.
					startActivity(new Intent(getActivity(), LoginActivity.class)
							.putExtra("SESSION_EXPIRED", true));
		    	}
			}
		}, new ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError vex)
			{
				Activity activity = getActivity();
				if (null != activity && activity instanceof RequestStateListener)
		    	{
		    		((RequestStateListener) activity).onRequestStateChanged(false);
		    	}
				
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				// The HTTP status is passed as a string, or as an empty string when the failure
				// carries no network response.
				FormUtil.networkDialog(activity, errorUtil.getNetworkError(vex.networkResponse == null ? 
						"" : String.valueOf(vex.networkResponse.statusCode)), 
							false);
			}
		});
		
		Activity activity = getActivity();
		if (null != activity && activity instanceof RequestStateListener)
    	{
    		((RequestStateListener) activity).onRequestStateChanged(true);
    	}
	}
	
	/**
	 * Sends the gift with the stored member id, card id and access token plus the form values and
	 * the coupon number, and marks the host busy after queuing. Both listeners clear the busy
	 * state first; the reply is then mapped to an ApiError from its result code and, if clean,
	 * from its data's response code.
	 */
	private void sendGiftRequest()
	{
		Activity activity = getActivity();
		UserUtil.LoginInfo loginInfo = UserUtil.getInstance(activity).getLoginInfo();
		int memberId = loginInfo.getMemberId();
		String cardId = loginInfo.getCardId();
		String accessToken = loginInfo.getAccessToken();
		
		// The country code is parsed from the label text by FormUtil.getCountryCode, and the
		// message is the full edtMessage text including any appended default message.
		new ApiHelper(activity).sendGift(memberId, cardId, accessToken, 
										edtSender.getText().toString(),
										FormUtil.getCountryCode(txtCountryCode.getText().toString()),
										edtPhone.getText().toString(),
										coupon.getCouponNumber(),
										edtMessage.getText().toString(),
										new Listener<GiftResponse>()
		{
			@Override
			public void onResponse(GiftResponse response)
			{
				Activity activity = getActivity();
				if (null != activity && activity instanceof RequestStateListener)
		    	{
		    		((RequestStateListener) activity).onRequestStateChanged(false);
		    	}
				
				UserUtil userUtil = UserUtil.getInstance(getActivity());
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				
				ApiError error = null;
		    	if (null == response)
		    	{
		    		error = ErrorUtil.ERROR_DEFAULT;
		    	}
		    	else
		    	{
		    		error = errorUtil.getApiError("Transaction", 
		    				response.getResult());
		    	}
		    	
		    	// Unlike sendReloginRequest, a clean result with no data block is treated as
		    	// success here.
		    	if (null == error && response.getData() != null)
		    	{
		    		error = errorUtil.getApiError("Transaction", 
		    				response.getData().getResponseCode());
		    	}
		    	
		    	if (null == error)
		    	{
		    		// The coupon cache is invalidated as soon as the send succeeds, before the
		    		// user confirms the dialog.
		    		new ApiHelper(getActivity()).invalidateCouponCache();
		    		
		    		FormUtil.simpleDialog(getActivity(), null, getString(R.string.err_gift_success), 
		    				R.string.common_confirm, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									Activity activity = getActivity();
									// The host is told only after the user confirms the success
									// dialog, and only if it implements GiftFragmentListener.
									if (null != activity && activity instanceof GiftFragmentListener)
										((GiftFragmentListener) activity).onGiftSendSuccess(coupon);
								}
							});
						}
						else
						{
							// Error code 2088 leads to a new login: a silent relogin when the
							// stored login keeps the session, otherwise the stored user is cleared
							// and the login screen opens for ACT_REQ_RELOGIN with SESSION_EXPIRED
							// set.
							if ("2088".equals(error.getErrorCode()))
							{
								if (userUtil.getLoginInfo().isKeepSession())
									sendReloginRequest();
								else
								{
									userUtil.clear();
									startActivityForResult(new Intent(getActivity(), LoginActivity.class)
																	.putExtra("SESSION_EXPIRED", true),
														Constants.ACT_REQ_RELOGIN);
								}
							}
							else if ("90244".equals(error.getErrorCode()))
							{
								// Code 90244 also clears the stored user and opens the login
								// screen for ACT_REQ_RELOGIN, flagged ACCOUNT_FROZEN instead.
								userUtil.clear();
								startActivityForResult(new Intent(getActivity(), LoginActivity.class)
												.putExtra("ACCOUNT_FROZEN", true),
										Constants.ACT_REQ_RELOGIN);
							}
							else if (R.string.api_code_90302 == error.getStringId())
							{
								FormUtil.errorDialog(activity, String.format(getString(R.string.api_code_90302), error.getErrorCode()), false);
							}
							else if (R.string.api_code_90213 == error.getStringId())
							{
								FormUtil.errorDialog(activity, String.format(getString(R.string.api_code_90213), error.getErrorCode()), false);
							}
							else
							{				
								FormUtil.errorDialog(activity, String.format(getString(error.getStringId()), error.getErrorCode()), false);
							}
					}
			}
		}, new ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError vex)
			{
				LogUtil.d(TAG, "vex: " + vex.getMessage());
				Activity activity = getActivity();
				if (null != activity && activity instanceof RequestStateListener)
		    	{
		    		((RequestStateListener) activity).onRequestStateChanged(false);
		    	}
				
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				FormUtil.networkDialog(activity, errorUtil.getNetworkError(vex.networkResponse == null ? 
						"" : String.valueOf(vex.networkResponse.statusCode)), 
							false);
				
			}
		});
		
		// Set only after the request is handed to ApiHelper; each listener above clears it again.
		if (null != activity && activity instanceof RequestStateListener)
    	{
    		((RequestStateListener) activity).onRequestStateChanged(true);
    	}
	}
	
	/**
	 * Implemented by a host activity to receive the coupon once a gift has been sent and the
	 * success dialog confirmed.
	 */
	public interface GiftFragmentListener
	{
		public void onGiftSendSuccess(MemberCouponResponse.MemberCouponResponseData.MemberCoupon coupon);
	}

}
