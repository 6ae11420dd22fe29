/*
 * Runs a password-change form with current, new and confirm fields, each with a tap target that
 * shows or hides its text. The action-bar button runs validateForm, which collects error messages
 * in a fixed order and paints field backgrounds; an empty list sends a reset request through the
 * shared Volley queue, and any other list is shown in one dialog. The response handler either
 * shows a success dialog that calls back to the hosting activity, opens LoginActivity for two
 * specific error codes, or shows a formatted error. If the hosting activity implements
 * RequestStateListener, it is told when a request starts and ends. Field text, input types and
 * invalid flags survive recreation through the saveComponentValues and restoreComponentValues
 * pair.
 */
package com.syviria.fans.fragment;

import android.app.Activity;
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
import com.syviria.fans.api.membership.LoginRequest;
import com.syviria.fans.api.membership.LoginResponse;
import com.syviria.fans.api.membership.ResetPasswordRequest;
import com.syviria.fans.api.membership.ResetPasswordResponse;
import com.syviria.fans.interfacz.RequestStateListener;
import com.syviria.fans.util.ErrorUtil;
import com.syviria.fans.util.FormUtil;
import com.syviria.fans.util.LogUtil;
import com.syviria.fans.util.UserUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The fields are looked up in initComponents, so every method that touches edtCurrent, edtNew,
 * edtConfirm or the rl views must run after it.
 */
public class ChangePasswordFragment extends ReloadableFragment {
	private static final String TAG = ChangePasswordFragment.class.getSimpleName();

	/**
	 * Keys are used by position, so saveComponentValues and restoreComponentValues must use the
	 * same index for each value; reordering this array changes which value each index stores.
	 */
	private static final String[] STATE_KEYS = {
		"CURRENT",
		"NEW",
		"CURRENT_VISIBLE",
		"NEW_VISIBLE",
		"INVALID_CURRENT",
		"INVALID_NEW",
		"CONFIRM",
		"CONFIRM_VISIBLE",
		"INVALID_CONFIRM"
	};

	private Button btnSubmit;
	private EditText edtCurrent, edtNew, edtConfirm;
	private View rlCurrent, rlNew, rlConfirm;
	/**
	 * The flags record which fields last got the invalid background, so the error look can be
	 * saved and repainted after recreation.
	 */
	private boolean invalidCurrent = false, invalidNew = false, invalidConfirm = false;

	@Override
	protected int getGAScreenId() {
		return R.string.ga_screen_change_password;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and the submit button never exists.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtil.d(TAG, "onCreateView");

		View view = inflater.inflate(R.layout.activity_change_password, null);
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		LogUtil.d(TAG, "onCreateOptionsMenu");

		// Clearing first drops whatever the menu already held, so the update menu's action view is
		// item 0 for the lookup below.
		menu.clear();
		inflater.inflate(R.menu.update, menu);

		// This assumes the first item of R.menu.update has an action view containing
		// actionbar_update; any other layout gives a null or wrong view here.
		btnSubmit = (Button) menu.getItem(0).getActionView().findViewById(R.id.actionbar_update);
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
		// Both tags are cancelled because a reset can be preceded by a re-login, and either may
		// still be pending when the screen goes away.
		RequestQueue queue = FansApplication.getInstance().getRequestQueue();
		queue.cancelAll(LoginRequest.TAG);
		queue.cancelAll(ResetPasswordRequest.TAG);
	}

	@Override
	public void initComponents() {
		setTitle(R.string.title_profile);

		edtCurrent = (EditText) findViewById(R.id.change_password_edt_current);
		edtNew = (EditText) findViewById(R.id.change_password_edt_new);
		edtConfirm = (EditText) findViewById(R.id.change_password_edt_confirm);

		rlCurrent = findViewById(R.id.change_password_rl_current);
		rlCurrent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// The edit text's height is 0 until it has been measured, so the listener waits
				// until the height is positive and then stays attached for later layout passes.
				int height = edtCurrent.getMeasuredHeight();
				if (height > 0) {
					// The toggle area becomes a square as tall as the field and sits at its
					// parent's right edge; for example, a 96 px field gives a 96 by 96 toggle.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(height, height);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
					rlCurrent.setLayoutParams(params);
					// The listener is removed only after a successful resize, so the sizing runs
					// once per view.
					rlCurrent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});
		rlCurrent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping flips the field between visible and masked: HideReturns goes to
				// Password, and anything else, including the first state set by the layout, goes
				// to HideReturns; the same logic is repeated for the new and confirm fields.
				edtCurrent.setTransformationMethod(
					edtCurrent.getTransformationMethod() instanceof HideReturnsTransformationMethod
						? PasswordTransformationMethod.getInstance()
								: HideReturnsTransformationMethod.getInstance());
				edtCurrent.invalidate();
			}
		});

		rlNew = findViewById(R.id.change_password_rl_new);
		rlNew.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				int height = edtNew.getMeasuredHeight();
				if (height > 0) {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(height, height);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
					rlNew.setLayoutParams(params);
					rlNew.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});
		rlNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				edtNew.setTransformationMethod(
					edtNew.getTransformationMethod() instanceof HideReturnsTransformationMethod
						? PasswordTransformationMethod.getInstance()
								: HideReturnsTransformationMethod.getInstance());
				edtNew.invalidate();
			}
		});

		rlConfirm = findViewById(R.id.change_password_rl_confirm);
		rlConfirm.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				int height = edtConfirm.getMeasuredHeight();
				if (height > 0) {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(height, height);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
					rlConfirm.setLayoutParams(params);
					rlConfirm.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});
		rlConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				edtConfirm.setTransformationMethod(
					edtConfirm.getTransformationMethod() instanceof HideReturnsTransformationMethod
						? PasswordTransformationMethod.getInstance()
								: HideReturnsTransformationMethod.getInstance());
				edtConfirm.invalidate();
			}
		});

		// The keyboard is hidden after setup so the form opens without focus pulling up the
		// keyboard.
		FansApplication.hideKeyboard(getActivity());
	}

	@Override
	public void saveComponentValues(Bundle outState) {
		LogUtil.d(TAG, "saveComponentValues: " + (outState == null ? "null" : "okay"));
		// Assumes initComponents has already run, since the edit texts are dereferenced without
		// null checks, as is outState.
		outState.putString(STATE_KEYS[0], edtCurrent.getText().toString());
		outState.putString(STATE_KEYS[1], edtNew.getText().toString());
		outState.putInt(STATE_KEYS[2], edtCurrent.getInputType());
		outState.putInt(STATE_KEYS[3], edtNew.getInputType());
		outState.putBoolean(STATE_KEYS[4], invalidCurrent);
		outState.putBoolean(STATE_KEYS[5], invalidNew);
		outState.putString(STATE_KEYS[6], edtConfirm.getText().toString());
		outState.putInt(STATE_KEYS[7], edtConfirm.getInputType());
		outState.putBoolean(STATE_KEYS[8], invalidConfirm);
	}

	@Override
	public void restoreComponentValues(Bundle savedInstanceState) {
		// With no saved bundle, the fields keep whatever the layout gave them.
		if (savedInstanceState != null) {
			edtCurrent.setText(savedInstanceState.getString(STATE_KEYS[0]));
			edtNew.setText(savedInstanceState.getString(STATE_KEYS[1]));
			edtCurrent.setInputType(savedInstanceState.getInt(STATE_KEYS[2]));
			edtNew.setInputType(savedInstanceState.getInt(STATE_KEYS[3]));
			// The background comes from the saved flag rather than from a fresh validation, so a
			// field shows red again only if it was red when saved.
			edtCurrent.setBackgroundResource(savedInstanceState.getBoolean(STATE_KEYS[4])
					? R.drawable.bg_registration_edt_invalid
							: R.drawable.bg_registration_edt);
			edtNew.setBackgroundResource(savedInstanceState.getBoolean(STATE_KEYS[5])
					? R.drawable.bg_registration_edt_invalid
							: R.drawable.bg_registration_edt);

			edtConfirm.setText(savedInstanceState.getString(STATE_KEYS[6]));
			edtConfirm.setInputType(savedInstanceState.getInt(STATE_KEYS[7]));
			edtConfirm.setBackgroundResource(
					savedInstanceState.getBoolean(STATE_KEYS[8])
						? R.drawable.bg_registration_edt_invalid
							: R.drawable.bg_registration_edt);
		}
	}

	/**
	 * Sets invalidCurrent as a side effect, so calling it also changes what saveComponentValues
	 * later stores.
	 */
	private boolean validateCurrent() {
		boolean isValid = FormUtil.validateRequired(
				edtCurrent.getText().toString());
		invalidCurrent = !isValid;
		return isValid;
	}

	private boolean validateNew() {
		boolean isRequired = FormUtil.validateRequired(
				edtNew.getText().toString());
		boolean isFormatValid = FormUtil.validatePassword(
				edtNew.getText().toString());
		invalidNew = (!isRequired || !isFormatValid);
		return isRequired && isFormatValid;
	}

	/**
	 * These two checks are kept separate so validateForm can tell a blank new password from a
	 * badly formatted one and add only the matching message.
	 */
	private boolean validateNewRequired() {
		return FormUtil.validateRequired(edtNew.getText().toString());
	}

	private boolean validateNewFormat() {
		return FormUtil.validatePassword(edtNew.getText().toString());
	}

	/**
	 * The confirm field passes only when it is both filled and in the password format under
	 * FormUtil's rules; equality with the new password is checked separately by validateSame.
	 */
	private boolean validateConfirm() {
		boolean isRequired = FormUtil.validateRequired(
				edtConfirm.getText().toString());
		boolean isFormatValid = FormUtil.validatePassword(
				edtConfirm.getText().toString());
		return isRequired && isFormatValid;
	}

	// check "new" does not equal to "current" (both blank also passes)
	private boolean validateRepeat() {
		String current = edtCurrent.getText().toString();
		String neww = edtNew.getText().toString();
		// The both-empty case is let through so a blank form reports only the blank-field
		// messages, not a repeat error as well.
		return (current.isEmpty() && neww.isEmpty()) || !FormUtil.validateMatch(current, neww);
	}

	// check "new" equals to "confirm"
	private boolean validateSame() {
		String neww = edtNew.getText().toString();
		String confirm = edtConfirm.getText().toString();
		return FormUtil.validateMatch(neww, confirm);
	}


	/**
	 * Every check runs before any message is added, so the messages always come out in the same
	 * order: current blank, new blank or format (never both), confirm blank, mismatch, repeat. For
	 * example, if the current and new passwords match and confirm equals new, only the repeat
	 * message is added, and both the new and confirm fields turn red.
	 */
	private List<String> validateForm() {
		List<String> errMsgs = new ArrayList<String>();
		boolean isCurrentValid = validateCurrent();
		boolean isNewRequired = validateNewRequired();
		boolean isNewFormat = validateNewFormat();
		boolean isNewValid = (isNewRequired && isNewFormat);
		boolean isConfirmValid = validateConfirm();
		boolean isSameValid = validateSame();
		boolean isRepeatValid = validateRepeat();

		// The current field's check is independent of the others, so a blank current password
		// still lets the new-password checks add their own messages.
		if (!isCurrentValid) {
			errMsgs.add(getString(R.string.cpw_err_currentpassword_blank)); }

			invalidNew = (!isNewValid);
			// Exactly one new-password message is added at most: the blank message takes priority,
			// so an empty field never also gets a format error.
			if (!isNewRequired) {
				errMsgs.add(getString(R.string.cpw_err_newpassword_blank)); }
				else if (!isNewFormat) {
					errMsgs.add(getString(R.string.cpw_err_newpassword_format)); }

					// A filled confirm that fails the format is reported by the new password's
					// format message or by the mismatch message below.
					if (!isConfirmValid && edtConfirm.getText().length() == 0) {
						errMsgs.add(getString(R.string.cpw_err_confirmpassword_blank)); }

						if (!isSameValid) {
							errMsgs.add(getString(R.string.cpw_err_confirmpassword_diff));
						}

						if (!isRepeatValid) {
							errMsgs.add(getString(R.string.cpw_err_newpassword_repeat));
						}

						// Each background is set from this run's results, so a field that was red
						// but now passes goes back to the normal drawable.
						edtCurrent.setBackgroundResource(isCurrentValid
								? R.drawable.bg_registration_edt
										: R.drawable.bg_registration_edt_invalid);
						invalidCurrent = !isCurrentValid;

						// The new field is painted invalid for its own format failure and also for
						// a mismatch with confirm or a repeat of the current password.
						edtNew.setBackgroundResource(isNewValid && isSameValid && isRepeatValid
								? R.drawable.bg_registration_edt
										: R.drawable.bg_registration_edt_invalid);
						invalidNew = !isNewValid || !isSameValid || !isRepeatValid;

						// The confirm field uses the same condition as the new field, so the two
						// are always painted alike; its own blank state affects only the messages
						// above.
						edtConfirm.setBackgroundResource(!isNewValid || !isSameValid || !isRepeatValid
								? R.drawable.bg_registration_edt_invalid
										: R.drawable.bg_registration_edt);
						invalidConfirm = (!isNewValid || !isSameValid || !isRepeatValid);

						return errMsgs;
	}

	/**
	 * The request is sent only when validateForm returns no messages; otherwise all messages go
	 * into a single dialog built by FormUtil.getErrorMessages.
	 */
	private void updateProfile() {
		List<String> errMsgs = validateForm();
		if (errMsgs.size() == 0) {
			FansApplication.hideKeyboard(getActivity());
			sendResetPasswordRequest();
		} else {
			FormUtil.errorDialog(getActivity(), FormUtil.getErrorMessages(errMsgs), false);
		}
	}

	/**
	 * Logs in again with the stored credentials and token; a successful login refreshes the stored
	 * login info and then retries the reset, and an API error clears the user and sends them to
	 * LoginActivity.
	 */
	public void sendReloginRequest() {
		final UserUtil userUtil = UserUtil.getInstance(getActivity());
		UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
		final String email = loginInfo.getEmail();
		String password = loginInfo.getPassword();
		String accessToken = loginInfo.getAccessToken();
		// The busy state is raised only after the login call has been set up; both listeners lower
		// it when a response or error arrives.
		new ApiHelper(getActivity()).login(email, password, true, true, accessToken,
				new Response.Listener<LoginResponse>() {
			@Override
			public void onResponse(final LoginResponse response) {
				Activity activity = getActivity();
				if (activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}

				UserUtil userUtil = UserUtil.getInstance(activity);
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				// The error comes from the top-level result first; if that is clean, the data
				// block's response code is checked, and a missing data block is treated as
				// ERROR_DEFAULT.
				ErrorUtil.ApiError error = (response == null)
						? ErrorUtil.ERROR_DEFAULT
								: errorUtil.getApiError("MemberLogin2", response.getResult());
				if (error == null && response.getData() != null) {
					error = errorUtil.getApiError("MemberLogin2", response.getData().getResponseCode()); }
				else if (error == null) {
					error = ErrorUtil.ERROR_DEFAULT; }

					// With a null response or a missing data block the error is ERROR_DEFAULT, so
					// reaching here means both are present. It still assumes getMemberId() is
					// non-null before unboxing.
					if (error == null) {
						userUtil.updateLoginInfo(email,
								FormUtil.parseCountryCode(response.getData().getCountryCode()),
								response.getData().getPhone(),
								response.getAccessToken(),
								response.getData().getMemberToken(),
								response.getData().getMemberId().intValue(),
								response.getData().getCardNumber(),
								response.getData().isEmailVerified(),
								response.getData().isSmsVerified());
						// The retry reads the member id and access token from shared preferences,
						// so it relies on updateLoginInfo having stored them there first.
						sendResetPasswordRequest();
					} else {
						// Any login error ends the session: stored user data is cleared and the
						// result returns under ACT_REQ_RELOGIN.
						userUtil.clear();
						startActivityForResult(
								new Intent(getActivity(), LoginActivity.class)
								.putExtra("SESSION_EXPIRED", true),
								Constants.ACT_REQ_RELOGIN);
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
				// When there is no HTTP response, such as on a timeout, the status passed to
				// getNetworkError is an empty string instead of a code.
				FormUtil.networkDialog(activity, errorUtil.getNetworkError(
						(vex.networkResponse == null)
						? "" : String.valueOf(vex.networkResponse.statusCode)), false);
			}
		});

		Activity activity = getActivity();
		if (activity != null && activity instanceof RequestStateListener) {
			((RequestStateListener) activity).onRequestStateChanged(true);
		}
	}

	/**
	 * Sends the change using the member id and access token from default shared preferences and
	 * the old and new passwords as typed.
	 */
	private void sendResetPasswordRequest() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		int memberId = sp.getInt("PREF_LOGIN_MEMBER_ID", 0);
		String accessToken = sp.getString("PREF_LOGIN_ACCESS_TOKEN", "");
		String oldPw = edtCurrent.getText().toString();
		String newPw = edtNew.getText().toString();

		// Parameters are read at send time, so edits made while the request is pending do not
		// affect it.
		HashMap<String, String> params = ResetPasswordRequest.getParams(memberId, accessToken, oldPw, newPw);
		ResetPasswordRequest request = new ResetPasswordRequest(getString(Constants.API), params,
				new Response.Listener<ResetPasswordResponse>() {
			@Override
			public void onResponse(final ResetPasswordResponse response) {
				Activity activity = getActivity();
				UserUtil userUtil = UserUtil.getInstance(activity);
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				ErrorUtil.ApiError error = (response == null)
						? ErrorUtil.ERROR_DEFAULT
								: errorUtil.getApiError("ResetMemberPassword_New2", response.getResult());
				// Unlike the re-login handler, a response with a clean result and no data block
				// leaves error null, which leads to the success branch.
				if (error == null && response.getData() != null) {
					error = errorUtil.getApiError("ResetMemberPassword_New2", response.getData().getResponseCode()); }

					if (error == null) {
						// The host is told about success only when the user taps the confirm
						// button, and only if it implements ChangePasswordFragmentListener.
						FormUtil.simpleDialog(getActivity(), null,
								getString(R.string.cpw_api_code_0),
								R.string.common_confirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										Activity activity = getActivity();
										if (activity != null && activity instanceof ChangePasswordFragmentListener) {
											((ChangePasswordFragmentListener) activity).onChangePasswordSuccess();
										}
									}
								});
					} else if ("2088".equals(error.getErrorCode())) {
						// Both listed error codes clear the stored user and open LoginActivity for
						// result under ACT_REQ_RELOGIN; they differ only in the boolean extra they
						// set.
						userUtil.clear();
						startActivityForResult(
								new Intent(getActivity(), LoginActivity.class)
								.putExtra("SESSION_EXPIRED", true),
								Constants.ACT_REQ_RELOGIN);
					} else if ("90244".equals(error.getErrorCode())) {
						userUtil.clear();
						startActivityForResult(
								new Intent(getActivity(), LoginActivity.class)
								.putExtra("ACCOUNT_FROZEN", true),
								Constants.ACT_REQ_RELOGIN);
					} else {
						// The error's string resource is a format pattern that receives the error
						// code, so each message can show the code that caused it.
						FormUtil.errorDialog(getActivity(),
								String.format(getString(error.getStringId()), error.getErrorCode()), false);
					}
					// On this path the busy state is lowered after the dialog or navigation has
					// started; in the network-error listener it is lowered first.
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
				FormUtil.networkDialog(activity, errorUtil.getNetworkError(
						(vex.networkResponse == null)
						? "" : String.valueOf(vex.networkResponse.statusCode)), false);
			}
		});
		RequestQueue queue = FansApplication.getInstance().getRequestQueue();
		// Any pending reset request under the same tag is dropped before adding, so a second tap
		// does not leave two resets in flight.
		queue.cancelAll(ResetPasswordRequest.TAG);
		queue.add(request);

		// The busy state is raised after the request is queued; each response and error path
		// lowers it again.
		Activity activity = getActivity();
		if (activity != null && activity instanceof RequestStateListener) {
			((RequestStateListener) activity).onRequestStateChanged(true);
		}
	}

	/**
	 * Hosting activities implement this to react once the user confirms the success dialog.
	 */
	public interface ChangePasswordFragmentListener {
		public void onChangePasswordSuccess();
	}
}
