/*
 * Shows a member's point balance and card movement history in a swipe-refreshable list, and
 * handles an expired session by logging in again or sending the user to the login screen. A swipe
 * or the refresh button runs sendHistoryRequest. On success it refills the shared historys list,
 * rebinds the adapter, stamps the update time and then calls sendPointRequest, which shows one or
 * two point buckets with expiry dates. The history and relogin requests mark the host activity
 * busy through RequestStateListener, and their handlers clear that flag and stop the swipe
 * spinner. cancelApi drops queued requests by tag.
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
import com.syviria.fans.adapter.PointHistoryAdapter;
import com.syviria.fans.api.ApiHelper;
import com.syviria.fans.api.CardHistory;
import com.syviria.fans.api.CardHistoryResponse;
import com.syviria.fans.api.MemberCardRequest;
import com.syviria.fans.api.MemberPoint;
import com.syviria.fans.api.MemberPointRequest;
import com.syviria.fans.api.MemberPointResponse;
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

public class PointHistoryFragment extends ReloadableFragment {

	private String TAG = PointHistoryFragment.class.getSimpleName();
	
	private SwipeRefreshLayout swipe;
	private View llSingle;
	private TextView txtPoint0;
	private TextView txtPoint0Expiry;
	private View llDouble;
	private TextView txtPoints;
	private TextView txtPoint1;
	private TextView txtPoint1Expiry;
	private TextView txtPoint2;
	private TextView txtPoint2Expiry;
	private TextView btnRefresh;
	private RelativeLayout rlNothing;
	private ListView listView;
	private PointHistoryAdapter adapter;
	
	private TextView txtRefresh;
	private TextView txtRecord;
	
	/**
	 * Backing list for the adapter, owned by this fragment. Each successful history response
	 * clears and refills this same instance rather than replacing it, and initListView hands it to
	 * the adapter again.
	 */
	private List<CardHistory> historys;
	
	/**
	 * Local time of the last successful history load, in the form yyyy-MM-dd HH:mm:ss with a
	 * 24-hour clock; it is only written, in initLastUpdate.
	 */
	private String lastUpdate;
	
	@Override
	protected int getGAScreenId() {
		return 0;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtil.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		// Allocated once per fragment instance, so later refreshes reuse it.
		historys = new ArrayList<>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		LogUtil.d(TAG, "onCreateView");
		// The layout is inflated with a null parent, so its root layout attributes are not
		// resolved against the container.
		View view = inflater.inflate(R.layout.activity_point_history, null);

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
		setTitle(R.string.title_point_history);
		
		swipe = (SwipeRefreshLayout) findViewById(R.id.point_history_list_swp);
		// A swipe clears the redeem cache before reloading. The spinner is stopped by the history,
		// or relogin, success or error handler, not here.
		swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// clear API cache
				ApiHelper api = new ApiHelper(getActivity());
				api.clearRedeemCache();
				// make API call
				restoreApiData();
			}
		});
		swipe.setColorScheme(R.color.color_theme_bg, android.R.color.white,
				R.color.color_theme_bg, android.R.color.white);
		
		llSingle = findViewById(R.id.point_history_ll_single);
		txtPoint0 = (TextView) findViewById(R.id.point_history_txt_point0);
		txtPoint0Expiry = (TextView) findViewById(R.id.point_history_txt_expiry0);
		llDouble = findViewById(R.id.point_history_ll_double);
		txtPoints = (TextView) findViewById(R.id.point_history_txt_points);
		txtPoint1 = (TextView) findViewById(R.id.point_history_txt_point1);
		txtPoint1Expiry = (TextView) findViewById(R.id.point_history_txt_expiry1);
		txtPoint2 = (TextView) findViewById(R.id.point_history_txt_point2);
		txtPoint2Expiry = (TextView) findViewById(R.id.point_history_txt_expiry2);
		rlNothing = (RelativeLayout) findViewById(R.id.point_history_rl_nothing);
		listView = (ListView) findViewById(R.id.point_history_lv);
		
		adapter = new PointHistoryAdapter(getActivity());
		listView.setAdapter(adapter);
		// When the adapter reports zero items, rlNothing is shown in place of the list.
		listView.setEmptyView(rlNothing);
		
		txtRefresh = (TextView) findViewById(R.id.point_history_txt_refresh);
		txtRecord = (TextView) findViewById(R.id.point_history_txt_record);
		btnRefresh = (TextView) findViewById(R.id.point_history_img_refresh);
		// Unlike a swipe, the button goes straight to the history request without clearing the
		// redeem cache.
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendHistoryRequest();
			}
		});
	}
	
	@Override
	public void saveComponentValues(Bundle outState) {
		LogUtil.d(TAG, "saveComponentValues: " + (outState == null ? "null" : "okay"));
	}

	@Override
	public void restoreComponentValues(Bundle savedInstanceState) {
		// get current value
		UserUtil user = UserUtil.getInstance(getActivity());
		// A logged-out user keeps 0, so both total fields show "0".
		int points = 0;
		if (user.isLogin()) {
			points = user.getCardInfo().getPoints();
		}
		
		// Groups digits in threes with at least one digit, e.g. 1234567 becomes "1,234,567" and 0
		// becomes "0"; the separator follows the default locale.
		String pointFormat = "###,###,##0";
		DecimalFormat formatter = new DecimalFormat(pointFormat);
		// Both the single and double layouts get the cached total here; sendPointRequest later
		// decides which layout is visible.
		txtPoint0.setText(formatter.format(points));
		txtPoints.setText(formatter.format(points));
	}
	
	@Override
	public void restoreApiData() {
		sendHistoryRequest();
	}
	
	@Override
	public void cancelApi() {
		// Volley cancels every queued request carrying each tag, so their callbacks are not
		// delivered after the fragment cancels them.
		RequestQueue queue = FansApplication.getInstance().getRequestQueue();
		queue.cancelAll(LoginRequest.TAG);
		queue.cancelAll(MemberCardRequest.TAG);
		queue.cancelAll("PointHistoryRequest");
		queue.cancelAll(MemberPointRequest.TAG);
	}
	
	private void initListView() {
		adapter.setList(historys);
		// An empty constraint is used to run the filter; the record label uses the count the
		// filter reports, e.g. 12 rows formatted into point_history_record.
		adapter.getFilter().filter("", new Filter.FilterListener() {
			@Override
			public void onFilterComplete(int count) {
				txtRecord.setText(
					String.format(getString(R.string.point_history_record), count));
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	private void initLastUpdate() {
		LocalDateTime now = LocalDateTime.now();
		// Joda's pattern uses HH, so the time is on a 24-hour clock.
		lastUpdate = now.toString("yyyy-MM-dd HH:mm:ss");
		txtRefresh.setText(String.format(getString(R.string.point_history_update), lastUpdate));
	}

	public void sendReloginRequest() {
		UserUtil user = UserUtil.getInstance(getActivity());
		UserUtil.LoginInfo loginInfo = user.getLoginInfo();
		final String email = loginInfo.getEmail();
		String password = loginInfo.getPassword();
		// The stored access token is passed to login as the refresh token argument.
		final String cachedRefreshToken = loginInfo.getAccessToken();
		// send request
		ApiHelper api = new ApiHelper(getActivity());
		api.login(email, password, true, true, cachedRefreshToken, new Response.Listener<LoginResponse>() {
			@Override
			public void onResponse(LoginResponse response) {
				swipe.setRefreshing(false);
				
				Activity activity = getActivity();
				if (activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
				
				UserUtil user = UserUtil.getInstance(activity);
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				ErrorUtil.ApiError ae = null;
				// The same two-step check as the history call: the top-level result code is mapped
				// first, then the data's response code.
				if (response == null) {
					ae = ErrorUtil.ERROR_DEFAULT;
				} else {
					ae = errorUtil.getApiError("MemberLogin2", response.getResult());
				}
				// Same null-short-circuit as the history call: a null response never reaches
				// getData(), and null data counts as the default error.
				if (ae == null && response.getData() != null) {
					ae = errorUtil.getApiError("MemberLogin2", 
							response.getData().getResponseCode());
				} else if (ae == null) {
					ae = ErrorUtil.ERROR_DEFAULT;
				}
				
				// Only when both codes map to no error is the login info saved and the history
				// request retried with the new tokens.
				if (ae == null) {
					user.updateLoginInfo(email, FormUtil.parseCountryCode(response.getData().getCountryCode()), 
							response.getData().getPhone(), response.getAccessToken(), 
							response.getData().getMemberToken(), response.getData().getMemberId(), 
							response.getData().getCardNumber(), response.getData().isEmailVerified(), 
							response.getData().isSmsVerified());
					
					sendHistoryRequest();
				} else {
					// clear tokens
					user.clear();
					
					// A failed relogin clears the stored session and starts LoginActivity with
					// SESSION_EXPIRED; its result comes back under ACT_REQ_RELOGIN.
					Intent intent = new Intent(getActivity(), LoginActivity.class)
						.putExtra("SESSION_EXPIRED", true);
					startActivityForResult(intent, Constants.ACT_REQ_RELOGIN);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError vex) {
				swipe.setRefreshing(false);
				
				Activity activity = getActivity();
				if (activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
				
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				// Passes the HTTP status code as a string, or "" when Volley got no network
				// response (for example a timeout).
				FormUtil.networkDialog(activity, errorUtil.getNetworkError(
					vex.networkResponse == null ? "" : 
						String.valueOf(vex.networkResponse.statusCode)), true);
			}
		});
		
		// The busy flag is raised only after the request is queued; the success and error handlers
		// lower it.
		Activity activity = getActivity();
		if (activity != null && activity instanceof RequestStateListener) {
			((RequestStateListener) activity).onRequestStateChanged(true);
		}
	}
	
	public void sendHistoryRequest() {
		Activity activity = getActivity();
		
		UserUtil user = UserUtil.getInstance(activity);
		UserUtil.LoginInfo loginInfo = user.getLoginInfo();
		int memberId = loginInfo.getMemberId();
		String cardId = loginInfo.getCardId();
		String accessToken = loginInfo.getAccessToken();
		
		ApiHelper api = new ApiHelper(activity);
		// The point cache is cleared only when the network is up, so offline the cached point data
		// is kept.
		if (FansApplication.isNetworkAvailable(activity)) {
			api.clearPointCache();
		}
		api.getPointHistory(memberId, cardId, accessToken, new Response.Listener<CardHistoryResponse>() {
			@Override
			public void onResponse(CardHistoryResponse response) {
				// Stops the swipe spinner and clears the busy flag before any branch, so every
				// outcome, error dialogs included, ends the loading state.
				swipe.setRefreshing(false);
				
				Activity activity = getActivity();
				if (activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
				
				UserUtil user = UserUtil.getInstance(activity);
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				ErrorUtil.ApiError ae = null;
				if (response == null) {
					ae = ErrorUtil.ERROR_DEFAULT;
				} else {
					ae = errorUtil.getApiError("GetMemberCardMovementList", response.getResult());
				}
				// A null response already produced ERROR_DEFAULT, so getData() is only reached
				// when response is non-null; a null data object counts as the default error.
				if (ae == null && response.getData() != null) {
					ae = errorUtil.getApiError("GetMemberCardMovementList", 
							response.getData().getResponseCode());
				} else if (ae == null) {
					ae = ErrorUtil.ERROR_DEFAULT;
				}
				
				if (ae == null) {
					// Success: refill the list, rebind, stamp the update time, then chain the
					// point request. An offline device still gets a no-connection dialog after the
					// list is shown.
					List<CardHistory> history = response.getData().getHistory();
					historys.clear();
					historys.addAll(history);
					initListView();
					initLastUpdate();
					sendPointRequest();
					if (!FansApplication.isNetworkAvailable(getActivity())) {
						FormUtil.errorDialog(getActivity(), 
								getString(ErrorUtil.ERROR_NO_CONNECTION.getStringId()), true);
					}
				} else if ("2088".equals(ae.getErrorCode())) {
					if (user.getLoginInfo().isKeepSession()) {
						sendReloginRequest();	
					} else {
						// clear tokens
						user.clear();
						
						Intent intent = new Intent(getActivity(), LoginActivity.class)
							.putExtra("SESSION_EXPIRED", true);
						startActivityForResult(intent, Constants.ACT_REQ_RELOGIN);
					}
				} 
				// Account frozen
				else if ("90244".equals(ae.getErrorCode())) {
					// clear tokens
					user.clear();
					
					// Clears the session and opens LoginActivity with ACCOUNT_FROZEN instead of
					// SESSION_EXPIRED.
					Intent intent = new Intent(getActivity(), LoginActivity.class)
						.putExtra("ACCOUNT_FROZEN", true);
					startActivityForResult(intent, Constants.ACT_REQ_RELOGIN);
				} else {
					// Any other error shows its message string, formatted with the error code.
					FormUtil.errorDialog(getActivity(), 
						String.format(getString(ae.getStringId()), 
						ae.getErrorCode()), true);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError vex) {
				swipe.setRefreshing(false);
				
				Activity activity = getActivity();
				if (activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
				
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				FormUtil.networkDialog(activity, errorUtil.getNetworkError(
					vex.networkResponse == null ? "" : 
						String.valueOf(vex.networkResponse.statusCode)), true);
			}
		});
		
		if (activity != null && activity instanceof RequestStateListener) {
			((RequestStateListener) activity).onRequestStateChanged(true);
		}
	}
	
	public void sendPointRequest() {
		Activity activity = getActivity();
		
		UserUtil user = UserUtil.getInstance(activity);
		UserUtil.LoginInfo loginInfo = user.getLoginInfo();
		int memberId = loginInfo.getMemberId();
		String cardId = loginInfo.getCardId();
		String accessToken = loginInfo.getAccessToken();
		
		ApiHelper api = new ApiHelper(activity);
		// This handler leaves the spinner and busy flag alone, because the history handler that
		// chains this call has already reset them.
		api.getMemberPoint(memberId, cardId, accessToken, 
				new Response.Listener<MemberPointResponse>() {
			@Override
			public void onResponse(MemberPointResponse response) {
				Activity activity = getActivity();
				
				ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
				ErrorUtil.ApiError ae = null;
				// Same result-then-data-code check as the other handlers. On any error nothing is
				// changed, so the cached totals stay visible.
				if (response == null) {
					ae = ErrorUtil.ERROR_DEFAULT;
				} else {
					ae = errorUtil.getApiError("GetMemberCardPointDetail", response.getResult());
				}
				if (ae == null && response.getData() != null) {
					ae = errorUtil.getApiError("GetMemberCardPointDetail", 
							response.getData().getResponseCode());
				} else if (ae == null) {
					ae = ErrorUtil.ERROR_DEFAULT;
				}
				
				if (ae == null) {
					List<MemberPoint> points = response.getData().getPoints();
					// Two or more buckets: the first two fill the double layout and any others are
					// ignored. For example, [500 with an expiry, 300 without] shows "500", "300"
					// and "-" as the second expiry.
					if (points.size() > 1) {
						int point = points.get(0).getPoint();
						txtPoint1.setText(new DecimalFormat("###,###,##0").format(point));
						txtPoint1Expiry.setText(String.format(getString(R.string.point_history_expiry2), 
								points.get(0).getExpiryDate() == null ? "-" : 
									points.get(0).getExpiryDate().toString("yyyy-MM-dd")));
						point = points.get(1).getPoint();
						txtPoint2.setText(new DecimalFormat("###,###,##0").format(point));
						txtPoint2Expiry.setText(String.format(getString(R.string.point_history_expiry2), 
								points.get(1).getExpiryDate() == null ? "-" : 
									points.get(1).getExpiryDate().toString("yyyy-MM-dd")));
						llSingle.setVisibility(View.GONE);
						llDouble.setVisibility(View.VISIBLE);
					} else if (points.size() == 1) {
						// With one bucket only the expiry is updated; txtPoint0 keeps the cached
						// total set in restoreComponentValues.
						txtPoint0Expiry.setText(String.format(getString(R.string.point_history_expiry1), 
								points.get(0).getExpiryDate() == null ? "-" : 
									points.get(0).getExpiryDate().toString("yyyy-MM-dd")));
						llSingle.setVisibility(View.VISIBLE);
						llDouble.setVisibility(View.GONE);
					} else {
						// With no buckets the single layout stays, with "-" as the expiry.
						txtPoint0Expiry.setText(String.format(getString(R.string.point_history_expiry1), 
								"-"));
						llSingle.setVisibility(View.VISIBLE);
						llDouble.setVisibility(View.GONE);
					}
				}
			}
		}, 
		null);
	}
}
