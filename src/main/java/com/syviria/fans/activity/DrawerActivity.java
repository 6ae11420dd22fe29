/*
 * Hosts every screen of the app as a fragment inside one navigation-drawer activity, and routes
 * the callbacks those fragments raise to the next screen. Navigation goes through attachFragment,
 * which keeps a back stack whose entry names equal fragment tags (the class name), so
 * getActiveFragment can find the top screen and onBackPressed can pop it. The dashboard is always
 * re-added on top of an emptied stack, so it stays the bottom entry. Login state read from
 * UserUtil decides which screen a request leads to and which drawer items and action-bar menu
 * appear. The activity also runs a WebView tutorial overlay whose dismissal is recorded in shared
 * preferences, builds the share chooser, and performs logout.
 */
package com.syviria.fans.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.syviria.fans.Constants;
import com.syviria.fans.FansApplication;
import com.syviria.fans.R;
import com.syviria.fans.adapter.DrawerAdapter;
import com.syviria.fans.api.ApiHelper;
import com.syviria.fans.api.LoginRedeemCouponResponse.LoginRedeemCouponResponseData.LoginRedeemCoupon;
import com.syviria.fans.api.MemberCouponResponse.MemberCouponResponseData.MemberCoupon;
import com.syviria.fans.api.MemberMessageResponse.MemberMessageResponseData.MemberMessage;
import com.syviria.fans.api.NewsResponse.NewsResponseData.News;
import com.syviria.fans.api.membership.LogoutResponse;
import com.syviria.fans.fragment.AnonRedeemFragment;
import com.syviria.fans.fragment.ChangeEmailFragment;
import com.syviria.fans.fragment.ChangePasswordFragment;
import com.syviria.fans.fragment.ChangePhoneFragment;
import com.syviria.fans.fragment.CouponListFragment;
import com.syviria.fans.fragment.CouponPagerFragment;
import com.syviria.fans.fragment.DashboardFragment;
import com.syviria.fans.fragment.GiftFragment;
import com.syviria.fans.fragment.InboxDetailFragment;
import com.syviria.fans.fragment.InboxListFragment;
import com.syviria.fans.fragment.MoreFragment;
import com.syviria.fans.fragment.MoreTutorialFragment;
import com.syviria.fans.fragment.NewsDetailFragment;
import com.syviria.fans.fragment.NewsListFragment;
import com.syviria.fans.fragment.PointHistoryFragment;
import com.syviria.fans.fragment.ProfileFragment;
import com.syviria.fans.fragment.PunchardFragment;
import com.syviria.fans.fragment.RedeemFragment;
import com.syviria.fans.fragment.RedeemListFragment;
import com.syviria.fans.fragment.StoreLocatorFragment;
import com.syviria.fans.fragment.WalletHistoryFragment;
import com.syviria.fans.interfacz.BackPressable;
import com.syviria.fans.interfacz.InboxListener;
import com.syviria.fans.interfacz.Redeemable;
import com.syviria.fans.interfacz.Reloadable;
import com.syviria.fans.interfacz.RequestStateListener;
import com.syviria.fans.interfacz.ShareListener;
import com.syviria.fans.interfacz.TutorialListener;
import com.syviria.fans.util.DimensionUtil;
import com.syviria.fans.util.FormUtil;
import com.syviria.fans.util.GAUtil;
import com.syviria.fans.util.LocaleUtil;
import com.syviria.fans.util.LogUtil;
import com.syviria.fans.util.MyContextWrapper;
import com.syviria.fans.util.PackageUtil;
import com.syviria.fans.util.UserUtil;
import com.syviria.fans.util.UserUtil.CardInfo;
import com.syviria.fans.util.UserUtil.LoginInfo;
import com.syviria.fans.view.BadgeView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements each fragment's listener interface so fragments ask this activity to switch screens
 * instead of touching the fragment manager themselves.
 */
public class DrawerActivity extends FragmentActivity implements
		DashboardFragment.DashboardFragmentListener,
		ProfileFragment.ProfileFragmentListener,
		ChangeEmailFragment.ChangeEmailFragmentListener,
		ChangePhoneFragment.ChangePhoneFragmentListener,
		ChangePasswordFragment.ChangePasswordFragmentListener,
		CouponListFragment.MyCouponListFragmentListener,
		CouponPagerFragment.CouponPagerFragmentListener,
		GiftFragment.GiftFragmentListener,
		RedeemListFragment.RedeemListFragmentListener,
		AnonRedeemFragment.AnonRedeemFragmentListener,
		RedeemFragment.RedeemFragmentListener,
		NewsListFragment.NewsListFragmentListener,
		InboxListFragment.InboxListFragmentListener,
		MoreFragment.MoreFragmentListener,
		Reloadable,
		ShareListener, InboxListener, RequestStateListener,
		TutorialListener {

	public static final String TAG = DrawerActivity.class.getSimpleName();

	/**
	 * Drives the drawer indicator in the action bar; it also refreshes the drawer list when the
	 * adapter's login flag changes between slides.
	 */
	private ActionBarDrawerToggle drawerToggle;

	private DrawerLayout drawerLayout;

	private ListView drawerList;

	private DrawerAdapter drawerAdapter;

	/**
	 * Set only when the logged-in menu is inflated in onCreateOptionsMenu, so it stays null before
	 * that and while logged out.
	 */
	private BadgeView bdgInbox;

	private ImageView imgMail;

	private RelativeLayout rlLoading;

	/**
	 * Unread inbox count kept here so the badge can be rebuilt with the right value each time the
	 * options menu is recreated.
	 */
	private int inboxCount;

	private RelativeLayout rlTutorial;

	private WebView wvTutorial;

	/**
	 * Close button of the tutorial overlay; its tag holds the preference key to mark as seen, or
	 * null when nothing should be recorded.
	 */
	private View rlTutorialClose;

	private Context mBase;

	private ShareDialog shareDialog;

	/**
	 * Holds app icons gathered by initShareDialog; created empty in initSocialNetwork.
	 */
	private List<Drawable> iconList;

	/**
	 * Shared by every Facebook share dialog and fed from onActivityResult, so share results reach
	 * the callbacks registered in shareToFacebook.
	 */
	private CallbackManager callbackManager;

	@Override
	protected void attachBaseContext(Context base) {
		LogUtil.d(TAG, "attachBaseContext");
		// getDefaultLocale is called on the instance before the static LocaleUtil.myLocale is read
		// for the wrapped context.
		LocaleUtil.getInstance(base).getDefaultLocale();
		super.attachBaseContext(MyContextWrapper.wrap(base,
				LocaleUtil.myLocale));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtil.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// Registers this instance on the application object so other code can reach the main
		// activity.
		FansApplication.getInstance().mainAC = this;

		FansApplication.getOverflowMenu(this);
		ActionBar actionBar = this.getActionBar();
		actionBar.setCustomView(R.layout.actionbar_dashboard);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);

		// initComponents must run before initDrawer: it calls setContentView, and initDrawer looks
		// up views from that layout.
		initSocialNetwork(savedInstanceState);

		initComponents();
		initDrawer();

		// Created after the views are set up; it is read later by onActivityResult and
		// shareToFacebook.
		callbackManager = CallbackManager.Factory.create();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer indicator with the drawer's open or closed state once the state has
		// been restored.
		drawerToggle.syncState();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		drawerLayout.isDrawerOpen(drawerList);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		LogUtil.d(TAG, "onCreateOptionsMenu");

		UserUtil userUtil = UserUtil.getInstance(this);
		// Only a logged-in user gets the inbox menu; for anyone else the menu stays empty but true
		// is still returned so it is displayed.
		if (userUtil.isLogin()) {
			// Inflate the menu; this adds items to the action bar if it is
			// present.
			getMenuInflater().inflate(R.menu.dashboard, menu);
			// The first menu item carries a custom action view that holds both the badge and the
			// mail icon.
			MenuItem item = menu.getItem(0);
			View v = item.getActionView();
			bdgInbox = (BadgeView) v.findViewById(R.id.actionbar_badge);
			bdgInbox.setBadgeBackgroundColor(Color.WHITE);
			bdgInbox.setTextColor(getResources().getColor(
					R.color.color_theme_bg));
			bdgInbox.setText(String.valueOf(inboxCount));

			// A zero count hides the badge rather than showing "0".
			if (inboxCount == 0) {
				bdgInbox.hide();
			} else {
				bdgInbox.show();
			}

			imgMail = (ImageView) v.findViewById(R.id.actionbar_ico_mail);
			imgMail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// close drawer if drawer opened
					if (drawerLayout.isDrawerOpen(drawerList)) {
						drawerLayout.closeDrawers();
					}

					gaEvent(0, R.string.ga_ecat_nav,
							R.string.ga_eaction_inbox_list, null, null);

					UserUtil userUtil = UserUtil.getInstance(DrawerActivity.this);
					// Login is checked again at click time, since the state may have changed after
					// the menu was built.
					if (userUtil.isLogin()) {
						attachFragment(InboxListFragment.class);
					} else {
						startActivity(new Intent(DrawerActivity.this,
								LoginActivity.class));
					}
				}
			});
			// Narrows the action view to 40dp when its root is a RelativeLayout.
			if (v instanceof RelativeLayout) {
				ViewGroup.LayoutParams lp = v.getLayoutParams();
				lp.width = DimensionUtil.dpToPx(40);
				v.setLayoutParams(lp);
				v.invalidate();
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		LogUtil.d(TAG, "onOptionsItemSelected");
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		LogUtil.d(TAG, "onStart");
		super.onStart();
	}

	@Override
	public void onRestart() {
		LogUtil.d(TAG, "onRestart");
		super.onRestart();
	}

	@Override
	public void onResume() {
		LogUtil.d(TAG, "onResume");
		super.onResume();

		// this will recall onCreateOptionsMenu
		invalidateOptionsMenu();

		// Ensures a dashboard sits at the bottom of an empty stack and opens any fragment
		// requested by EXTRA_FRAGMENT in the current intent.
		restoreComponentValues(null);
		restoreDrawerValues();

		Bundle extras = this.getIntent().getExtras();
		if (extras != null && extras.containsKey("EXTRA_INVOKE")) {
			String invokeMsg = extras
					.getString("EXTRA_INVOKE");
			// The extra is removed before the dialog is shown, so a later onResume with the same
			// intent does not repeat the message.
			this.getIntent().removeExtra("EXTRA_INVOKE");
			FormUtil.simpleDialog(this, null, invokeMsg,
					R.string.common_confirm, null);
		}
	}

	@Override
	public void onPause() {
		LogUtil.d(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		LogUtil.d(TAG, "onStop");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		LogUtil.d(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		LogUtil.d(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
		// saveComponentValues writes nothing, so this bundle arrives empty; the call pair mainly
		// re-checks the active fragment and re-reads the intent before the drawer and menu are
		// refreshed.
		Bundle b = new Bundle();
		saveComponentValues(b);
		restoreComponentValues(b);
		restoreDrawerValues();
		invalidateOptionsMenu();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		LogUtil.d(TAG, "onSaveInstanceState");
		saveComponentValues(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		LogUtil.d(TAG, "onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
		restoreComponentValues(savedInstanceState);
		restoreDrawerValues();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A failed or cancelled relogin ends the session locally without sending the user to the
		// login screen.
		if (requestCode == Constants.ACT_REQ_RELOGIN) {
			if (resultCode == Activity.RESULT_OK) {
				attachFragment(DashboardFragment.class);
			} else {
				logout(false);
			}
		} else if (requestCode == Constants.ACT_REQ_REDEEM) {
			// After a login started from the anonymous redeem screen succeeds, the stack is reset
			// to the dashboard.
			if (resultCode == Activity.RESULT_OK) {
				attachFragment(DashboardFragment.class);
			}
		}
		// Every result is forwarded, whatever the request code, so the Facebook share dialog's
		// callbacks can fire.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back always dismisses the tutorial overlay, even when the press is then handled by a
		// fragment.
		rlTutorial.setVisibility(View.GONE);

		boolean consumed = false;
		FragmentManager fragMgr = this.getFragmentManager();
		Fragment fragment = getActiveFragment();
		// The top fragment gets the first chance to handle back, for example to close an inner
		// view.
		if (fragment != null && fragment instanceof BackPressable) {
			consumed = ((BackPressable) fragment).onBackPressed();
		}
		if (consumed == false) {
			// Pops only when more than one entry remains: with [Dashboard, NewsList] NewsList is
			// popped, with [Dashboard] alone the press falls through to super and leaves the
			// activity.
			if (fragMgr.getBackStackEntryCount() > 1) {
				consumed = fragMgr.popBackStackImmediate();
			}
		}
		LogUtil.d(TAG, String.format("consumed: %s frag: %d",
				String.valueOf(consumed), fragMgr.getBackStackEntryCount()));
		if (consumed == false) {
			super.onBackPressed();
		}
	}

	@Override
	public void setTitle(int titleId) {
		// Mirrors the title onto the action bar, which shows it whenever the custom view is turned
		// off.
		super.setTitle(titleId);
		ActionBar actionBar = this.getActionBar();
		actionBar.setTitle(titleId);
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		ActionBar actionBar = this.getActionBar();
		actionBar.setTitle(title);
	}

	@Override
	public void onNewIntent(Intent intent) {
		LogUtil.d(TAG, "onNewIntent");
		// onResume reads extras through getIntent(), so the new intent must be stored here for
		// EXTRA_INVOKE and EXTRA_FRAGMENT to take effect.
		setIntent(intent); // this will reset getIntent()
		super.onNewIntent(intent);
	}

	public Fragment getActiveFragment() {
		Fragment fragment;
		// An empty stack means no screen is attached yet; callers treat null as "start with the
		// dashboard".
		if (getFragmentManager().getBackStackEntryCount() == 0) {
			fragment = null;
		} else {
			// The top back-stack entry's name is the class name that attachFragment also used as
			// the fragment tag, so the lookup by tag finds that fragment.
			String tag = getFragmentManager()
					.getBackStackEntryAt(
							getFragmentManager().getBackStackEntryCount() - 1)
					.getName();
			fragment = getFragmentManager().findFragmentByTag(tag);
		}
		return fragment;
	}

	private Fragment createFragment(Class<? extends Fragment> clazzOfFragment,
			Bundle b) {
		this.getFragmentManager();
		Fragment newFragment = null;
		if (newFragment == null) {
			LogUtil.d(TAG, "createFragment null: " + clazzOfFragment.getName());
			// With a bundle, the bundle becomes the new fragment's arguments; without one the
			// fragment has none.
			if (b == null) {
				newFragment = Fragment.instantiate(this,
						clazzOfFragment.getName());
			} else {
				newFragment = Fragment.instantiate(this,
						clazzOfFragment.getName(), b);
			}
		} else {
			LogUtil.d(TAG,
					"createFragment exist: " + clazzOfFragment.getName());
		}
		return newFragment;
	}

	private void clearFragments() {
		FragmentManager fragMgr = this.getFragmentManager();
		// attachFragment empties the stack before adding the dashboard, so at most one entry
		// carries this name and it is the bottom one; popping it inclusively leaves the stack
		// empty, and a missing name pops nothing.
		fragMgr.popBackStack(DashboardFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		// Runs the pop at once so the following getActiveFragment call sees the emptied stack.
		fragMgr.executePendingTransactions();
	}

	private void attachFragment(Class<? extends Fragment> clazzOfFragment) {
		this.attachFragment(clazzOfFragment, null);
	}

	private void attachFragment(Class<? extends Fragment> clazzOfFragment,
			Bundle b) {
		rlTutorial.setVisibility(View.GONE);

		// Requesting the dashboard resets navigation: with [Dashboard, NewsList, Profile] the
		// stack is cleared and then becomes [Dashboard].
		if (clazzOfFragment == DashboardFragment.class) {
			clearFragments();
		}

		FragmentManager fragMgr = getFragmentManager();
		Fragment currentFragment = getActiveFragment();
		if (currentFragment != null) {
			LogUtil.d(TAG, "current: " + currentFragment.getClass().getName());
			// Asking for the screen already on top does nothing, and any new arguments are
			// dropped.
			if (currentFragment.getClass().equals(clazzOfFragment)) {
				return;
			}
		}
		Fragment newFragment = createFragment(clazzOfFragment, b);

		FragmentTransaction ft = fragMgr.beginTransaction();
		// The first screen is added into the container; later screens replace it, and each
		// transaction is pushed under the class name so back can undo it.
		if (currentFragment == null) {
			LogUtil.d(TAG, "newly create: " + newFragment.getClass().getName());
			ft.addToBackStack(newFragment.getClass().getName());
			ft.add(R.id.drawer_fl, newFragment, newFragment.getClass()
					.getName());
		} else {
			if (newFragment.isAdded()) {
				ft.show(newFragment);
			} else {
				LogUtil.d(
						TAG,
						"replace: " + currentFragment.getClass().getName()
								+ " to :" + newFragment.getClass().getName());
				ft.addToBackStack(newFragment.getClass().getName());
				ft.replace(R.id.drawer_fl, newFragment, newFragment.getClass()
						.getName());
			}
		}
		ft.commit();
		// Executing now makes the new fragment visible to getActiveFragment straight away, which
		// callers such as onRedeemMyCouponClick rely on when they attach two screens in a row.
		fragMgr.executePendingTransactions();

		// The drawer is refreshed after each navigation so its items match the current login
		// state.
		restoreDrawerValues();
		LogUtil.d(TAG, "frag count: " + fragMgr.getBackStackEntryCount());
	}

	public void onDrawerItemClick(final int title) {
		drawerLayout.closeDrawer(drawerList);

		// title is the string resource id of the tapped item; logout asks for confirmation first
		// and logs out only from the dialog's positive button.
		if (R.string.drawer_logout == title) {
			FormUtil.simpleDialog(
					DrawerActivity.this, getString(title),
					getString(R.string.drawer_confirm_logout), title,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							logout(false);
						}
					}, true);

			gaEvent(0, R.string.ga_ecat_drawer, R.string.ga_eaction_logout,
					null, null);
		} else if (R.string.drawer_login == title) {
			Fragment fragment = getActiveFragment();
			// From the anonymous redeem screen, login is started for a result so that a successful
			// login returns to the dashboard through onActivityResult.
			if (fragment instanceof AnonRedeemFragment) {
				onAnonRedeemLoginClick();
			} else {
				startActivity(new Intent(DrawerActivity.this, LoginActivity.class));
			}

			gaEvent(0, R.string.ga_ecat_drawer, R.string.ga_eaction_goto_login,
					null, null);
		} else {
			// build_version is the only item that never becomes the activity title.
			if (R.string.build_version != title) {
				this.setTitle(title);
			}

			if (R.string.drawer_card == title) {
				gaEvent(0, R.string.ga_ecat_drawer,
						R.string.ga_eaction_goto_card, null, null);

				attachFragment(DashboardFragment.class);
			} else if (R.string.drawer_coupon == title) {
				gaEvent(0, R.string.ga_ecat_drawer,
						R.string.ga_eaction_goto_coupon_list, null, null);

				// Goes through the dashboard handler so the login check chooses between the member
				// coupon list and the redeem list.
				onDashboardCouponClick();
			} else if (R.string.drawer_punchard == title) {
				gaEvent(0, R.string.ga_ecat_drawer,
						R.string.ga_eaction_goto_punchard, null, null);

				attachFragment(PunchardFragment.class);
			} else if (R.string.drawer_map == title) {
				Fragment fragment = getActiveFragment();
				// When the store map is already on top, neither the analytics event nor a reattach
				// happens.
				if (! (fragment instanceof StoreLocatorFragment)) {
					gaEvent(0, R.string.ga_ecat_drawer,
							R.string.ga_eaction_goto_map, null, null);

					attachFragment(StoreLocatorFragment.class);
				}
			} else if (R.string.drawer_news == title) {
				gaEvent(0, R.string.ga_ecat_drawer,
						R.string.ga_eaction_goto_news, null, null);

				attachFragment(NewsListFragment.class);
			} else if (R.string.drawer_profile == title) {
				attachFragment(ProfileFragment.class);
			} else if (R.string.drawer_point == title) {
				gaEvent(0, R.string.ga_ecat_drawer,
						R.string.ga_eaction_goto_phistory, null, null);

				attachFragment(PointHistoryFragment.class);
			} else if (R.string.drawer_wallet == title) {
				gaEvent(0, R.string.ga_ecat_drawer,
						R.string.ga_eaction_goto_whistory, null, null);

				attachFragment(WalletHistoryFragment.class);
			} else if (R.string.drawer_more == title) {
				gaEvent(0, R.string.ga_ecat_drawer,
						R.string.ga_eaction_goto_more, null, null);

				attachFragment(MoreFragment.class);
			}
		}
	}

	private void gaScreen(int gaScreenId) {
		GAUtil.getInstance(this).screen(gaScreenId);
	}

	private void gaEvent(int gaScreenId, int categoryId, int actionId,
			String label, Long value) {
		// Most callers in this class pass 0 as the screen id; label and value are passed through
		// unchanged.
		GAUtil.getInstance(this).event(gaScreenId, categoryId, actionId, label, value);
	}

	@Override
	public void initComponents() {
		LogUtil.d(TAG, "initComponents");
		// Must come first: every view lookup below reads from this layout.
		setContentView(R.layout.activity_drawer);

		rlLoading = (RelativeLayout) findViewById(R.id.loading_rl);

		rlTutorial = (RelativeLayout) findViewById(R.id.tutorial_rl);
		wvTutorial = (WebView) rlTutorial.findViewById(R.id.tutorial_web);
		wvTutorial.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView web, String url) {
				boolean overridden = false;
				// URLs are lowercased so the custom schemes match in any case; returning false for
				// other URLs lets the WebView load them itself.
				String s = url.toLowerCase();
				if (s.startsWith("close://")) {
					overridden = true;
					// Simulating a tap runs the close listener, so closing from the page records
					// the tutorial as seen just like the button does.
					rlTutorialClose.performClick();
				} else if (s.startsWith("hideskip://")) {
					overridden = true;
					rlTutorialClose.setVisibility(View.GONE);
				} else if (s.startsWith("showskip://")) {
					overridden = true;
					rlTutorialClose.setVisibility(View.VISIBLE);
				}
				return overridden;
			}
		});

		WebSettings settings = wvTutorial.getSettings();
		settings.setBuiltInZoomControls(false);
		settings.setDisplayZoomControls(false);
		settings.setJavaScriptEnabled(true);

		// This field is assigned after the WebView client is installed; the client only reads it
		// once a page starts navigating, by which time it is set.
		rlTutorialClose = rlTutorial.findViewById(R.id.tutorial_rl_close);
		rlTutorialClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String key = (String) rlTutorialClose.getTag();
				// The key comes from the tag set by showTutorial; with no key nothing is saved and
				// the title falls back to the user-guide title.
				if (FormUtil.validateRequired(key)) {
				    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(DrawerActivity.this);
				    SharedPreferences.Editor editor = preferences.edit();
				    // Writing false marks this tutorial as seen, so showTutorial skips it next
				    // time when displayOnce is true.
				    editor.putBoolean(key, false).commit();

					if ("PREF_TUT_DASHBOARD".equals(key)) {
						// The dashboard tutorial turned off the custom action-bar view, so closing
						// it turns the view back on.
						ActionBar actionBar = getActionBar();
						actionBar.setDisplayShowTitleEnabled(false);
						actionBar.setDisplayShowCustomEnabled(true);
						setTitle(R.string.title_card);
					} else if ("PREF_TUT_COUPON_PAGER".equals(key)) {
						setTitle(R.string.title_card);
					} else if ("PREF_TUT_COUPON_LIST".equals(key)) {
						setTitle(R.string.title_coupon);
					} else if ("PREF_TUT_COUPON_DETAIL".equals(key)) {
						setTitle(R.string.title_coupon);
					} else if ("PREF_TUT_REDEEM".equals(key)) {
						setTitle(R.string.title_redeem);
					} else if ("PREF_TUT_PUNCHARD".equals(key) ||
							"PREF_TUT_PUNCHARD_CLICK".equals(key)) {
						setTitle(R.string.title_punchard);
					}
				} else {
					setTitle(R.string.more_userguide);
				}
				rlTutorial.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void saveComponentValues(Bundle outState) {
		// Saves nothing to the bundle; all screen state lives in the fragment back stack.
		LogUtil.d(TAG, "saveComponentValues");

	}

	@Override
	public void restoreComponentValues(Bundle savedInstanceState) {
		LogUtil.d(TAG, "restoreComponentValues");

		Fragment currentFragment = getActiveFragment();
		// The bundle is not read; an empty back stack alone triggers the dashboard with the card
		// title.
		if (currentFragment == null) {
			setTitle(getString(R.string.title_card));
			attachFragment(DashboardFragment.class);
		} else {
			LogUtil.d(TAG, "current: " + currentFragment.getClass().getName());
		}

		Intent intent = getIntent();
		if (intent != null) {
			UserUtil userUtil = UserUtil.getInstance(this);

			String clazzOfFragment = intent
					.getStringExtra("EXTRA_FRAGMENT");
			// The extra is overwritten before the class is loaded, so the value read here is acted
			// on for this call only.
			intent.putExtra("EXTRA_FRAGMENT", "");
			if (userUtil.isLogin() && FormUtil.validateRequired(clazzOfFragment)) {
				try {
					// Loads the class without running its static initializers, so the check below
					// runs before any of its code.
					Class<?> loadedClass = Class.forName(clazzOfFragment,
							false, getClassLoader());
					if (isAppFragmentClass(loadedClass)) {
						// The unchecked cast holds because isAppFragmentClass has already
						// confirmed the class is a Fragment subclass.
						attachFragment((Class<? extends Fragment>) loadedClass);
					} else {
						LogUtil.d(TAG, "ignored fragment: " + clazzOfFragment);
					}
				} catch (ClassNotFoundException e) {
					// An unknown class name is logged and otherwise ignored; the current screen
					// stays.
					LogUtil.e(TAG, e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Only Fragment subclasses whose names start with DashboardFragment's package prefix are
	 * accepted, for example "com.syviria.fans.fragment.NewsListFragment". Any other class name
	 * passed through EXTRA_FRAGMENT is logged and ignored.
	 */
	private boolean isAppFragmentClass(Class<?> clazz) {
		String baseName = DashboardFragment.class.getName();
		// "com.syviria.fans.fragment.DashboardFragment" yields "com.syviria.fans.fragment." with
		// the trailing dot, so a package such as "com.syviria.fans.fragmentx" does not match while
		// classes in subpackages do.
		String fragmentPackage = baseName.substring(0,
				baseName.lastIndexOf('.') + 1);
		return Fragment.class.isAssignableFrom(clazz)
				&& clazz.getName().startsWith(fragmentPackage);
	}

	public void initDrawer() {
		LogUtil.d(TAG, "initDrawer");

		drawerList = (ListView) findViewById(R.id.drawer_lv);
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				// The adapter's item id is used as the string resource id that onDrawerItemClick
				// compares against.
				onDrawerItemClick((int) id);
			}
		});

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		drawerLayout, /* DrawerLayout object */
		R.drawable.ic_navigation_drawer, /* nav drawer image to replace 'Up'
											 * caret */
		R.string.drawer_open, /* "open drawer" description for accessibility */
		R.string.drawer_close) /* "close drawer" description for accessibility */
		{
			// Last adapter login flag seen while sliding; it starts false, so the first slide
			// after a login rebuilds the drawer.
			private boolean isLogin;

			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				gaEvent(0, R.string.ga_ecat_nav, R.string.ga_eaction_drawer, null, null);
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);

				// Rebuilds the drawer only when the adapter's flag differs from the one cached at
				// the last slide, instead of on every slide event.
				if (isLogin != drawerAdapter.isLogin()) {
					isLogin = drawerAdapter.isLogin();
					restoreDrawerValues();
				}
			}
		};
		drawerLayout.setDrawerListener(drawerToggle);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setIcon(R.drawable.dashboard_icon_list);
	}

	public void restoreDrawerValues() {
		LogUtil.d(TAG, "restoreDrawerValues");

		// The adapter is created lazily because onResume and attachFragment call this method and
		// may run before anything else has created it.
		if (drawerAdapter == null) {
			LogUtil.d(TAG, "drawerAdapter null");
			drawerAdapter = new DrawerAdapter(this);
		}

		UserUtil userUtil = UserUtil.getInstance(getApplicationContext());
		// The adapter's login flag is always overwritten from UserUtil, so the drawer items follow
		// the stored session.
		if (userUtil.isLogin()) {
			drawerAdapter.setLogin(true);
		} else {
			drawerAdapter.setLogin(false);
		}
		drawerAdapter.notifyDataSetChanged();

		// Setting the adapter on every call binds it to the list again after each refresh.
		drawerList.setAdapter(drawerAdapter);
	}

	private void logout(boolean redirectLogin) {
		// Zeroing the count first means the next menu rebuild starts with the badge hidden.
		inboxCount = 0;
		sendLogoutRequest(redirectLogin);
	}

	@Override
	public void onRequestStateChanged(boolean running) {
		// The loading overlay is shown while any request reports it is running.
		rlLoading.setVisibility(running ? View.VISIBLE : View.GONE);
	}

	@Override
	public void showTutorial(String key, boolean displayOnce) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	// Missing preferences default to true, meaning the tutorial has not been seen; the close
    	// button writes false.
    	boolean shouldShow = preferences.getBoolean(key, true);
		// displayOnce false forces the tutorial even after it was dismissed; an unknown key still
		// opens the overlay but changes neither title nor page.
		if (displayOnce == false || shouldShow) {

			// title bar
			if ("PREF_TUT_DASHBOARD".equals(key)) {
				ActionBar actionBar = getActionBar();
				// The dashboard tutorial shows a plain title in place of the custom action-bar
				// view until it is closed.
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setDisplayShowCustomEnabled(false);
				setTitle(String.format(
						getString(R.string.more_tutorial_format),
						getString(R.string.more_dashboard)));

				wvTutorial.loadUrl(getString(R.string.tutorial_dashboard));
			} else if ("PREF_TUT_COUPON_PAGER".equals(key)) {
				setTitle(String.format(
						getString(R.string.more_tutorial_format),
						getString(R.string.more_coupon_pager)));

				wvTutorial.loadUrl(getString(R.string.tutorial_coupon_pager));
			} else if ("PREF_TUT_COUPON_LIST".equals(key)) {
				setTitle(String.format(
						getString(R.string.more_tutorial_format),
						getString(R.string.more_coupon_list)));

				wvTutorial.loadUrl(getString(R.string.tutorial_coupon_list));
			} else if ("PREF_TUT_COUPON_DETAIL".equals(key)) {
				setTitle(String.format(
						getString(R.string.more_tutorial_format),
						getString(R.string.more_coupon_detail)));

				wvTutorial.loadUrl(getString(R.string.tutorial_coupon_detail));
			} else if ("PREF_TUT_REDEEM".equals(key)) {
				setTitle(String.format(
						getString(R.string.more_tutorial_format),
						getString(R.string.more_redeem)));

				wvTutorial.loadUrl(getString(R.string.tutorial_redeem));
			} else if ("PREF_TUT_PUNCHARD".equals(key) ||
					"PREF_TUT_PUNCHARD_CLICK".equals(key)) {
				setTitle(String.format(
						getString(R.string.more_tutorial_format),
						getString(R.string.more_punchard)));

				wvTutorial.loadUrl(getString(R.string.tutorial_punchard));
			}
			invalidateOptionsMenu(); // hide menu items

			// tutorial
			rlTutorialClose.setVisibility(View.VISIBLE);
			// A one-time tutorial keeps its key so closing records it; a forced one gets null,
			// except PREF_TUT_PUNCHARD_CLICK, which is still recorded. For example
			// showTutorial("PREF_TUT_REDEEM", false) tags null, so closing writes nothing.
			rlTutorialClose.setTag(displayOnce ? key :
				"PREF_TUT_PUNCHARD_CLICK".equals(key) ? key : null);
			rlTutorial.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onInboxCountChange(int count) {
		LogUtil.d(TAG, "onInboxCountChange: " + count);
		// Stored even while the badge does not exist, so the next onCreateOptionsMenu shows the
		// right number.
		inboxCount = count;
		if (bdgInbox != null) {
			// A zero or negative count hides the badge and leaves its old text in place.
			if (count > 0) {
				bdgInbox.setText(String.valueOf(count));
				bdgInbox.show();
			} else {
				bdgInbox.hide();
			}
		}
	}

	@Override
	public void onChangeEmailSuccess() {
		// After a credential change the session is ended and the login screen is opened.
		logout(true);
	}

	@Override
	public void onChangePhoneSuccess() {
		logout(true);
	}

	@Override
	public void onChangePasswordSuccess() {
		logout(true);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onDashboardCardClick(final String memberCard, final String qrCode,
			final ArrayList<MemberCoupon> list) {
		// The card number, QR code and coupon list are passed as arguments to the coupon pager.
		Bundle b = new Bundle();
		b.putString("PREF_CARD_NUMBER", memberCard);
		b.putString("PREF_CARD_QRCODE", qrCode);
		b.putParcelableArrayList("EXTRA_MYCOUPON_LIST", list);
		attachFragment(CouponPagerFragment.class, b);
	}

	@Override
	public void onDashboardNewsClick() {
		attachFragment(NewsListFragment.class);
	}

	@Override
	public void onDashboardPunchardClick() {
		attachFragment(PunchardFragment.class);
	}

	@Override
	public void onDashboardCouponClick() {
		UserUtil userUtil = UserUtil.getInstance(this);
		// Logged-in users see their own coupons; anonymous users see the redeemable list.
		if (userUtil.isLogin()) {
			attachFragment(CouponListFragment.class);
		} else {
			attachFragment(RedeemListFragment.class);
		}
	}

	@Override
	public void onDashboardMapClick() {
		try {
			// Only logs the installed Play services version; if the package is missing the lookup
			// throws, the exception is logged, and the map is attached anyway.
			int v = getPackageManager().getPackageInfo(
					"com.google.android.gms", 0).versionCode;
			LogUtil.d(TAG, "Google Play Service Version: " + v);
		} catch (Exception ex) {
			LogUtil.e(TAG, ex.getMessage(), ex);
		}

		attachFragment(StoreLocatorFragment.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onMyCouponListPointClick() {
		attachFragment(PointHistoryFragment.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onMyCouponListRedeemClick() {
		attachFragment(RedeemListFragment.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onMyCouponListItemClick(String memberCard, String qrCode,
			ArrayList<MemberCoupon> list, Parcelable coupon) {
		// Same arguments as a card click plus the selected coupon.
		Bundle b = new Bundle();
		b.putString("PREF_CARD_NUMBER", memberCard);
		b.putString("PREF_CARD_QRCODE", qrCode);
		b.putParcelableArrayList("EXTRA_MYCOUPON_LIST", list);
		b.putParcelable("EXTRA_MYCOUPON", coupon);
		attachFragment(CouponPagerFragment.class, b);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onRedeemListPointClick() {
		UserUtil userUtil = UserUtil.getInstance(this);
		// Point history needs an account, so anonymous users are sent to the login activity
		// instead.
		if (userUtil.isLogin()) {
			attachFragment(PointHistoryFragment.class);
		} else {
			startActivity(new Intent(this, LoginActivity.class));
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onRedeemListMyCouponClick() {
		UserUtil userUtil = UserUtil.getInstance(this);
		if (userUtil.isLogin()) {
			attachFragment(CouponListFragment.class);
		} else {
			startActivity(new Intent(this, LoginActivity.class));
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onRedeemListItemSelected(Redeemable coupon) {
		Bundle b = new Bundle();
		b.putParcelable("EXTRA_COUPON", coupon);
		UserUtil userUtil = UserUtil.getInstance(this);
		// The same coupon bundle goes to the member or the anonymous redeem screen depending on
		// login.
		if (userUtil.isLogin()) {
			attachFragment(RedeemFragment.class, b);
		} else {
			attachFragment(AnonRedeemFragment.class, b);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onNewsListItemSelected(News news) {
		Bundle b = new Bundle();
		b.putParcelable("EXTRA_NEWS", news);
		attachFragment(NewsDetailFragment.class, b);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onInboxListItemSelected(MemberMessage memberMessage) {
		Bundle b = new Bundle();
		b.putParcelable("EXTRA_INBOX", memberMessage);
		attachFragment(InboxDetailFragment.class, b);
	}

	@Override
	public void onInboxListLoginError() {
		// Leaves the inbox the same way a back press would, including letting the fragment handle
		// it first.
		this.onBackPressed();
	}

	@Override
	public void onProfileLoadError() {
		this.onBackPressed();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onProfileChangeEmailClick() {
		attachFragment(ChangeEmailFragment.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onProfileChangePhoneClick() {
		attachFragment(ChangePhoneFragment.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onProfileChangePasswordClick() {
		attachFragment(ChangePasswordFragment.class);
	}

	@Override
	public void onAnonRedeemRegisterClick() {
		startActivity(new Intent(this, RegistrationActivity.class));
	}

	@Override
	public void onAnonRedeemLoginClick() {
		// Started for a result so that onActivityResult can return to the dashboard after a
		// successful login.
		startActivityForResult(new Intent(this, LoginActivity.class),
				Constants.ACT_REQ_REDEEM);
	}

	@Override
	public void onRedeemConfirmClick(LoginRedeemCoupon c, int quantity) {
	}

	@Override
	public void onRedeemCancelClick() {
		this.onBackPressed();
	}

	@Override
	public void onRedeemMyCouponClick() {
		// Resetting to the dashboard first leaves the stack as [Dashboard, CouponList], so back
		// returns to the dashboard.
		attachFragment(DashboardFragment.class);
		attachFragment(CouponListFragment.class);
	}

	@Override
	public void onRedeemListClick() {
		// Same reset as above, ending with [Dashboard, RedeemList].
		attachFragment(DashboardFragment.class);
		attachFragment(RedeemListFragment.class);
	}

	@Override
	public void onShare(final ShareItem item) {
		LogUtil.d(TAG, "onShare");

		PackageUtil packageUtil = PackageUtil.getInstance(this);

		final List<String> socialNetworks = new ArrayList<String>();
		// The whatsapp option is listed only when that package is installed, so positions in the
		// dialog shift: without it, index 1 is email.
		socialNetworks.add(getString(R.string.share_facebook));
		if (packageUtil.checkApkExist("com.whatsapp")) {
			socialNetworks.add(getString(R.string.share_whatsapp));
		}
		socialNetworks.add(getString(R.string.share_email));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item,
				socialNetworks);

		new AlertDialog.Builder(this).setTitle(R.string.common_share)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The tapped row is matched by its label rather than its index, which
						// keeps the mapping right when the list is shorter.
						String result = socialNetworks.get(which);
						// A non-empty picture URL marks the item as a coupon, which selects the
						// coupon-pager screen and the coupon share actions for analytics.
						boolean isCoupon = FormUtil.validateRequired(item.getPictureUrl());
						if (getString(R.string.share_facebook).equals(result)) {
							gaEvent(isCoupon ? R.string.ga_screen_coupon_pager : R.string.ga_screen_news,
									R.string.ga_ecat_main,
									isCoupon ? R.string.ga_eaction_share_coupon_facebook : R.string.ga_eaction_share_facebook,
									item.getId(), null);

							shareToFacebook(item);
						} else if (getString(R.string.share_whatsapp).equals(result)) {
							gaEvent(isCoupon ? R.string.ga_screen_coupon_pager : R.string.ga_screen_news,
									R.string.ga_ecat_main,
									isCoupon ? R.string.ga_eaction_share_coupon_whatsapp : R.string.ga_eaction_share_whatsapp,
									item.getId(), null);

							shareToWhatsapp(item);
						} else if (getString(R.string.share_email).equals(result)) {
							gaEvent(isCoupon ? R.string.ga_screen_coupon_pager : R.string.ga_screen_news,
									R.string.ga_ecat_main,
									isCoupon ? R.string.ga_eaction_share_coupon_email : R.string.ga_eaction_share_email,
									item.getId(), null);

							shareToEmail(item);
						} else if (getString(R.string.share_others).equals(result)) {
							shareToOthers(item);
						}
					}
				}).create()
				.show();
	}

	@Override
	public void onCouponPagerGift(MemberCoupon coupon) {
		Bundle b = new Bundle();
		b.putParcelable("EXTRA_MYCOUPON", coupon);
		this.attachFragment(GiftFragment.class, b);
	}

	@Override
	public void onCouponPagerDeleteSuccess(MemberCoupon coupon) {
		LogUtil.d(TAG, "onGiftSendSuccess");
		// Leaves the stack as [Dashboard, CouponList] once the coupon is gone.
		this.attachFragment(DashboardFragment.class);
		this.attachFragment(CouponListFragment.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onGiftSendSuccess(MemberCoupon coupon) {
		LogUtil.d(TAG, "onGiftSendSuccess");
		// Same reset as after a delete, so the coupon list is shown over the dashboard.
		this.attachFragment(DashboardFragment.class);
		this.attachFragment(CouponListFragment.class);
	}

	@Override
	public void onMoreTutorialClick() {
		LogUtil.d(TAG, "onGiftSendSuccess");
		this.attachFragment(MoreTutorialFragment.class);
	}

	private void initSocialNetwork(Bundle savedInstanceState) {
		iconList = new ArrayList<Drawable>();
	}

	private void initShareDialog() {
		for (Drawable d : iconList) {
			d.setCallback(null);
			iconList.remove(d);
		}

		// Only packages that return an icon are added; a null lookup is skipped.
		PackageUtil packageUtil = PackageUtil.getInstance(this);
		Drawable icoFacebook = packageUtil.getApplicationIcon("com.facebook");
		Drawable icoWhatsapp = packageUtil.getApplicationIcon("com.whatsapp");

		if (icoFacebook != null) {
			iconList.add(icoFacebook);
		}

		if (icoWhatsapp != null) {
			iconList.add(icoWhatsapp);
		}
	}

	private void shareToFacebook(ShareItem item) {
		// A new dialog is built on each share and registered on the shared callback manager, which
		// receives results from onActivityResult; the callbacks only log.
		shareDialog = new ShareDialog(this);
		shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {
				Log.d(TAG, "Post FB success : " + result.getPostId());
			}

			@Override
			public void onCancel() {
				Log.d(TAG, "Post FB cancel");
			}

			@Override
			public void onError(FacebookException error) {
				Log.d(TAG, "Post FB error : " + error.getLocalizedMessage());
			}
		});

		// When the dialog cannot show link content nothing is shared and no message is given.
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			ShareLinkContent content = new ShareLinkContent.Builder()
					.setContentUrl(Uri.parse(item.getShareUrl()))
					.setShareHashtag(new ShareHashtag.Builder().setHashtag("#7ElevenHK").build())
					.build();

			shareDialog.show(content);
		}
	}

	private void shareToFacebookIntent(ShareItem item) {

	}

	private void shareToFacebookWeb(ShareItem item) {
		Bundle params = new Bundle();
		params.putString("name", item.getTitle());
		params.putString("caption", " "); // set empty space
		if (FormUtil.validateRequired(item.getDescription())) {
			params.putString("description", item.getDescription());
		}
		if (FormUtil.validateRequired(item.getShareUrl())) {
			params.putString("link", item.getShareUrl());
		}
		if (FormUtil.validateRequired(item.getPictureUrl())) {
			params.putString("picture", item.getPictureUrl());
		}
	}

	private void shareToWhatsapp(ShareItem item) {
		// Coupons get the coupon share title prefixed; other items use their title alone.
		String title = (item.isCoupon() ? getString(R.string.coupon_share_title) : "") + item.getTitle();
		// The share URL is preferred and the description is the fallback, so the text is
		// "title\nURL" or "title\ndescription".
		String content = FormUtil.validateRequired(item.getShareUrl()) ?
				item.getShareUrl() : item.getDescription();

		Intent waIntent = new Intent(Intent.ACTION_SEND);
		waIntent.setType("text/plain");
		// Targeting the package sends the text straight to that app without a chooser.
		waIntent.setPackage("com.whatsapp");
		waIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s\n%s",
				title,
				content));
		startActivity(waIntent);
	}

	private void shareToEmail(ShareItem item) {
		UserUtil userUtil = UserUtil.getInstance(this);
		CardInfo cardInfo = userUtil.getCardInfo();
		String title = (item.isCoupon() ? getString(R.string.coupon_share_title) : "") + item.getTitle();
		// Coupon emails start with coupon_share_content formatted with the member's name from the
		// card info, followed by the URL or description; other items get the URL or description
		// alone.
		String content = (! item.isCoupon() ? "" :
			String.format(
				getString(R.string.coupon_share_content),
				cardInfo.getMemberName())) +
			(FormUtil.validateRequired(item.getShareUrl()) ?
				item.getShareUrl() : item.getDescription());

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the handlers offered to those that accept email.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
		startActivity(emailIntent);
	}

	private void shareToOthers(ShareItem item) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
		// Uses the same "title\nURL or description" text as the whatsapp share, with a fixed
		// subject.
		shareIntent.putExtra(Intent.EXTRA_TEXT,
				String.format("%s\n%s",
						item.getTitle(),
						FormUtil.validateRequired(item.getShareUrl()) ?
								item.getShareUrl() : item.getDescription()));
		startActivity(shareIntent);
	}

	public void sendLogoutRequest(final boolean redirectLogin) {
		UserUtil userUtil =  UserUtil.getInstance(this);
		// The token and member id are read before clear() wipes the stored login; the request
		// needs them afterwards.
		LoginInfo loginInfo = userUtil.getLoginInfo();
		String accessToken = loginInfo.getAccessToken();
		int memberId = loginInfo.getMemberId();
		// Local login data is cleared before the server replies, so the app is logged out whether
		// or not the request succeeds.
		userUtil.clear();

		// send request
		ApiHelper apiHelper = new ApiHelper(this);
		// Success and error run the same steps: reset to the dashboard, optionally open login, and
		// hide the loading overlay.
		apiHelper.logout(memberId, accessToken,  new Response.Listener<LogoutResponse>() {
			@Override
			public void onResponse(LogoutResponse response) {
				DrawerActivity.this.attachFragment(DashboardFragment.class);

				if (redirectLogin) {
					startActivity(new Intent(DrawerActivity.this, LoginActivity.class));
				}
				rlLoading.setVisibility(View.GONE);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError vex) {
				DrawerActivity.this.attachFragment(DashboardFragment.class);

				if (redirectLogin) {
					startActivity(new Intent(DrawerActivity.this, LoginActivity.class));
				}
				rlLoading.setVisibility(View.GONE);
			}
		});
		// Shown after the request is queued; Volley delivers the reply later on the main thread,
		// so the overlay is hidden only once a callback runs.
		rlLoading.setVisibility(View.VISIBLE);
	}

}
