/*
 * Lists the logged-in member's inbox messages, reloads them from the server, and lets the user
 * mark several and delete them. sendInboxRequest loads the list into memberMessages, which the
 * adapter is given, and its response decides between showing the list, logging in again through
 * sendReloginRequest, or opening the login screen. The adapter reports row taps and mark changes
 * through onInboxSelect and onInboxDelete, which keep the badge and delete button in step with
 * each message's markDelete flag. Deletion pushes marked messages onto deleteStack and sends one
 * delete request at a time, reloading when the stack is empty. The host activity hears of request
 * state, unread count and selection only if it implements the matching interface.
 */
package com.syviria.fans.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.syviria.fans.adapter.InboxListAdapter;
import com.syviria.fans.api.ApiHelper;
import com.syviria.fans.api.DeleteInboxResponse;
import com.syviria.fans.api.MemberMessageRequest;
import com.syviria.fans.api.MemberMessageResponse;
import com.syviria.fans.api.MemberMessageResponse.MemberMessageResponseData.MemberMessage;
import com.syviria.fans.api.membership.LoginResponse;
import com.syviria.fans.interfacz.InboxListener;
import com.syviria.fans.interfacz.RequestStateListener;
import com.syviria.fans.util.ErrorUtil;
import com.syviria.fans.util.FormUtil;
import com.syviria.fans.util.LocaleUtil;
import com.syviria.fans.util.LogUtil;
import com.syviria.fans.util.UserUtil;
import com.syviria.fans.view.BadgeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class InboxListFragment extends ReloadableFragment
				implements InboxListAdapter.InboxListDeleteListener{
	
	private String TAG = InboxListFragment.class.getSimpleName();
	
	/**
	 * Callbacks for the host activity, to open a message and to react when no user is logged in;
	 * every cast to it below is guarded by an instanceof check.
	 */
	public interface InboxListFragmentListener {
		void onInboxListItemSelected(MemberMessage item);
		void onInboxListLoginError();
	}
	
	private ListView listView;
	private InboxListAdapter adapter;
	
	private TextView txtTotal;
	private View btnShow;
	private View llDelete;
	private View llConfirm;
	private TextView txtSelect;
	private BadgeView bdgSelect;
	private Button btnDelete;
	private Button btnCancel;
	
	private RelativeLayout rlNothing;
	private TextView btnRefresh;
	private SwipeRefreshLayout swipe;

	/**
	 * Created in initComponents and refilled in place; the adapter is given this same list, and
	 * the read and markDelete flags on its items drive both the rows and the counts.
	 */
	private List<MemberMessage> memberMessages;
	
	/**
	 * Messages still waiting for a delete call; filled by the confirm dialog and drained by
	 * sendDeleteInboxRequest, one pop per request.
	 */
	private Stack<MemberMessage> deleteStack;

	@Override
	protected int getGAScreenId() {
		return R.string.ga_screen_inbox_list;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		// Created in onCreate, so it outlives view recreation, while initComponents assigns
		// memberMessages a new list each time.
		deleteStack = new Stack<MemberMessage>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_inbox_list, null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		LogUtil.d(TAG, "onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu, inflater);
		
		//Remove inbox menu item
		menu.removeItem(R.id.menu_inbox);
	}

	@Override
	public void initComponents() {
		setTitle(R.string.title_inbox);
		memberMessages = new ArrayList<MemberMessage>();
		txtTotal = (TextView) findViewById(R.id.inbox_list_txt_total);
		btnShow = (RelativeLayout) findViewById(R.id.inbox_list_btn_show);
		llDelete = (RelativeLayout) findViewById(R.id.inbox_list_rl_delete);
		llConfirm = (LinearLayout) findViewById(R.id.inbox_list_ll_confirm);
		txtSelect = (TextView) findViewById(R.id.inbox_list_txt_select);
		bdgSelect = (BadgeView) findViewById(R.id.inbox_list_bdg_select);
		btnDelete = (Button) findViewById(R.id.inbox_list_btn_delete);
		btnCancel = (Button) findViewById(R.id.inbox_list_btn_cancel);
		
		//Init BadgeView
		bdgSelect.setBadgePosition(19);
		bdgSelect.setBadgeBackgroundColor(getResources().getColor(R.color.color_orange));
		bdgSelect.setTextColor(Color.WHITE);
		// Stays hidden until onInboxDelete counts at least one marked message.
		bdgSelect.hide();
		
		btnShow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchDeleteView(true);
			}
		});
		
		btnDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FormUtil.simpleDialog(getActivity(), null, getString(R.string.inbox_list_delete)
						, R.string.common_confirm, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cleared first so only messages marked at confirm time are queued.
						// Pushing in list order makes pops run in reverse: marks on items 0, 2 and
						// 5 are deleted as 5, then 2, then 0.
						deleteStack.clear();
						for (MemberMessage memberMessage : memberMessages) {
							if (memberMessage.isMarkDelete()) {
								deleteStack.push(memberMessage);
							}
						}
						// Requires a non-empty stack, since it pops at once; the delete button is
						// made visible only when onInboxDelete counts at least one mark.
						sendDeleteInboxRequest();
					}
				}, true);
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchDeleteView(false);
			}
		});
		
		rlNothing = (RelativeLayout) findViewById(R.id.inbox_list_rl_nothing);
		listView = (ListView) findViewById(R.id.inbox_list_lv);
		adapter = new InboxListAdapter(getActivity(), this);
		listView.setAdapter(adapter);
		listView.setEmptyView(rlNothing);
		
		swipe = (SwipeRefreshLayout) findViewById(R.id.inbox_list_swp);
		swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
		    @Override
		    public void onRefresh() {
		        // The inbox cache is cleared before each manual reload and after deletes; the load
		        // from restoreApiData leaves it alone.
		        new ApiHelper(getActivity()).clearInboxCache();
		        sendInboxRequest();
		    }
		});
		
		swipe.setColorScheme(R.color.color_theme_bg, android.R.color.white, R.color.color_theme_bg, android.R.color.white);
		
		btnRefresh = (TextView) findViewById(R.id.inbox_list_refresh);
		// Same action as the swipe gesture: clear the cache, then reload.
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ApiHelper(getActivity()).clearInboxCache();
				sendInboxRequest();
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
		Activity activity = getActivity();
		UserUtil userUtil = UserUtil.getInstance(activity);
		if (userUtil.isLogin()) {
			sendInboxRequest();
		} else if (activity != null && activity instanceof InboxListFragmentListener) {
			((InboxListFragmentListener) activity).onInboxListLoginError();
		}
	}
	
	@Override
	public void cancelApi() {
		// Cancels requests tagged MemberMessageRequest.TAG in the application's shared queue.
		RequestQueue queue = FansApplication.getInstance().getRequestQueue();
		queue.cancelAll(MemberMessageRequest.TAG);
	}

	/**
	 * Switches between browsing and delete selection. Leaving selection resets the badge to 0,
	 * hides the delete button and clears every markDelete flag, so selection always starts empty;
	 * entering it changes no flags. The adapter is told which mode to draw, and the confirm and
	 * delete bars swap visibility.
	 */
	private void switchDeleteView(boolean isShown) {
		if (!isShown) {
			txtSelect.setText(R.string.inbox_list_select);
			bdgSelect.setText(String.valueOf(0));
			bdgSelect.hide();
			btnDelete.setVisibility(View.GONE);
			
			for (MemberMessage memberMessage : memberMessages) {
				memberMessage.setMarkDelete(false);
			}
		}
		adapter.showDelete(isShown);
		adapter.notifyDataSetChanged();
		// Marks the list for re-layout on its next layout pass, as row contents change with the
		// mode.
		listView.forceLayout();
		llConfirm.setVisibility(isShown ? View.VISIBLE : View.GONE);
		llDelete.setVisibility(isShown ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Called by the adapter when a row is tapped. An unread message is marked read locally, its
	 * row redrawn and the inbox cache invalidated before the host opens it; if the host is not an
	 * InboxListFragmentListener nothing happens, not even the read flag.
	 */
	@Override
	public void onInboxSelect(MemberMessage memberMessage) {
		Activity activity = getActivity();
		if (activity != null && activity instanceof InboxListFragmentListener) {
			if (!memberMessage.isRead()) {
				memberMessage.setRead(true);
				adapter.notifyDataSetChanged();
				new ApiHelper(activity).invalidateInboxCache();
			}
			((InboxListFragmentListener) activity).onInboxListItemSelected(memberMessage);
		}
	}

	@Override
	public void onInboxDelete() {
		int count = 0;
		for (MemberMessage memberMessage : memberMessages) {
			count += memberMessage.isMarkDelete() ? 1 : 0;
		}
		bdgSelect.setText(String.valueOf(count));
		
		if (count > 0) {
			txtSelect.setText(R.string.inbox_list_selected);
			bdgSelect.show();
			btnDelete.setVisibility(View.VISIBLE);
		} else {
			txtSelect.setText(R.string.inbox_list_select);
			bdgSelect.hide();
			btnDelete.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Send Relogin Api
	 */
	@SuppressWarnings("unchecked")
	public void sendReloginRequest() {
		// Logs in again with the stored email, password and current access token. On success the
		// new session data replaces the stored login and the inbox load is retried; any API error
		// clears the login and opens LoginActivity with SESSION_EXPIRED; a network failure only
		// shows a dialog.
		UserUtil userUtil = UserUtil.getInstance(getActivity());
		UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
		final String email = loginInfo.getEmail();
		String password = loginInfo.getPassword();
		final String accessToken = loginInfo.getAccessToken();

		Response.Listener<LoginResponse> success = new Response.Listener<LoginResponse>() {
			@Override
			public void onResponse(LoginResponse response) {
				swipe.setRefreshing(false);
				Activity activity = getActivity();
				if (activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
				UserUtil userUtil = UserUtil.getInstance(activity);
				ErrorUtil.ApiError error;
				ErrorUtil errUtil = ErrorUtil.getInstance(activity);
				// Errors are checked in two layers: the top-level result, then, if that passes,
				// the data's response code. A missing response or missing data counts as
				// ERROR_DEFAULT, and null from getApiError means that layer passed.
				if (response == null) {
					error = ErrorUtil.ERROR_DEFAULT;
				} else {
					error = errUtil.getApiError("MemberLogin2",
							response.getResult());
				}
				if (error == null) {
					if (response.getData() != null) {
						error = errUtil
								.getApiError(
										"MemberLogin2",
										response.getData().getResponseCode());
					} else {
						error = ErrorUtil.ERROR_DEFAULT;
					}
				}
				if (error == null) {
					// The email is kept from the stored login; the access token comes from the
					// response's top level and the other fields from its data.
					userUtil.updateLoginInfo(
							email,
							FormUtil.parseCountryCode(response.getData()
									.getCountryCode()), response.getData()
									.getPhone(), response.getAccessToken(),
							response.getData().getMemberToken(), response
									.getData().getMemberId(), response.getData()
									.getCardNumber(), response.getData()
									.isEmailVerified(), response.getData()
									.isSmsVerified());
					// Retries the inbox load, which reads the login info just updated.
					sendInboxRequest();
				} else {
					userUtil.clear();
					// The result returns to this fragment under Constants.ACT_REQ_RELOGIN.
					startActivityForResult(new Intent(getActivity(),
							LoginActivity.class).putExtra(
							"SESSION_EXPIRED", true),
							Constants.ACT_REQ_RELOGIN);
				}
			}
		};

		Response.ErrorListener fail = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError vex) {
				swipe.setRefreshing(false);
				Activity activity = getActivity();
				if (activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
				ErrorUtil errUtil = ErrorUtil.getInstance(activity);
				String nError = errUtil
						.getNetworkError(vex.networkResponse == null ? "" : String
								.valueOf(vex.networkResponse.statusCode));
				FormUtil.networkDialog(activity, nError, true);
			}
		};

		ApiHelper apiHelper = new ApiHelper(getActivity());
		// The host is told a request started only after the login call has been handed to
		// ApiHelper; both callbacks lower it again.
		apiHelper.login(email, password, true, true, accessToken, success, fail);
		Activity activity = getActivity();
		if (activity != null && activity instanceof RequestStateListener) {
			((RequestStateListener) activity).onRequestStateChanged(true);
		}
	}

	/**
	 * Send Inbox Api
	 */
	@SuppressWarnings("unchecked")
	public void sendInboxRequest() {
		LogUtil.d(TAG, "sendInboxRequest");
		Activity activity = getActivity();
		UserUtil userUtil = UserUtil.getInstance(activity);
		UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
		// Credentials are read once here; the callbacks read UserUtil again for the session
		// checks.
		int memberId = loginInfo.getMemberId();
		String cardId = loginInfo.getCardId();
		String accessToken = loginInfo.getAccessToken();

		Response.Listener<MemberMessageResponse> success = new Response.Listener<MemberMessageResponse>() {
			@Override
			public void onResponse(MemberMessageResponse response) {
				LogUtil.d(TAG, "sendInboxResponse");
				// Both callbacks first stop the swipe spinner and clear the host's busy state,
				// whatever the outcome.
				swipe.setRefreshing(false);
				Activity activity = getActivity();
				if (activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
				UserUtil userUtil = UserUtil.getInstance(activity);
				ErrorUtil.ApiError error;
				ErrorUtil errUtil = ErrorUtil.getInstance(activity);
				if (response == null) {
					error = ErrorUtil.ERROR_DEFAULT;
				} else {
					error = errUtil.getApiError("GetMemberMessageObject", response.getResult());
				}
				if (error == null) {
					if (response.getData() != null) {
						error = errUtil.getApiError("GetMemberMessageObject", response.getData().getResponseCode());
					} else {
						error = ErrorUtil.ERROR_DEFAULT;
					}
				}
				if (error == null) {
					// A null message list is treated as empty, so the list clears and the unread
					// count sent is zero.
					List<MemberMessage> messages = response.getData().getMemberMessage();
					if (messages == null) {
						messages = new ArrayList<MemberMessage>();
					}
					
					// Cleared and refilled in place, so the adapter and the delete loops keep
					// working on one shared list.
					memberMessages.clear();
					memberMessages.addAll(messages);
					adapter.setList(memberMessages);
					
					// The format takes two numbers whose order depends on locale: in English the
					// shown count comes first and the record count second, otherwise the reverse.
					// Example: 20 shown of 35 passes (20, 35) in English and (35, 20) otherwise.
					if (LocaleUtil.LOCALE.LOCALE_EN == LocaleUtil.getCurrentLocale()) {
						txtTotal.setText(String.format(getString(R.string.inbox_list_total),
								memberMessages.size(), response.getData().getRecordCount()));
					} else {
						txtTotal.setText(String.format(getString(R.string.inbox_list_total),
								response.getData().getRecordCount(), memberMessages.size()));
					}
					
					// The unread count comes from the fetched messages only; 3 unread among 20
					// sends 3 to the host.
					int count = 0;
					for(MemberMessage memberMessage : messages){
						count += memberMessage.isRead() ? 0 : 1;
					}
					if (activity != null && activity instanceof InboxListener) {
						((InboxListener)activity).onInboxCountChange(count);
					}
				} else if ("2088".equals(error.getErrorCode())) {
					// Error code "2088" leads to a silent relogin when keep-session is set,
					// otherwise to clearing the login and opening LoginActivity with
					// SESSION_EXPIRED.
					if (userUtil.getLoginInfo().isKeepSession()) {
						sendReloginRequest();
					} else {
						userUtil.clear();
						startActivityForResult(new Intent(getActivity(), LoginActivity.class)
						.putExtra("SESSION_EXPIRED", true),
						Constants.ACT_REQ_RELOGIN);
					}
				} else if ("90244".equals(error.getErrorCode())) {
					// Code "90244" clears the login and opens LoginActivity with ACCOUNT_FROZEN
					// instead.
					userUtil.clear();
					startActivityForResult(new Intent(getActivity(), LoginActivity.class)
					.putExtra("ACCOUNT_FROZEN", true),
					Constants.ACT_REQ_RELOGIN);
				} else {
					// Any other error shows its message string with the error code filled in.
					FormUtil.errorDialog(
							getActivity(),
							String.format(getString(error.getStringId()), error.getErrorCode()), true);
				}
				// Runs after every response branch, so each response also leaves selection mode
				// and clears all marks.
				switchDeleteView(false);
			}
		};

		Response.ErrorListener fail = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError vex) {
				swipe.setRefreshing(false);
				Activity activity = getActivity();
				if (activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
				ErrorUtil errUtil = ErrorUtil.getInstance(activity);
				String nError = errUtil
						.getNetworkError(vex.networkResponse == null ? "" : String
								.valueOf(vex.networkResponse.statusCode));
				FormUtil.networkDialog(activity, nError, true);
				// A network failure leaves selection mode too.
				switchDeleteView(false);
			}
		};

		new ApiHelper(activity).getMemberMessage(memberId, cardId, accessToken,
				success, fail);
		// The busy state is raised after the request is handed to ApiHelper; the callbacks lower
		// it again.
		if (activity != null && activity instanceof RequestStateListener) {
			((RequestStateListener) activity).onRequestStateChanged(true);
		}
	}

	/**
	 * Send Delete Inbox Api
	 */
	@SuppressWarnings("unchecked")
	public synchronized void sendDeleteInboxRequest() {
		// Deletes one message per call: pops the top of deleteStack, and on success or failure
		// alike either sends the next one or, once the stack is empty, leaves selection mode,
		// clears the cache and reloads. A failed delete is not sent again. The stack must hold at
		// least one message when this is called.
		Activity activity = getActivity();
		UserUtil userUtil = UserUtil.getInstance(activity);

		UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
		// Busy state is raised for each message and lowered in each callback, so three marks give
		// the host three start and end pairs.
		if (activity != null && activity instanceof RequestStateListener) {
			((RequestStateListener) activity).onRequestStateChanged(true);
		}
		MemberMessage memberMessage = deleteStack.pop();
		Response.Listener<DeleteInboxResponse> success = new Response.Listener<DeleteInboxResponse>() {
			@Override
			public void onResponse(DeleteInboxResponse response) {
				Activity activity = getActivity();
				if (activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
				if (deleteStack.size() > 0) {
					sendDeleteInboxRequest();
				} else {
					switchDeleteView(false);
					new ApiHelper(getActivity()).clearInboxCache();
					sendInboxRequest();
				}
			}
		};

		Response.ErrorListener fail = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError vex) {
				Activity activity = getActivity();
				if (activity != null && activity instanceof RequestStateListener) {
					((RequestStateListener) activity).onRequestStateChanged(false);
				}
				if (deleteStack.size() > 0) {
					sendDeleteInboxRequest();
				} else {
					switchDeleteView(false);
					new ApiHelper(getActivity()).clearInboxCache();
					sendInboxRequest();
				}
			}
		};

		ApiHelper apiHelper = new ApiHelper(activity);
		apiHelper.deleteInbox(
				loginInfo.getMemberId(), 
				loginInfo.getAccessToken(), 
				memberMessage.getMessageID(), 
				success, 
				fail);

	}

}
