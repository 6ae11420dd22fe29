/*
 * A screen that shows the wallet balance, its expiry date and a list of card history records
 * fetched from the server. The base class calls restoreApiData on resume and after the health
 * check, and swipe-to-refresh also calls it; in each case it sends the history request. A good
 * history reply refills the list, stamps the update time and then fetches the member card, whose
 * reply stores card info through UserUtil and redraws the balance via restoreComponentValues. An
 * expired session either logs in again with the stored credentials and retries the history, or
 * opens LoginActivity; a frozen account also goes to login. cancelApi removes the login, member
 * card and history requests by tag when the base class stops.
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
import android.widget.Filter;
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
import com.syviria.fans.adapter.WalletHistoryAdapter;
import com.syviria.fans.api.ApiHelper;
import com.syviria.fans.api.CardHistory;
import com.syviria.fans.api.CardHistoryResponse;
import com.syviria.fans.api.MemberCardRequest;
import com.syviria.fans.api.MemberCardResponse;
import com.syviria.fans.api.membership.LoginRequest;
import com.syviria.fans.api.membership.LoginResponse;
import com.syviria.fans.interfacz.RequestStateListener;
import com.syviria.fans.util.ErrorUtil;
import com.syviria.fans.util.FormUtil;
import com.syviria.fans.util.LogUtil;
import com.syviria.fans.util.UserUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;

// LoginRequest, MemberCardRequest, WalletHistoryRequest
public class WalletHistoryFragment extends ReloadableFragment {
	private String TAG = WalletHistoryFragment.class.getSimpleName();
	
	private SwipeRefreshLayout swipe;
	private RelativeLayout rlNothing;
	private ListView listView;
	private WalletHistoryAdapter adapter;
	/**
	 * This one list is handed to the adapter by reference and refilled in place on each good
	 * history reply.
	 */
	private List<CardHistory> historys;
	private TextView txtPointExpiry, txtAmount, txtRefresh, txtRecord, btnRefresh;
	/**
	 * Holds the local time of the last good history reply, formatted for display.
	 */
	private String lastUpdate;
	
	@Override
	protected int getGAScreenId() {
		// Returning 0 means the base class sends no screen hit for this screen.
		return 0;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtil.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
        // The list is created once per fragment instance, not once per view, so its contents
        // survive the detach and re-attach the base class does on configuration changes.
        historys = new ArrayList<CardHistory>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtil.d(TAG, "onCreateView");
		// The layout is inflated without a parent, so the root layout parameters in the XML are
		// not applied.
		View view = inflater.inflate(R.layout.activity_wallet_history, null);
		return view;
	}
	
	@Override
	public void onStop() {
		super.onStop();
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
	public void initComponents() {
		setTitle(R.string.title_wallet_history);
		swipe = (SwipeRefreshLayout) findViewById(R.id.wallet_history_list_swp);
		swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	// Swipe clears the redeem cache before reloading; the refresh button below does
            	// not.
            	new ApiHelper(getActivity()).clearRedeemCache();
                restoreApiData();
            }
        });
		swipe.setColorScheme(R.color.color_theme_bg, 
                android.R.color.white, 
                R.color.color_theme_bg, 
                android.R.color.white); 
		
		txtAmount = (TextView) findViewById(R.id.wallet_history_txt_points);
		txtPointExpiry = (TextView) findViewById(R.id.wallet_history_txt_expiry);
		rlNothing = (RelativeLayout) findViewById(R.id.wallet_history_rl_nothing);
		listView = (ListView) findViewById(R.id.wallet_history_lv);
		adapter = new WalletHistoryAdapter(getActivity());
		listView.setAdapter(adapter);
		// The "nothing" layout is shown in place of the list whenever the adapter has no items.
		listView.setEmptyView(rlNothing);
		
		txtRefresh = (TextView) findViewById(R.id.wallet_history_txt_refresh);
		txtRecord = (TextView) findViewById(R.id.wallet_history_txt_record);
		
		btnRefresh = (TextView) findViewById(R.id.wallet_history_img_refresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Calls the history request directly, with no redeem cache clear and no spinner
				// start.
				sendHistoryRequest();
			}
		});
	}

	@Override
	public void saveComponentValues(Bundle outState) {
		// Nothing is saved here, because restoreComponentValues rebuilds the balance from
		// UserUtil's stored card info.
		LogUtil.d(TAG, "saveComponentValues: " + (outState == null ? "null" : "okay"));
	}

	@Override
	public void restoreComponentValues(Bundle savedInstanceState) {
		// Reads from UserUtil, not from the Bundle, which is why the card reply can pass null.
		UserUtil userUtil = UserUtil.getInstance(getActivity());
		UserUtil.CardInfo cardInfo = userUtil.getCardInfo();
		// The format keeps two decimals and groups thousands: 1234.5 shows as "$1,234.50" and 0 as
		// "$0.00".
		DecimalFormat df = new DecimalFormat("$###,###,##0.00");
		txtAmount.setText(df.format(cardInfo.getAmount()));
		// With no expiry date stored, the expiry text is left as it was.
		if (cardInfo.getAmountExpiryDate() != null) txtPointExpiry.setText(String.format(getString(R.string.wallet_history_expiry), cardInfo.getAmountExpiryDate().toString("yyyy-MM-dd")));
	}

	@Override
	public void restoreApiData() {
		sendHistoryRequest();
	}

	@Override
	public void cancelApi() {
		RequestQueue queue = FansApplication.getInstance().getRequestQueue();
		queue.cancelAll(LoginRequest.TAG);
		queue.cancelAll(MemberCardRequest.TAG);
		// The history request is cancelled by a literal tag string, not by a class constant.
		queue.cancelAll("WalletHistoryRequest");
	}
	
	private void initListView() {
		// Filtering with an empty constraint runs the adapter's filter over the whole list, and
		// the record count shown is the count that filter returns.
		adapter.setList(historys);
        adapter.getFilter().filter("", new Filter.FilterListener() {
			@Override
			public void onFilterComplete(int count) {
				txtRecord.setText(String.format(getString(R.string.wallet_history_record), count));
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	private void initLastUpdate() {
		// The stamp uses the device's local time, not a time from the server.
		lastUpdate = LocalDateTime.now().toString("yyyy-MM-dd HH:mm:ss");
		txtRefresh.setText(String.format(getString(R.string.wallet_history_update), lastUpdate));
	}
	
	public void sendReloginRequest() {
		final UserUtil userUtil = UserUtil.getInstance(getActivity());
		UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
		final String email = loginInfo.getEmail();
		final String password = loginInfo.getPassword();
		final String accessToken = loginInfo.getAccessToken();
		// Logs in again with the email, password and access token stored by UserUtil; on success
		// it retries the history request.
		new ApiHelper(getActivity()).login(
                email, 
                password, 
				true,
				true,
				accessToken,
				new Response.Listener<LoginResponse>() {
	                public void onResponse(LoginResponse response) {
	                	// Every reply, good or bad, stops the swipe spinner and marks the activity
	                	// idle.
	                	swipe.setRefreshing(false);
	                	Activity activity = getActivity();
	                	if (activity != null && activity instanceof RequestStateListener) {
							((RequestStateListener) activity).onRequestStateChanged(false);
						}
						UserUtil userUtil = UserUtil.getInstance(activity);
		                ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
	                	// The error is found in steps: a null reply is the default error;
	                	// otherwise the top-level result is checked first, then the data's
	                	// response code; data missing after a good result is also the default
	                	// error. Only a null error after all of these counts as success.
	                	ErrorUtil.ApiError e = (response == null 
	                			? ErrorUtil.ERROR_DEFAULT 
	                			: errorUtil.getApiError("MemberLogin2", response.getResult()));
	                	if (e == null && response.getData() != null) {
	                		e = errorUtil.getApiError("MemberLogin2", response.getData().getResponseCode());
	                	} else if (e == null) {
	                		e = ErrorUtil.ERROR_DEFAULT;
	                	}
	                	if (e == null) {
	                		String countryCode = FormUtil.parseCountryCode(response.getData().getCountryCode());
	                    	userUtil.updateLoginInfo(
	                    			email, 
	                    			countryCode, 
	                    			response.getData().getPhone(), 
	                    			response.getAccessToken(), 
	                    			response.getData().getMemberToken(), 
	                    			response.getData().getMemberId(), 
	                    			response.getData().getCardNumber(), 
	                    			response.getData().isEmailVerified(),
	                    			response.getData().isSmsVerified());
	                    	// The new access token is stored first, so the retried history request
	                    	// reads it from UserUtil.
	                    	sendHistoryRequest();
	                	} else {
	                		// The stored user is cleared and login opens with ACT_REQ_RELOGIN,
	                		// which the base class sends to the hosting activity.
	                		userUtil.clear();
	                		startActivityForResult(new Intent(getActivity(), LoginActivity.class)
			        			.putExtra("SESSION_EXPIRED", true), Constants.ACT_REQ_RELOGIN);
	                	}
	                }
	            },
	            new Response.ErrorListener() {
	                public void onErrorResponse(VolleyError vex) {
	                	swipe.setRefreshing(false);
	                	Activity activity = getActivity();
	                	if (activity != null && activity instanceof RequestStateListener) {
	                		((RequestStateListener) activity).onRequestStateChanged(false);
						}
						ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
						// The dialog is chosen from the HTTP status code, or from an empty code
						// when there was no response at all.
						FormUtil.networkDialog(activity, 
				    			errorUtil.getNetworkError(vex.networkResponse == null 
				    					? "" 
				    					: String.valueOf(vex.networkResponse.statusCode)), true);
	                }
		        });
        // The activity is marked busy after the login call has been handed to ApiHelper.
        Activity activity = getActivity();
		if (activity != null && activity instanceof RequestStateListener) {
			((RequestStateListener) activity).onRequestStateChanged(true);
		}
	}
	
	public void sendHistoryRequest() {
		Activity activity = getActivity();
		UserUtil.LoginInfo loginInfo = UserUtil.getInstance(activity).getLoginInfo();
		int memberId = loginInfo.getMemberId();
		String cardId = loginInfo.getCardId();
		String accessToken = loginInfo.getAccessToken();
		ApiHelper api = new ApiHelper(activity);
		// When offline the wallet cache is left in place, and a good reply is then followed by the
		// no-connection dialog at the end of the success path.
		if (FansApplication.isNetworkAvailable(activity)) {
			api.clearWalletCache();
		}
		api.getWalletHistory(
				memberId, cardId, 
				accessToken, 
		        new Response.Listener<CardHistoryResponse>() {
		            public void onResponse(CardHistoryResponse response) {
		            	swipe.setRefreshing(false);
		            	Activity activity = getActivity();
		            	if (activity != null && activity instanceof RequestStateListener) {
	                		((RequestStateListener) activity).onRequestStateChanged(false);
						}
		            	UserUtil userUtil = UserUtil.getInstance(activity);
		                ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
		                
		                ErrorUtil.ApiError e = (response == null 
		                		? ErrorUtil.ERROR_DEFAULT 
		                		: errorUtil.getApiError("GetMemberCardMovementList", response.getResult()));
	                	// Result errors come first here too. If data is null after a good result,
	                	// that is the default error.
	                	if (e == null && response.getData() != null) {
	                		e = errorUtil.getApiError("GetMemberCardMovementList", response.getData().getResponseCode());
	                	} else if (e == null) {
	                		e = ErrorUtil.ERROR_DEFAULT;
	                	}

		        		if (e == null) {
		        			// Clearing and refilling in place keeps the adapter's list reference
		        			// valid.
		        			List<CardHistory> history = response.getData().getHistory();
		        			historys.clear();
		        			historys.addAll(history);
		        			initListView();
		    				initLastUpdate();
		    				// refresh card info
		    				sendMemberCardRequest();
		    				if (!FansApplication.isNetworkAvailable(getActivity())) {
		        				FormUtil.errorDialog(getActivity(), 
		        						getString(ErrorUtil.ERROR_NO_CONNECTION.getStringId()), 
		        						true);
		    				}
		    			}
		            	// session expired
		            	else if ("2088".equals(e.getErrorCode())) {
		            		// The user's keep-session choice decides between a silent re-login and
		            		// sending the user to the login screen.
		            		if (userUtil.getLoginInfo().isKeepSession()) {
		            			sendReloginRequest();
		            		} else {
		            			userUtil.clear();
			            		startActivityForResult(new Intent(getActivity(), LoginActivity.class)
			            			.putExtra("SESSION_EXPIRED", true), Constants.ACT_REQ_RELOGIN);
		            		}
		            	}
		            	// account frozen
		            	else if ("90244".equals(e.getErrorCode())) {
		            		userUtil.clear();
		            		startActivityForResult(new Intent(getActivity(), LoginActivity.class)
		            			.putExtra("ACCOUNT_FROZEN", true), Constants.ACT_REQ_RELOGIN);
		            	}
		            	else {
		            		// Any other API error is shown with its message string, formatted with
		            		// the error code.
		            		FormUtil.errorDialog(getActivity(), 
		        					String.format(getString(e.getStringId()), e.getErrorCode()), 
		        					true);
		            	}
		    		}
	            },
	            new Response.ErrorListener() {
	                public void onErrorResponse(VolleyError vex) {
	                	swipe.setRefreshing(false);
	                	Activity activity = getActivity();
	                	if (activity != null && activity instanceof RequestStateListener) {
	                		((RequestStateListener) activity).onRequestStateChanged(false);
						}
						ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
						FormUtil.networkDialog(activity, 
				    			errorUtil.getNetworkError(vex.networkResponse == null 
				    					? "" 
				    					: String.valueOf(vex.networkResponse.statusCode)), true);
	                }
	        });
		// The activity is marked busy only after the history call has been handed to ApiHelper.
		if (activity != null && activity instanceof RequestStateListener) {
			((RequestStateListener) activity).onRequestStateChanged(true);
		}
	}
	
	public void sendMemberCardRequest() {
		final Activity activity = getActivity();
		UserUtil.LoginInfo loginInfo = UserUtil.getInstance(activity).getLoginInfo();
		int memberId = loginInfo.getMemberId();
		String cardId = loginInfo.getCardId();
		String accessToken = loginInfo.getAccessToken();
		// No error listener is passed, so a failed card refresh shows nothing and leaves the
		// stored balance unchanged; this request also never marks the activity busy or idle.
		new ApiHelper(activity).getMemberCard(
				memberId, 
				cardId, 
				accessToken,
		        new Response.Listener<MemberCardResponse>() {
		            public void onResponse(MemberCardResponse response) {
		            	Activity activity = getActivity();
		            	UserUtil userUtil = UserUtil.getInstance(activity);
		            	ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
		            	ErrorUtil.ApiError e = (response == null 
		            			? ErrorUtil.ERROR_DEFAULT 
		            			: errorUtil.getApiError("GetMemberCard", response.getResult()));
	                	// The same stepwise error check as the history reply, keyed under
	                	// "GetMemberCard".
	                	if (e == null && response.getData() != null) {
	                		e = errorUtil.getApiError("GetMemberCard", response.getData().getResponseCode());
	                	} else if (e == null) {
	                		e = ErrorUtil.ERROR_DEFAULT;
	                	}
		            	if (e == null) {
		            		MemberCardResponse.MemberCardResponseData.MemberCard card = response.getData().getMemberCard();
	                    	userUtil.updateCardInfo(
	                    			response.getData().getCardNumber(), 
	                    			card.getMemberName(), 
	                    			card.getQrCode(), 
	                    			card.getPoints(), 
	                    			card.getAmount(), 
	                    			card.getPointExpiryDate(), 
	                    			card.getAmountExpiryDate(), 
	                    			card.getUpdateDate(),
	                    			card.isAllowOfflineQrCode());
	                    	// Redraws the balance and expiry from the card info just stored; the
	                    	// Bundle is not read, so null is passed.
	                    	restoreComponentValues(null);
	            		}
		        	}
	            },
	            null);
	}
	
}
