/*
 * A base fragment that ties view setup, state saving and a server health check into the fragment
 * lifecycle, and leaves loading, cancelling and drawing data to subclasses. Once the view exists
 * it calls initComponents and then restoreComponentValues. On each resume it calls restoreApiData,
 * sends the health check and reports a screen hit. On stop it calls cancelApi and drops any
 * pending health check. The health check's reply chooses between a maintenance screen, a forced
 * update, a recommended update or going on to restoreApiData, and it marks the hosting activity
 * busy or idle by casting it to RequestStateListener.
 */
package com.syviria.fans.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.syviria.fans.Constants;
import com.syviria.fans.FansApplication;
import com.syviria.fans.R;
import com.syviria.fans.activity.MaintActivity;
import com.syviria.fans.api.HealthCheckRequest;
import com.syviria.fans.api.HealthCheckResponse;
import com.syviria.fans.interfacz.Reloadable;
import com.syviria.fans.interfacz.RequestStateListener;
import com.syviria.fans.util.FormUtil;
import com.syviria.fans.util.GAUtil;
import com.syviria.fans.util.LogUtil;

public abstract class ReloadableFragment extends Fragment implements Reloadable {
	private static final String TAG = ReloadableFragment.class.getSimpleName();
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		LogUtil.d(TAG, "onActivityCreated: " + savedInstanceState);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		LogUtil.d(TAG, "onViewCreated: " + savedInstanceState);
		super.onViewCreated(view, savedInstanceState);
		// initComponents looks up the views that restoreComponentValues writes into, so it must
		// run first.
		initComponents();
		restoreComponentValues(savedInstanceState);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		LogUtil.d(TAG, "startActivityForResult");
		// request code 10 is delivered to the hosting activity
		if (requestCode == Constants.ACT_REQ_RELOGIN) {
			getActivity().startActivityForResult(intent, requestCode);
		} else {
			super.startActivityForResult(intent, requestCode);
		}
	}
	
	@Override
	public void onResume() {
		LogUtil.d(TAG, "onResume");
		super.onResume();
		// Data loading starts before the health check is queued, and most health check outcomes
		// below call restoreApiData again.
		restoreApiData();
		sendHealthCheckRequest();
		gaScreen(getGAScreenId());
	}
	
	@Override
	public void onStop() {
		LogUtil.d(TAG, "onStop");
		super.onStop();
		Activity activity = getActivity();
		if (activity != null && activity instanceof RequestStateListener) {
			((RequestStateListener) activity).onRequestStateChanged(false);
		}
		// The subclass drops its own requests first; then the health check is removed from the
		// shared queue by its tag.
		cancelApi();
		((RequestStateListener) activity).onRequestStateChanged(false);
		FansApplication.getInstance().getRequestQueue().cancelAll(HealthCheckRequest.TAG);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		LogUtil.d(TAG, "onConfigurationChanged");
		Bundle savedState = new Bundle();
		// The Bundle made here lives only for this method, and it carries the subclass values
		// across the view rebuild below.
		saveComponentValues(savedState);
		// Detaching and re-attaching recreates the view. The values are saved beforehand and
		// restored afterwards, so the state survives the configuration change without a new Bundle
		// from the system; the transaction runs at once, so they go into the new view.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.detach(this);
		ft.attach(this);
		ft.commit();
		getFragmentManager().executePendingTransactions();
		super.onConfigurationChanged(newConfig);
		restoreComponentValues(savedState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		LogUtil.d(TAG, "onSaveInstanceState");
		saveComponentValues(outState);
		// The subclass values go into outState before the marker is added and before super saves
		// its own state.
		outState.putBoolean("savefix", true);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Goes through getView(), so it works only once onCreateView has returned a view, as in
	 * initComponents.
	 */
	public View findViewById(int id) {
		return getView().findViewById(id);
	}
	
	public void setTitle(int title) {
		getActivity().getActionBar().setTitle(title);
	}
	
	public void setTitle(CharSequence title) {
		getActivity().getActionBar().setTitle(title);
	}
	
	protected abstract int getGAScreenId();
	
	protected void gaScreen(int gaScreenId) {
		// A screen id of 0 means no screen hit is sent, and subclasses return 0 to opt out.
		if (gaScreenId != 0) {
			GAUtil.getInstance(getActivity()).screen(gaScreenId);
		}
	}
	
	protected void gaEvent(int gaScreenId, int categoryId, int actionId, String label, Long value) {
		GAUtil.getInstance(getActivity()).event(gaScreenId, categoryId, actionId, label, value);
	}
	
	/**
	 * Sends a timing hit under the connection category, with the name taken from the given string
	 * resource and the interval as passed.
	 */
	protected void gaTiming(int nameId, Long interval) {
		HitBuilders.TimingBuilder builder = new HitBuilders.TimingBuilder(
				getString(R.string.ga_tcat_connection),
				getString(nameId),
				interval);
		FansApplication.getTracker().send(builder.build());
	}
	
	public void sendHealthCheckRequest() {
		Log.d(TAG, "ReloadableFragment sendHealthCheckRequest");
		// Dropping any earlier health check keeps repeated resumes from stacking replies that
		// would each reload data or show a dialog.
		FansApplication.getInstance().getRequestQueue().cancelAll(HealthCheckRequest.TAG);
		final Activity activity = getActivity();
        ((RequestStateListener) activity).onRequestStateChanged(true);
		HealthCheckRequest request = new HealthCheckRequest(
            	getString(Constants.API_HEALTHCHECK),
            	new Response.Listener<HealthCheckResponse>() {
		            public void onResponse(HealthCheckResponse response) {
		            	Log.d(TAG, "ReloadableFragment sendHealthCheckRequest response");
		            	try {
			            	Activity activity = getActivity();
			            	// The version the user last dismissed is stored as a string, and "0.0"
			            	// is used when none has been saved.
			            	Double cancelledVersion = Double.parseDouble(PreferenceManager.getDefaultSharedPreferences(activity).getString("PREF_CANCEL_UPDATE_VERSION", "0.0"));
			            	Double latestVersion = response.getLatestAndroidVersion();
			            	Double minVersion = response.getMinAndroidVersion();
			            	Double currentVersion = Double.parseDouble(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
			            	
			            	// Versions are doubles, so equality is tested within 0.0001; for
			            	// example latest 2.1 with saved "2.1" gives a difference of 0 and
			            	// counts as cancelled, while latest 2.2 gives 0.1 and prompts again.
			            	double verDiff = latestVersion - cancelledVersion;
			            	boolean cancelledUpdate = (verDiff < 0.0001 && verDiff > -0.0001);
			            	
			            	// Any status other than "active" (case ignored) opens the maintenance
			            	// screen with its URL, whether an update is required, and the latest
			            	// version, and then closes this activity.
			            	if (!"active".equalsIgnoreCase(response.getStatus())) {
			            		Intent i = new Intent(activity, MaintActivity.class);
			            		i.putExtra("EXTRA_MAINT_URL", response.getMaintUrl());
			            		i.putExtra("EXTRA_MAINT_UPDATE", (currentVersion < minVersion));
			            		i.putExtra("EXTRA_MAINT_VERSION", String.valueOf(latestVersion));
			            		startActivity(i);
		                    	activity.finish();
			            	} else if (currentVersion < minVersion) {
		            			FormUtil.simpleDialog(activity, null, getString(R.string.maint_force_update), R.string.common_confirm, 
		        						new DialogInterface.OnClickListener() {
		        							@Override
		        							public void onClick(DialogInterface dialog, int which) {
		        								Intent i = new Intent();
		            							i.setData(Uri.parse(getString(R.string.app_url)));
		            							i.setAction(Intent.ACTION_VIEW);
		            							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            							startActivity(i);
		                            			dialog.dismiss();
		                            			activity.finish();
		        							}
		        						});
			            	} else if (currentVersion < latestVersion && !cancelledUpdate) {
			            		FormUtil.simpleDialog(activity, null, getString(R.string.maint_recommend_update), R.string.common_confirm, 
		        						new DialogInterface.OnClickListener() {
		            							@Override
		            							public void onClick(DialogInterface dialog, int which) {
		            								Intent i = new Intent();
		                							i.setData(Uri.parse(getString(R.string.app_url)));
		                							i.setAction(Intent.ACTION_VIEW);
		                							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                							startActivity(i);
		                                			dialog.dismiss();
		                                			activity.finish();
		            							}
		            						},
		            					new DialogInterface.OnClickListener() {
				            				@Override
				            				public void onClick(DialogInterface dialog, int which) {
				            					// Dismissing saves this latest version, so the
				            					// prompt stays away until the server reports a
				            					// different one; data loading then goes on.
				            					SharedPreferences.Editor spEditor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
				                        		spEditor.putString("PREF_CANCEL_UPDATE_VERSION", String.valueOf(latestVersion)).commit();
				                        		((RequestStateListener) activity).onRequestStateChanged(false);
				                        		restoreApiData();
				            				}
				            			});
			            	} else {
			            		((RequestStateListener) activity).onRequestStateChanged(false);
			            		// The app is current, or this update was dismissed earlier, so
			            		// loading goes on.
			            		restoreApiData();
			            	}
			        	} catch (Exception e) {
			        		// This catches any failure, such as a versionName that
			        		// Double.parseDouble cannot read; data loading still goes on if the
			        		// fragment is attached.
			        		LogUtil.e(TAG, "health check fail: " + e.getMessage(), e);
			        		Activity activity = getActivity();
			        		if (activity != null) {
			        			((RequestStateListener) activity).onRequestStateChanged(false);
			                	restoreApiData();
			        		}
			        	}
		            }
		        },
		        new Response.ErrorListener() {
		            public void onErrorResponse(VolleyError e) {
		            	// A failed health check does not block the screen: the activity is marked
		            	// idle and data loads as usual.
		            	LogUtil.e(TAG, "health check fail: " + e.getMessage(), e);
		            	Activity activity = getActivity();
		        		if (activity != null) {
		        			((RequestStateListener) activity).onRequestStateChanged(false);
		            		restoreApiData();
		        		}
		            }
		        });
        FansApplication.getInstance().getRequestQueue().add(request);
	}
	
	public abstract void cancelApi();
	
	public abstract void restoreApiData();
	
}
