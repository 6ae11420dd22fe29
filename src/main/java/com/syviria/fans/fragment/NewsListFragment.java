/*
 * Lists the member's news in a ListView with swipe-to-refresh, a refresh button and an empty-state
 * view. sendNewsRequest runs from restoreApiData and from both refresh controls. Its response
 * handler turns the result and the response code into one error value, then fills the list,
 * re-logs in, or sends the user to LoginActivity. sendReloginRequest repeats the login with the
 * stored credentials and, on success, calls sendNewsRequest again. Tapping an item marks it read
 * and hands it to the hosting activity through NewsListFragmentListener, and both requests tell a
 * RequestStateListener activity when they start and finish.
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
import android.widget.AdapterView;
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
import com.syviria.fans.adapter.NewNewsAdapter;
import com.syviria.fans.api.ApiHelper;
import com.syviria.fans.api.NewsRequest;
import com.syviria.fans.api.NewsResponse;
import com.syviria.fans.api.NewsResponse.NewsResponseData.News;
import com.syviria.fans.api.membership.LoginResponse;
import com.syviria.fans.interfacz.RequestStateListener;
import com.syviria.fans.sqlite.DatabaseHelper;
import com.syviria.fans.util.ErrorUtil;
import com.syviria.fans.util.FormUtil;
import com.syviria.fans.util.LogUtil;
import com.syviria.fans.util.UserUtil;

import java.util.ArrayList;
import java.util.List;

public class NewsListFragment extends ReloadableFragment {
	private String TAG = NewsListFragment.class.getSimpleName();

	
	/**
	 * Recreated in initComponents, then cleared and refilled on each successful fetch before being
	 * handed to the adapter.
	 */
	private List<News> news;
	private NewNewsAdapter newsAdapter;

	// UI variables
	private ListView newsListView;
	private TextView btnRefresh;
	private RelativeLayout rlNothing;
	private SwipeRefreshLayout swipe;
	@Override
	protected int getGAScreenId() {
		return R.string.ga_screen_news_list;
	}
	
	/**
	 * The hosting activity implements this to receive a tapped item; without it, taps do nothing.
	 */
	public interface NewsListFragmentListener
	{
		public void onNewsListItemSelected(News news);
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_news_list, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Views are bound as soon as the layout exists; the request callbacks below use swipe and
		// newsAdapter without null checks.
		initComponents();
	}

	@Override
	public void onResume() {
		super.onResume();
		restoreComponentValues(null);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) 
	{
		LogUtil.d(TAG, "onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu, inflater);

		// Drops the inbox item from the menu built by the superclass call.
		menu.removeItem(R.id.menu_inbox);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The settings item is consumed here with no action.
		if (item.getItemId() == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void initComponents() {
		setTitle(R.string.title_news);
		news = new ArrayList<News>();
		
		rlNothing = (RelativeLayout)findViewById(R.id.news_list_rl_nothing);
		newsListView = (ListView)findViewById(R.id.news_list_lv);
		newsAdapter = new NewNewsAdapter(getActivity());
		newsListView.setAdapter(newsAdapter);
		// The empty view shows whenever the adapter reports no items, including before the first
		// fetch completes.
		newsListView.setEmptyView(rlNothing);
		
		
		swipe = (SwipeRefreshLayout) findViewById(R.id.news_list_swp);
		swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// Both refresh paths clear the news cache before requesting.
				new ApiHelper(getActivity()).clearNewsCache();
				sendNewsRequest();
			}
		});
		swipe.setColorScheme(R.color.color_theme_bg, android.R.color.white, R.color.color_theme_bg, android.R.color.white);
		
		btnRefresh = (TextView)findViewById(R.id.news_list_refresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				new ApiHelper(getActivity()).clearNewsCache();
				sendNewsRequest();
			}
		});
		
		
		newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Activity activity = getActivity();
        		if (activity != null && activity instanceof NewsListFragmentListener)
        		{
        			News news = (News)newsAdapter.getItem(position);
        			// Only a tap on an unread item changes state: it sets the flag, redraws the
        			// rows and invalidates ApiHelper's news cache; already-read items are just
        			// forwarded.
        			if (!news.isRead())
        			{
        				news.setRead(true);
    	            	newsAdapter.notifyDataSetChanged();
    	            	new ApiHelper(activity).invalidateNewsCache();
        			}

        			((NewsListFragmentListener)activity).onNewsListItemSelected(news);
        		}
			}

		});
	}

	@Override
	public void saveComponentValues(Bundle outState) {

	}

	@Override
	public void restoreComponentValues(Bundle savedInstanceState) {
		
	}

	@Override
	public void restoreApiData() {
		sendNewsRequest();
	}
	
	@Override
	public void cancelApi() {
		RequestQueue queue = FansApplication.getInstance().getRequestQueue();
		queue.cancelAll(NewsRequest.TAG);
	}

	/**
	 * Logs in again with the stored email, password and access token. On success it updates the
	 * stored login info and retries the news request. An API error clears the session and opens
	 * LoginActivity with SESSION_EXPIRED, and a network failure shows a dialog built from the HTTP
	 * status.
	 */
	public void sendReloginRequest() {
		UserUtil userUtil = UserUtil.getInstance(getActivity());
		UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
		final String email = loginInfo.getEmail();
		final String password = loginInfo.getPassword();
		final String accessToken = loginInfo.getAccessToken();

		ApiHelper api = new ApiHelper(getActivity());

		api.login(
			email, password, true, true, accessToken,
			new Response.Listener<LoginResponse>() {
				@Override
				public void onResponse(LoginResponse response) {
					swipe.setRefreshing(false);

					Activity activity = getActivity();
					if (activity != null && activity instanceof RequestStateListener) {
						((RequestStateListener)activity).onRequestStateChanged(false);
					}

					UserUtil userUtil = UserUtil.getInstance(activity);
					ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
					ErrorUtil.ApiError error = null;

					// A null response or a failing result gives an error; a passing result is then
					// checked against the data's response code, and a passing result with no data
					// falls back to ERROR_DEFAULT. Only an error that is still null after both
					// checks counts as success.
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
						// The country code is parsed with FormUtil.parseCountryCode before
						// storing; the access token comes from the response itself and the rest
						// from its data.
						userUtil.updateLoginInfo(
							email, FormUtil.parseCountryCode(response.getData().getCountryCode()), 
							response.getData().getPhone(), response.getAccessToken(),
							response.getData().getMemberToken(),
							response.getData().getMemberId(),
							response.getData().getCardNumber(),
							response.getData().isEmailVerified(), response.getData().isSmsVerified());
						sendNewsRequest();
					} else {
						userUtil.clear();
						startActivityForResult(new Intent(getActivity(), LoginActivity.class).putExtra("SESSION_EXPIRED", true), Constants.ACT_REQ_RELOGIN);
					}
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError vex) {
					swipe.setRefreshing(false);

					Activity activity = getActivity();
					if (activity != null && activity instanceof RequestStateListener) {
						((RequestStateListener)activity).onRequestStateChanged(false);
					}

					ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
					FormUtil.networkDialog(
						activity,
						errorUtil.getNetworkError(vex.networkResponse == null ? "" : String.valueOf(vex.networkResponse.statusCode)),
						true);
				}
			}
		);

		// The busy state is raised after the request is queued; both callbacks lower it again.
		Activity activity = getActivity();
		if (activity != null && activity instanceof RequestStateListener) {
			((RequestStateListener)activity).onRequestStateChanged(true);
		}
	}
	
	/**
	 * Fetches the member's news using the stored member id and access token, then reports busy to
	 * a RequestStateListener activity.
	 */
	public void sendNewsRequest() {
		final Activity activity = getActivity();
		UserUtil userUtil = UserUtil.getInstance(activity);
		UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
		ApiHelper api = new ApiHelper(activity);

		// if available, try to get from server
		if (FansApplication.isNetworkAvailable(activity))
			api.clearNewsCache();
		
		api.getNews(loginInfo.getMemberId(), loginInfo.getAccessToken(),
                new Response.Listener<NewsResponse>() {
                    @Override
                    public void onResponse(NewsResponse response) {
                    	swipe.setRefreshing(false);

                    	Activity activity = getActivity();
                        UserUtil userUtil = UserUtil.getInstance(activity);
	                	ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
	                	
                        if (activity != null && activity instanceof RequestStateListener) {
        					((RequestStateListener)activity).onRequestStateChanged(false);
        				}

                        ErrorUtil.ApiError error = null;
    					// Same two-stage check as in sendReloginRequest. Example: a passing result
    					// with data whose response code also passes leaves the error null, so the
    					// list is refilled.
    					if (response == null) {
    						error = ErrorUtil.ERROR_DEFAULT;
    					} else {
    						error = errorUtil.getApiError("GetMemberPromotions", response.getResult());
    					}
                        
                        if (error == null && response.getData() != null) {
                        	error = errorUtil.getApiError("GetMemberPromotions", response.getData().getResponseCode());
                        } else if (error == null) {
                        	error = ErrorUtil.ERROR_DEFAULT;
                        }

                        if (error == null) {
                        	// A null news list is treated as empty, so a successful fetch with no
                        	// items clears the list and shows the empty view.
                        	List<News> newsList = response.getData().getNews();
                        	
                        	if (newsList == null)
                        		newsList = new ArrayList<News>();
                        	
                        	news.clear();
                        	// Logged-in users keep the read flags sent by the server; for others,
                        	// each item's flag is looked up by its code in the local database that
                        	// NewsDetailFragment writes to.
                        	if (userUtil.isLogin())
                        	{
                        		news.addAll(newsList);
                        	}
                        	else
                        	{
                        		DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
                        		for (News n : newsList)
                            	{
                            		n.setRead(dbHelper.isCouponFav(n.getCode()));
                            		news.add(n);
                            	}
                        		dbHelper.close();
                        	}
                        	newsAdapter.setList(news);  
                            
	                	} else if ("2088".equals(error.getErrorCode())) {
	                		// Under error code "2088", a user who chose to keep the session is
	                		// re-logged in silently; otherwise the session is cleared and
	                		// LoginActivity opens with SESSION_EXPIRED.
	                		if (userUtil.getLoginInfo().isKeepSession()) {
	                			sendReloginRequest();
	                		} else {
	                			userUtil.clear();
	                			startActivityForResult(new Intent(getActivity(), LoginActivity.class).putExtra("SESSION_EXPIRED", true), Constants.ACT_REQ_RELOGIN);
	                		}
	                	} else if ("90244".equals(error.getErrorCode())) {
	                		// Error code "90244" always clears the session and opens LoginActivity
	                		// with ACCOUNT_FROZEN.
	                		userUtil.clear();
	                		startActivityForResult(new Intent(getActivity(), LoginActivity.class).putExtra("ACCOUNT_FROZEN", true), Constants.ACT_REQ_RELOGIN);
	                	} else {
	                        // For any other code, the error's string resource is used as a format
	                        // string with the error code as its argument.
	                        FormUtil.errorDialog(getActivity(), 
	                    			String.format(getString(error.getStringId()), error.getErrorCode()), true);
	                	}
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError vex) {
                    	swipe.setRefreshing(false);

						Activity activity = getActivity();
						if (activity != null && activity instanceof RequestStateListener) {
							((RequestStateListener)activity).onRequestStateChanged(false);
						}

						ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
                        FormUtil.networkDialog(activity, 
                        		errorUtil.getNetworkError(vex.networkResponse == null ?
                        				"" : String.valueOf(vex.networkResponse.statusCode)), 
                        		true);
                    }
                });
		
		// Raised after the request is queued; both callbacks lower it again.
		if (activity != null && activity instanceof RequestStateListener) {
			((RequestStateListener)activity).onRequestStateChanged(true);
		}
	}
}
