/*
 * Shows one inbox message passed in the fragment arguments under "EXTRA_INBOX" and lets the user
 * share or delete it. restoreComponentValues reads the message into the memberMessage field and
 * fills the title, date and body views, so initComponents must already have looked those views up.
 * restoreApiData and both click handlers then read that same field. restoreApiData sends a read
 * request for the message and the delete button sends a delete request; both use the stored
 * login's member id and access token, and their success listeners do nothing with the response.
 */
package com.syviria.fans.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.syviria.fans.R;
import com.syviria.fans.api.ApiHelper;
import com.syviria.fans.api.DeleteInboxResponse;
import com.syviria.fans.api.InboxReadResponse;
import com.syviria.fans.api.MemberMessageResponse.MemberMessageResponseData.MemberMessage;
import com.syviria.fans.cache.ImageCacheManager;
import com.syviria.fans.interfacz.ShareListener;
import com.syviria.fans.util.LogUtil;
import com.syviria.fans.util.UserUtil;

public class InboxDetailFragment extends ReloadableFragment {

	private static final String TAG = InboxDetailFragment.class.getSimpleName();

	protected ImageLoader imageLoader;
	
	private TextView txtTitle;
	private TextView txtDate;
	private TextView txtDescription;
	private LinearLayout llShare;
	private View llDelete;

	/**
	 * Message shown by this screen; null until restoreComponentValues runs, and restoreApiData and
	 * both click handlers dereference it.
	 */
	private MemberMessage memberMessage;
	
	@Override
	protected int getGAScreenId() {
		// Resource id handed to the base class as this screen's id.
		return R.string.ga_screen_inbox;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtil.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		imageLoader = ImageCacheManager.getInstance().getImageLoader();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the root view's layout_ attributes are not resolved
		// against the container.
		return inflater.inflate(R.layout.activity_inbox_detail, null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		LogUtil.d(TAG, "onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu, inflater);
		
		//Remove inbox menu item
		menu.removeItem(R.id.menu_inbox);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void saveComponentValues(Bundle outState) {
	}

	@Override
	public void restoreComponentValues(Bundle savedInstanceState) {
		// The message always comes from the arguments, not from savedInstanceState; fragment
		// arguments survive recreation, and saveComponentValues stores nothing.
		memberMessage = getArguments().getParcelable(
				"EXTRA_INBOX");
		txtTitle.setText(memberMessage.getMessageTitle());
		txtDate.setText(memberMessage.getFormattedCreatedOn().toString(
				"yyyy-MM-dd"));
		txtDescription.setText(memberMessage.getMessageBodyChar());
	}

	@Override
	public void restoreApiData() {
		// Depends on memberMessage having been set by restoreComponentValues; with the field still
		// null this call throws.
		sendInboxReadRequest(memberMessage);
	}

	@Override
	public void cancelApi() {
	}

	@Override
	public void initComponents() {
		setTitle(R.string.title_inbox);
		txtTitle = (TextView) findViewById(R.id.inbox_detail_title);
		txtDate = (TextView) findViewById(R.id.inbox_detail_date);
		txtDescription = (TextView) findViewById(R.id.inbox_detail_description);
		llShare = (LinearLayout) findViewById(R.id.inbox_detail_share);
		llShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				// instanceof is already false for null; nothing happens when the host activity
				// does not implement ShareListener.
				if (activity != null && activity instanceof ShareListener) {
					// The title is passed both to the constructor and to setTitle, and the body
					// text becomes the share description.
					ShareListener.ShareItem shareItem = new ShareListener.ShareItem(false, memberMessage.getMessageTitle());
					shareItem.setTitle(memberMessage.getMessageTitle());
					shareItem.setDescription(memberMessage.getMessageBodyChar());
					((ShareListener) activity).onShare(shareItem);
				}
			}
		});
		
		llDelete = findViewById(R.id.inbox_detail_delete);
		llDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
							// Sends one delete call for the shown message; the empty success
							// listener leaves the screen as it is.
							sendDeleteInboxRequest(memberMessage);
			}
		});
	}

	@SuppressWarnings("unchecked")
	public void sendInboxReadRequest(MemberMessage memberMessage) {
		Activity activity = getActivity();
		UserUtil userUtil = UserUtil.getInstance(activity);
		UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
		Response.Listener<InboxReadResponse> success = 
				new Response.Listener<InboxReadResponse>() {
			@Override
			public void onResponse(InboxReadResponse response) {
			}
		};
		
		ApiHelper apiHelper = new ApiHelper(activity);
		apiHelper.setInboxRead(
				loginInfo.getMemberId(), 
				loginInfo.getAccessToken(), 
				memberMessage.getMessageID(), 
				success, 
				null);
		
	}
	
	@SuppressWarnings("unchecked")
	public void sendDeleteInboxRequest(MemberMessage memberMessage) {
		Activity activity = getActivity();
		UserUtil userUtil = UserUtil.getInstance(activity);
		UserUtil.LoginInfo loginInfo = userUtil.getLoginInfo();
		Response.Listener<DeleteInboxResponse> success = 
				new Response.Listener<DeleteInboxResponse>() {
			@Override
			public void onResponse(DeleteInboxResponse response) {
			}
		};
		
		ApiHelper apiHelper = new ApiHelper(activity);
		apiHelper.deleteInbox(
				loginInfo.getMemberId(), 
				loginInfo.getAccessToken(), 
				memberMessage.getMessageID(), 
				success, 
				null);
		
	}
}
