/*
 * Lets a logged-in member change the account email from a form with new email, confirmation and
 * password fields. A valid form starts a chain of four requests, each started from the previous
 * one's success callback: a login with the stored email and the hashed password, a member-info
 * fetch, a member-info update that carries the new email, and a resend of the verification email.
 * Each request sets the host activity's busy state on when it starts, and its callbacks set it
 * off. The three invalid flags are written by validation and saved with the field text, so red
 * field backgrounds survive recreation. cancelApi cancels every request tag the chain can queue.
 */
package com.syviria.fans.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.fans.Constants;
import com.syviria.fans.FansApplication;
import com.syviria.fans.R;
import com.syviria.fans.activity.LoginActivity;
import com.syviria.fans.api.ApiHelper;
import com.syviria.fans.api.membership.GetMemberInfoRequest;
import com.syviria.fans.api.membership.GetMemberInfoResponse;
import com.syviria.fans.api.membership.LoginRequest;
import com.syviria.fans.api.membership.LoginResponse;
import com.syviria.fans.api.membership.ResendEmailRequest;
import com.syviria.fans.api.membership.ResendEmailResponse;
import com.syviria.fans.api.membership.SetMemberInfoRequest;
import com.syviria.fans.api.membership.SetMemberInfoResponse;
import com.syviria.fans.interfacz.RequestStateListener;
import com.syviria.fans.util.ErrorUtil;
import com.syviria.fans.util.FormUtil;
import com.syviria.fans.util.LogUtil;
import com.syviria.fans.util.SecretUtil;
import com.syviria.fans.util.UserUtil;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;

public class ChangeEmailFragment extends ReloadableFragment {
	
	private static final String TAG = ChangeEmailFragment.class.getSimpleName();
	
	private static final String KEY_EMAIL = "EMAIL";
	private static final String KEY_PASSWORD = "PASSWORD";
	private static final String KEY_PASSWORD_VISIBLE = "PASSWORD_VISIBLE";
	private static final String KEY_VALID_EMAIL = "VALID_EMAIL";
	private static final String KEY_INVALID_EMAIL = "INVALID_EMAIL";
	private static final String KEY_INVALID_PASSWORD = "INVALID_PASSWORD";
	private static final String KEY_CONFIRM_EMAIL = "CONFIRM_EMAIL";
	private static final String KEY_INVALID_CONFIRM = "INVALID_CONFIRM";
	
	/**
	 * Save and restore both look keys up by index in this array, so an entry's position, not its
	 * constant, decides which value it holds.
	 */
	private static final String[] STATE_KEYS = new String[] {
		KEY_EMAIL, KEY_PASSWORD, KEY_PASSWORD_VISIBLE, KEY_VALID_EMAIL,
		KEY_INVALID_EMAIL, KEY_INVALID_PASSWORD, KEY_CONFIRM_EMAIL,
		KEY_INVALID_CONFIRM
	};
	
	private EditText edtEmail;
	private EditText edtConfirm;
	private EditText edtPassword;
	private View rlPassword;
	/**
	 * Assigned in both onCreateOptionsMenu and initComponents, so it holds whichever button was
	 * found last; both buttons call updateProfile.
	 */
	private Button btnSubmit;
	
	/**
	 * Set by validateForm and written by saveComponentValues so that restoreComponentValues can
	 * redraw the red backgrounds.
	 */
	private boolean invalidEmail = false;
	private boolean invalidPassword = false;
	private boolean invalidConfirm = false;
	
	/**
	 * Implemented by the host activity and called only after the user confirms the success dialog
	 * at the end of the chain.
	 */
	public interface ChangeEmailFragmentListener {
		
		void onChangeEmailSuccess();
	}

	@Override
	protected int getGAScreenId() {
		return R.string.ga_screen_change_email;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment's onCreateOptionsMenu is never invoked, and the
		// action-bar update button would not exist.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtil.d(TAG, "onCreateView");
		
		// With a null parent, the layout root's own layout_ attributes are not resolved against
		// the container.
		View view = inflater.inflate(R.layout.activity_change_email, null);
		
		return view;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		LogUtil.d(TAG, "onCreateOptionsMenu");
		
		// Clearing first leaves the update menu as the only one, so getItem(0) below is its first
		// item, whose action view must contain the update button.
		menu.clear();
		inflater.inflate(R.menu.update, menu);
		
		View actionView = menu.getItem(0).getActionView();
		
		btnSubmit = (Button) actionView.findViewById(R.id.actionbar_update);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updateProfile();
			}
		});
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void restoreApiData() {
	}
	
	
	@Override
	public void cancelApi() {
		// Cancels by each request class's tag, which covers whichever step of the four-request
		// chain is in flight.
		RequestQueue queue = FansApplication.getInstance().getRequestQueue();
		queue.cancelAll(LoginRequest.TAG);
		queue.cancelAll(GetMemberInfoRequest.TAG);
		queue.cancelAll(SetMemberInfoRequest.TAG);
		queue.cancelAll(ResendEmailRequest.TAG);
	}

	@Override
	public void initComponents() {
		setTitle(R.string.title_profile);
		
		edtEmail = (EditText) findViewById(R.id.change_email_edt_email);
		edtPassword = (EditText) findViewById(R.id.change_email_edt_password);
		
		rlPassword = findViewById(R.id.change_email_rl_password);
		// Size the password toggle as a square matching the password field's height
		rlPassword.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				int height = edtPassword.getMeasuredHeight();
				
				// Height is 0 before the first measure pass, so the listener stays registered
				// until a real height arrives, then removes itself so the resize runs once.
				if (height > 0) {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(height, height);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
					rlPassword.setLayoutParams(params);
					rlPassword.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});
		rlPassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Flips between plain text and masked text. While the field does not use
				// HideReturnsTransformationMethod, a tap reveals the password; the next tap masks
				// it again.
				edtPassword.setTransformationMethod((edtPassword.getTransformationMethod() instanceof HideReturnsTransformationMethod) ?
						PasswordTransformationMethod.getInstance() : HideReturnsTransformationMethod.getInstance());
				edtPassword.invalidate();
			}
		});
		
		btnSubmit = (Button) findViewById(R.id.change_email_btn_submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updateProfile();
			}
		});
		
		edtConfirm = (EditText) findViewById(R.id.change_email_edt_confirm);
		
		// getCurrentFocus returns null when no view has focus, and reading its window token would
		// then throw.
		if (getActivity().getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void saveComponentValues(Bundle outState) {
		LogUtil.d(TAG, "saveComponentValues: " + (outState == null ? "null" : "okay"));
		
		// Stores the field text, the password input type and the invalid flags, but not the submit
		// button or any request state.
		outState.putString(STATE_KEYS[0], edtEmail.getText().toString());
		outState.putString(STATE_KEYS[1], edtPassword.getText().toString());
		outState.putInt(STATE_KEYS[2], edtPassword.getInputType());
		outState.putBoolean(STATE_KEYS[4], invalidEmail);
		outState.putBoolean(STATE_KEYS[5], invalidPassword);
		outState.putString(STATE_KEYS[6], edtConfirm.getText().toString());
		outState.putBoolean(STATE_KEYS[7], invalidConfirm);
	}

	@Override
	public void restoreComponentValues(Bundle savedInstanceState) {
		// A null bundle means a fresh start, so the fields keep their layout defaults.
		if (savedInstanceState != null) {
			edtEmail.setText(savedInstanceState.getString(STATE_KEYS[0]));
			edtPassword.setText(savedInstanceState.getString(STATE_KEYS[1]));
			
			edtPassword.setInputType(savedInstanceState.getInt(STATE_KEYS[2]));
			
			// Backgrounds are rebuilt from the saved flags instead of rerunning validation, so no
			// error dialog appears on restore.
			edtEmail.setBackgroundResource(
				savedInstanceState.getBoolean(STATE_KEYS[4]) ? 
					R.drawable.bg_registration_edt_invalid :
					R.drawable.bg_registration_edt);
			edtPassword.setBackgroundResource(
				savedInstanceState.getBoolean(STATE_KEYS[5]) ?
					R.drawable.bg_registration_edt_invalid :
					R.drawable.bg_registration_edt);
			
			edtConfirm.setText(savedInstanceState.getString(STATE_KEYS[6]));
			edtConfirm.setBackgroundResource(
				savedInstanceState.getBoolean(STATE_KEYS[7]) ?
					R.drawable.bg_registration_edt_invalid :
					R.drawable.bg_registration_edt);
		}		
	}
	
	/**
	 * True only when the new-email field is both non-blank and in email format, as FormUtil judges
	 * them.
	 */
	private boolean validateEmail() {
		String email = edtEmail.getText().toString();
		
		boolean emailRequired = FormUtil.validateRequired(email);
		boolean emailValid = FormUtil.validateEmail(email);

		return emailRequired && emailValid;
	}
	
	private boolean validateRepeat() {
		String currEmail = UserUtil.getInstance(getActivity()).getLoginInfo().getEmail();
		String email = edtEmail.getText().toString();
		
		return !FormUtil.validateMatchIngoreCase(currEmail, email); 
	}
	
	/**
	 * Applies the same required and format checks as validateEmail to the confirmation field.
	 */
	private boolean validateConfirm() {
		String email = edtConfirm.getText().toString();
		
		boolean emailRequired = FormUtil.validateRequired(email);
		boolean emailValid = FormUtil.validateEmail(email);

		return emailRequired && emailValid;
	}
	
	/**
	 * True when the new email and its confirmation match, ignoring case.
	 */
	private boolean validateDiff() {
		return FormUtil.validateMatchIngoreCase(edtEmail.getText().toString(), edtConfirm.getText().toString()); 
	}
	
	private boolean validatePasswordRequired() {
		String password = edtPassword.getText().toString();
		
		return FormUtil.validateRequired(password);
	}
	
	private boolean validatePasswordFormat() {
		String password = edtPassword.getText().toString();
		
		return FormUtil.validatePassword(password);
	}
	
	/**
	 * Runs every check before building any message, then adds messages in field order and sets
	 * each field's background and invalid flag from its own checks. An empty list means the form
	 * passes. For example, with the email and confirm fields both blank, the required checks fail,
	 * but "" differs from the stored email and matches the blank confirm. The list then gets
	 * err_email_blank and cpi_err_confirmemail_blank, plus the password messages.
	 */
	private List<String> validateForm() {
		List<String> errMsgs = new ArrayList<String>();
		
		boolean email = validateEmail();
		boolean emailRepeat = validateRepeat();
		boolean confirm = validateConfirm();
		boolean emailDiff = validateDiff();
		boolean pwdRequired = validatePasswordRequired();
		boolean pwdFormat = validatePasswordFormat();
		
		if (!email) {
			errMsgs.add(getString(R.string.err_email_blank));
		}
		
		if (!emailRepeat) {
			errMsgs.add(getString(R.string.cpi_email_repeat));
		}
		
		edtEmail.setBackgroundResource((email && emailRepeat) ?
			R.drawable.bg_registration_edt : R.drawable.bg_registration_edt_invalid);
		invalidEmail = (!email || !emailRepeat);
		
		if (!confirm) {
			errMsgs.add(getString(R.string.cpi_err_confirmemail_blank));
		}
		
		if (!emailDiff) {
			errMsgs.add(getString(R.string.cpi_err_confirmemail_diff));
		}
		
		edtConfirm.setBackgroundResource((confirm && emailDiff) ?
			R.drawable.bg_registration_edt : R.drawable.bg_registration_edt_invalid);
		invalidConfirm = (!confirm || !emailDiff);
		
		// At most one password message: a blank password reports blank and never format.
		if (!pwdRequired) {
			errMsgs.add(getString(R.string.err_password_blank));
		} else if (!pwdFormat) {
			errMsgs.add(getString(R.string.err_password_format));
		}
		
		edtPassword.setBackgroundResource((pwdRequired && pwdFormat) ?
				R.drawable.bg_registration_edt : R.drawable.bg_registration_edt_invalid);
		invalidPassword = !(pwdRequired && pwdFormat);
		
		return errMsgs;
	}
	
	/**
	 * Re-authenticates with the stored current email, not the typed one, so the password is
	 * checked against the account being changed; the typed new email is read later by
	 * sendGetInfoRequest.
	 */
	private void updateProfile() {
		List<String> errMsgs = validateForm();
		
		if (errMsgs.size() == 0) {
			UserUtil userUtil = UserUtil.getInstance(getActivity());
			UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
			
			String email = loginInfo.getEmail();
			String password = edtPassword.getText().toString();
			String accessToken = loginInfo.getAccessToken();
			
			// Only the SHA-256 string of the password is sent, never the raw text.
			sendResetEmailRequest(email, SecretUtil.getSHA256String(password), accessToken);
		} else {
			FormUtil.errorDialog(getActivity(), FormUtil.getErrorMessages(errMsgs), false);
		}
	}
	
	/**
	 * Step one of the chain. Each response handler in this class resolves an error the same way: a
	 * null response gives the default error; otherwise the result code is mapped, and if that
	 * passes, the data's response code is mapped too. A null error after both checks means
	 * success.
	 */
	public void sendResetEmailRequest(final String email, String password, final String accessToken) {
		ApiHelper helper = new ApiHelper(getActivity());
		helper.login(email, password, true, true, accessToken, new Response.Listener<LoginResponse>() {

			@Override
			public void onResponse(LoginResponse response) {
				Activity activity = getActivity();
				
				if (activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
				
				UserUtil userUtil = UserUtil.getInstance(activity);
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				
				ErrorUtil.ApiError error;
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
					
					// Login info is refreshed with the current email and the fresh tokens before
					// the next step, which takes the new member id and access token from this
					// response.
					userUtil.updateLoginInfo(
						email,
						FormUtil.parseCountryCode(response.getData().getCountryCode()),
						response.getData().getPhone(),
						response.getAccessToken(),
						response.getData().getMemberToken(),
						response.getData().getMemberId(),
						response.getData().getCardNumber(),
						response.getData().isEmailVerified(),
						response.getData().isSmsVerified());
					
					sendGetInfoRequest(response.getData().getMemberId(), response.getAccessToken());
					
				} else if ("2088".equals(error.getErrorCode())) {
					userUtil.clear();
					startActivityForResult(
						new Intent(getActivity(), LoginActivity.class).putExtra("SESSION_EXPIRED", true), Constants.ACT_REQ_RELOGIN);
				} else if ("90244".equals(error.getErrorCode())) {
					userUtil.clear();
					startActivityForResult(
						new Intent(getActivity(), LoginActivity.class).putExtra("ACCOUNT_FROZEN", true), Constants.ACT_REQ_RELOGIN);
				} else {
					// The error's message string gets the error code as its format argument.
					FormUtil.errorDialog(getActivity(), String.format(getString(error.getStringId()), error.getErrorCode()), false);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError vex) {
				Activity activity = getActivity();
				
				if (activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
				
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				// The status code is passed as a string, or as an empty string when no HTTP
				// response arrived at all.
				FormUtil.networkDialog(
					activity,
					errorUtil.getNetworkError((vex.networkResponse == null)? 
						"" : String.valueOf(vex.networkResponse.statusCode)),
					false);
			}
		});
		// Volley delivers callbacks later on the main thread, so this busy-on is set before either
		// callback's busy-off.
		Activity activity = getActivity();
		if (activity != null && activity instanceof RequestStateListener) {
			((RequestStateListener) activity).onRequestStateChanged(true);
		}
	}
	
	/**
	 * Step two. The parameters pick the member to fetch, while the update request below takes its
	 * member id, card id and token from preferences.
	 */
	public void sendGetInfoRequest(int memberId, final String accessToken) {
		ApiHelper helper = new ApiHelper(getActivity());
		helper.getMemberInfo(memberId, accessToken, new Response.Listener<GetMemberInfoResponse>() {

			@Override
			public void onResponse(GetMemberInfoResponse response) {
				// The busy state is turned off first; the next request, once started, turns it on
				// again itself.
				Activity activity = getActivity();
				if (activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}

				ErrorUtil errorUtil = ErrorUtil.getInstance(getActivity());
				
				ErrorUtil.ApiError error;
				if (response == null) {
					error = ErrorUtil.ERROR_DEFAULT;
				} else {
					error = errorUtil.getApiError("GetMemberInfo", response.getResult());
				}
				
				if (error == null && response.getData() != null) {
					error = errorUtil.getApiError("GetMemberInfo", response.getData().getResponseCode());
				} else if (error == null) {
					error = ErrorUtil.ERROR_DEFAULT;
				}
				
				if (error == null) {
					if (response.getData().getMemberInfo() != null) {
						// Reads member id, card id and access token from the default shared
						// preferences, with "" and 0 when a key is absent. This accessToken
						// shadows the method parameter.
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
						String cardId = prefs.getString("PREF_LOGIN_CARD_ID", "");
						int memberId = prefs.getInt("PREF_LOGIN_MEMBER_ID", 0);
						String accessToken = prefs.getString("PREF_LOGIN_ACCESS_TOKEN", "");
						GetMemberInfoResponse.MemberCardResponseData.MemberInfo info = response.getData().getMemberInfo();
						
						// The typed email goes in as both registerEmail and email. Every other
						// field is copied from the fetched info, so the profile is sent back with
						// only the email replaced.
						sendSetInfoRequest(
							memberId,
							cardId,
							accessToken,
							edtEmail.getText().toString(),
							edtEmail.getText().toString(),
							Integer.parseInt(info.getCountryCode()),
							info.getPhone(),
							info.getDob(),
							info.getName(),
							info.getSex(),
							info.getOccupation(),
							info.getArea(),
							info.getDistrict(),
							info.isPromotion(),
							info.isPromotionSms(),
							info.isPromotionEmail(),
							info.isPromotionPhone());
						
					} else {
						// Success without member info is shown as the default error, with true
						// passed where the other dialogs pass false.
						FormUtil.errorDialog(
							getActivity(), String.format(
								getString(ErrorUtil.ERROR_DEFAULT.getStringId()), ErrorUtil.ERROR_DEFAULT.getErrorCode()), true);
					}
					
				} else {
					FormUtil.errorDialog(getActivity(), String.format(getString(error.getStringId()), error.getErrorCode()), false);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError vex) {
				Activity activity = getActivity();
				
				if (activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}

				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				FormUtil.networkDialog(
					activity,
					errorUtil.getNetworkError((vex.networkResponse == null)? 
						"" : String.valueOf(vex.networkResponse.statusCode)),
					false);
			}
		});
		
		Activity activity = getActivity();
		if (activity != null && activity instanceof RequestStateListener) {
			((RequestStateListener) activity).onRequestStateChanged(true);
		}
	}
	
	/**
	 * Step three. It sends the full profile, and on success it stores the new email locally before
	 * the verification email is requested.
	 */
	public void sendSetInfoRequest(int memberId,
								   String cardId,
								   String accessToken,
								   String registerEmail,
								   String email,
								   int countryCode,
								   String phone,
								   LocalDateTime dob,
								   String name,
								   String sex,
								   String occupation,
								   String area,
								   String district,
								   boolean promotion,
								   boolean promotionSms,
								   boolean promotionEmail,
								   boolean promotionPhone) {
		
		ApiHelper helper = new ApiHelper(getActivity());
		helper.setMemberInfo(
			memberId, cardId, accessToken, registerEmail, email, countryCode, phone, dob, name, sex, occupation,
			area, district, promotion, promotionSms, promotionEmail, promotionPhone,
			new Response.Listener<SetMemberInfoResponse>() {

			@Override
			public void onResponse(SetMemberInfoResponse response) {
				Activity activity = getActivity();
				if (activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}

				ErrorUtil errorUtil = ErrorUtil.getInstance(getActivity());
				
				ErrorUtil.ApiError error;
				if (response == null) {
					error = ErrorUtil.ERROR_DEFAULT;
				} else {
					error = errorUtil.getApiError("SetMemberInfo", response.getResult());
				}
				
				// Unlike the earlier steps, a passing result with null data is not turned into the
				// default error here.
				if (error == null && response.getData() != null) {
					error = errorUtil.getApiError("SetMemberInfo", response.getData().getResponseCode());
				}
				
				if (error == null) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
					SharedPreferences.Editor edit = prefs.edit();
					// commit writes synchronously, so PREF_LOGIN_EMAIL already holds the new
					// address when the resend request starts.
					edit.putString("PREF_LOGIN_EMAIL", edtEmail.getText().toString());
					edit.commit();
					
					resendEmailRequest();
				} else if (R.string.api_code_90225 == error.getStringId()) {
					edtEmail.setBackgroundResource(R.drawable.bg_registration_edt_invalid);
					FormUtil.errorDialog(getActivity(), String.format(getString(R.string.cpi_api_code_90225), error.getErrorCode()), false);
				} else {
					FormUtil.errorDialog(getActivity(), String.format(getString(error.getStringId()), error.getErrorCode()), false);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError vex) {
				Activity activity = getActivity();
				
				if (activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
				
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				FormUtil.networkDialog(
					activity,
					errorUtil.getNetworkError((vex.networkResponse == null)? 
						"" : String.valueOf(vex.networkResponse.statusCode)),
					false);
			}
		});
		Activity activity = getActivity();
		if (activity != null && activity instanceof RequestStateListener) {
			((RequestStateListener) activity).onRequestStateChanged(true);
		}
	}
	
	/**
	 * Step four. It takes no arguments, and the activity hears of success only when the user
	 * confirms the dialog.
	 */
	public void resendEmailRequest() {
		ApiHelper helper = new ApiHelper(getActivity());
		helper.resendEmail(new Response.Listener<ResendEmailResponse>() {

			@Override
			public void onResponse(ResendEmailResponse response) {
				Activity activity = getActivity();
				
				UserUtil userUtil = UserUtil.getInstance(activity);
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				
				ErrorUtil.ApiError error;
				if (response == null) {
					error = ErrorUtil.ERROR_DEFAULT;
				} else {
					error = errorUtil.getApiError("GenVerifyMessageStr", response.getResult());
				}
				
				if (error == null && response.getData() != null) {
					error = errorUtil.getApiError("GenVerifyMessageStr", response.getData().getResponseCode());
				}
				
				if (error == null) {
					// The dialog's confirm handler fetches the activity again instead of using the
					// one captured above.
					FormUtil.simpleDialog(
						activity, null, getString(R.string.cpi_api_code_0), R.string.common_confirm, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Activity activity = getActivity();
								if (activity != null && activity instanceof ChangeEmailFragmentListener) {
									((ChangeEmailFragmentListener) activity).onChangeEmailSuccess();
								}
							}
						});
					
				} else if ("2088".equals(error.getErrorCode())) {
					userUtil.clear();
					startActivityForResult(
						new Intent(getActivity(), LoginActivity.class).putExtra("SESSION_EXPIRED", true), Constants.ACT_REQ_RELOGIN);
				} else if ("90244".equals(error.getErrorCode())) {
					userUtil.clear();
					startActivityForResult(
						new Intent(getActivity(), LoginActivity.class).putExtra("ACCOUNT_FROZEN", true), Constants.ACT_REQ_RELOGIN);
				} else {
					FormUtil.errorDialog(getActivity(), String.format(getString(error.getStringId()), error.getErrorCode()), false);
				}
				
				// Here busy-off comes after the outcome is handled, not before, so it still runs
				// on every path of this handler.
				if (activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError vex) {
				Activity activity = getActivity();
				
				if (activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
				
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				FormUtil.networkDialog(
					activity,
					errorUtil.getNetworkError((vex.networkResponse == null)? 
						"" : String.valueOf(vex.networkResponse.statusCode)),
					false);
			}
		});
		
		// Set after enqueuing, matching the other three request methods.
		Activity activity = getActivity();
		if (activity != null && activity instanceof RequestStateListener) {
			((RequestStateListener) activity).onRequestStateChanged(true);
		}
	}
}
