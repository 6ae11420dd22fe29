/*
 * Builds the info-window body for a store marker on the map, showing the store's address, working
 * hours and one icon per service. Cluster markers get no content. getInfoWindow returns null, so
 * the map draws its default window frame around whatever getInfoContents returns.
 */
package com.syviria.fans.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.syviria.fans.Constants;
import com.syviria.fans.R;
import com.syviria.fans.api.StoreInfo;
import com.syviria.fans.util.LogUtil;
import com.syviria.fans.view.FlowLayout;

public class StoreInfoAdapter implements GoogleMap.InfoWindowAdapter {

	private static final String TAG = StoreInfoAdapter.class.getSimpleName();
	
	private Context context;
	
	public StoreInfoAdapter(Context context) {
		
		this.context = context;
	}
	
	@Override
	public View getInfoContents(Marker marker) {
		
		View view = null;
		
		LogUtil.d(TAG, "getInfoContents: " + marker.isCluster());
		
		if (!marker.isCluster()) {
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			view = inflater.inflate(R.layout.view_map_marker, null);

			TextView txtAddress = (TextView) view.findViewById(R.id.map_marker_address);
			TextView txtOpeningHours = (TextView) view.findViewById(R.id.map_marker_opening_hours);
			FlowLayout flServices = (FlowLayout) view.findViewById(R.id.map_marker_services);
			
			// Each non-cluster marker is expected to carry a StoreInfo as its data; any other type
			// fails this cast.
			StoreInfo store = (StoreInfo) marker.getData();
			
			txtAddress.setText(store.getAddress());
			txtOpeningHours.setText(store.getWorkingHours());
	
			flServices.removeAllViews();
			
			// Service codes are 1-based indexes into RES_IMG_SERVICES, so code 1 maps to element
			// 0. A code of 0, or one above the array length, throws an out-of-bounds error.
			for (int i : store.getServices()) {
				ImageView imgView = new ImageView(context);
				imgView.setImageResource(Constants.RES_IMG_SERVICES[i - 1]);
				flServices.addView(imgView);
			}
		}
		
		return view;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		
		return null;
	}
}
