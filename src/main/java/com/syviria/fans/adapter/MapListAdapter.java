package com.syviria.fans.adapter;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.syviria.fans.Constants;
import com.syviria.fans.R;
import com.syviria.fans.api.StoreInfo;
import com.syviria.fans.util.LogUtil;
import com.syviria.fans.view.FlowLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter for the store list under the map. It shows filteredStoreInfos, which is rebuilt by the
 * filter or setList, while storeInfos keeps every store the filter searches.
 */
public class MapListAdapter extends BaseAdapter implements Filterable {

	private static final String TAG = MapListAdapter.class.getSimpleName();

	/**
	 * Class to implement the behavior of the comparator.
	 */
	private static class StoreDistanceComparator implements Comparator<StoreInfo> {

		/**
		 * The context is kept so the area id order can be read from resources when no reference
		 * location is set.
		 */
		private Context context;

		public StoreDistanceComparator(Context context) {
			this.context = context;
		}

		/**
		 * Store the referenced coordinate location.
		 */
		private LatLng location;

		/**
		 * Getter of the referenced coordinate location.
		 * 
		 * @return the location LatLng object
		 */
		public LatLng getLocation() {
			return location;
		}

		/**
		 * Setter of the referenced coordinate location. This base coordinate is the reference point for the comparator to
		 * compute the distance to the stored coordinate location for the two comparing stores.
		 * 
		 * @param location
		 *            LatLng object
		 */
		public void setLocation(LatLng location) {
			this.location = location;
		}

		@Override
		public int compare(StoreInfo storeL, StoreInfo storeR) {
			// With a reference location set, stores are ordered only by distance. Area, district
			// and id are used only when there is no location.
			int result = 0;

			// Step1: Compare by location
			LatLng baseLocation = getLocation();
			if (baseLocation != null) {
				float disL[] = new float[1];
				float disR[] = new float[1];
				Location.distanceBetween(baseLocation.latitude, baseLocation.longitude, storeL.getLatitude(), storeL.getLongitude(), disL);
				Location.distanceBetween(baseLocation.latitude, baseLocation.longitude, storeR.getLatitude(), storeR.getLongitude(), disR);
				// The result is positive when the left store is farther from the reference point.
				result = Float.compare(disL[0], disR[0]);
			} else {
				// Step2: Compare by area
				int indexL = 4, indexR = 4;
				// Area rank follows the order of api_area_id. A store whose area is not in that
				// array keeps rank 4.
				String[] apiAreas = this.context.getResources().getStringArray(R.array.api_area_id);
				for (int i = 0; i < apiAreas.length; i++) {
					if (apiAreas[i].equals(storeL.getArea())) {
						indexL = i;
					}
					if (apiAreas[i].equals(storeR.getArea())) {
						indexR = i;
					}
				}
				result = indexL - indexR;

				// Step3: Compare by district
				if (result == 0) {
					// Within one area, districts are ordered by plain string comparison, and then
					// stores by id.
					result = storeL.getDistrict().compareTo(storeR.getDistrict());
				}

				// Step4: Compare by ID
				if (result == 0) {
					result = storeL.getId().compareTo(storeR.getId());
				}
			}

			return result;
		}

	}

	/**
	 * Static data structure to inflate and hold views.
	 */
	private static class MapListViewHolder {
		public LinearLayout imgLocation;
		public TextView txtDistance;
		public TextView txtAreaDistrict;
		public TextView txtAddress;
		public TextView txtOpeningHours;
		public FlowLayout flServices;
		public TextView txtService;
	}
	
	/**
	 * Interface definition for a callback to be invoked when any list item is being selected.
	 */
	public interface MapListItemListener {
		/**
		 * When any list item is being selected, this method will be invoked.
		 * @param store
		 */
		public void onMapListItemSelected(StoreInfo store);
	}

	private Context context;
	private MapListItemListener listener;

	/**
	 * This class will implement the behavior of the filtering.
	 */
	private Filter filter;

	/**
	 * Storing the base coordinate position for the comparator uses.
	 */
	private LatLng location;

	/**
	 * This comparator will arrange the objects in the list according to the base coordinate location or default comparison method.
	 */
	private StoreDistanceComparator comparator;

	/**
	 * This list holds all the stores available on the map.
	 */
	private List<StoreInfo> storeInfos;

	/**
	 * This list contains the filtered stores for marking on the map.
	 */
	private List<StoreInfo> filteredStoreInfos;

	/**
	 * These lists hold the area and district ids and their translated labels.
	 */
	private List<String> lstAreaId;
	private String[] arrAreas;
	private List<String[]> arrDistricts;
	private List<List<String>> lstDistrictIds;

	private TextView txtService;

	/**
	 * Entry i of lstAreaId, arrAreas, arrDistricts and lstDistrictIds must describe the same area.
	 * getView looks up labels by that shared index, so the resource arrays must stay aligned and
	 * come in the same order.
	 */
	public MapListAdapter(Context context) {
		this.context = context;
		this.comparator = new StoreDistanceComparator(context);

		this.storeInfos = new ArrayList<StoreInfo>();
		this.filteredStoreInfos = new ArrayList<StoreInfo>();

		// Prepare a list to store a set of area id so that available markers can be retrieved by its area.
		lstAreaId = Arrays.asList(context.getResources().getStringArray(R.array.api_area_id));
		arrAreas = context.getResources().getStringArray(R.array.api_area_value);

		// Prepare a list to store a set of district name values so that available markers can be retrieved by its area and district.
		arrDistricts = new ArrayList<String[]>();
		arrDistricts.add(context.getResources().getStringArray(R.array.api_district_value_0));
		arrDistricts.add(context.getResources().getStringArray(R.array.api_district_value_1));
		arrDistricts.add(context.getResources().getStringArray(R.array.api_district_value_2));
		arrDistricts.add(context.getResources().getStringArray(R.array.api_district_value_3));

		// Prepare a list to store a set of district id values so that available markers can be retrieved by its area and district.
		lstDistrictIds = new ArrayList<List<String>>();
		lstDistrictIds.add(Arrays.asList(context.getResources().getStringArray(R.array.api_district_id_0)));
		lstDistrictIds.add(Arrays.asList(context.getResources().getStringArray(R.array.api_district_id_1)));
		lstDistrictIds.add(Arrays.asList(context.getResources().getStringArray(R.array.api_district_id_2)));
		lstDistrictIds.add(Arrays.asList(context.getResources().getStringArray(R.array.api_district_id_3)));
	}

	public MapListAdapter(Context context, MapListItemListener listener) {
		this(context);
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return this.filteredStoreInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return this.filteredStoreInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MapListViewHolder holder;
		if (convertView == null) {
			LayoutInflater lf = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = lf.inflate(R.layout.view_map_list_item, null);

			holder = new MapListViewHolder();
			holder.imgLocation = (LinearLayout) convertView.findViewById(R.id.map_list_item_location);
			holder.txtDistance = (TextView) convertView.findViewById(R.id.map_list_item_distance);
			holder.txtAreaDistrict = (TextView) convertView.findViewById(R.id.map_list_item_and);
			holder.txtAddress = (TextView) convertView.findViewById(R.id.map_list_item_address);
			holder.txtOpeningHours = (TextView) convertView.findViewById(R.id.map_list_item_opening_hours);
			holder.flServices = (FlowLayout) convertView.findViewById(R.id.map_list_item_services);
			holder.txtService = (TextView) convertView.findViewById(R.id.map_list_item_services_txt);

			convertView.setTag(holder);
		} else {
			holder = (MapListViewHolder) convertView.getTag();
		}

		final StoreInfo store = this.filteredStoreInfos.get(position);
		
		// The click listener is set again on every bind because recycled rows would otherwise
		// report the store they showed before.
		holder.imgLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onMapListItemSelected(store);
				}
			}
		});
		
		float[] distance = new float[1];
		// If current location is absent, set nothing to the "distance" text view.
		if (this.location == null) {
			holder.txtDistance.setText("");
		} else {
			// Set "more than 2 km" to "distance" text view.
			Location.distanceBetween(this.location.latitude, this.location.longitude, store.getLatitude(), store.getLongitude(), distance);
			// Distances over 2000 m show the "far" text, for example 2500 m. Over 1000 m they show
			// kilometres, so 1500 m is passed as 1.5f. Otherwise whole metres are shown, so 850.7
			// m becomes 850.
			holder.txtDistance
					.setText(distance[0] > 2000 ? context.getString(R.string.map_distance_far)
			// Set "1.x km" to the "distance" text view.
							: distance[0] > 1000 ? String.format(context.getString(R.string.map_distance_km), distance[0] / 1000)
							// Set "xxx0 m" to the "distance" text view.
									: String.format(context.getString(R.string.map_distance_meter), (int) distance[0]));
		}

		// Find out the translation of area and district for the specify store
		int indexArea = this.lstAreaId.indexOf(store.getArea()), indexDistrict = -1;
		// District ids are searched only within the store's own area list. An unknown area or
		// district leaves the label empty.
		if(indexArea >= 0)
			indexDistrict = this.lstDistrictIds.get(indexArea).indexOf(store.getDistrict());
		// Set "Area District" to the "and" text view.
		if(indexArea < 0 || indexDistrict < 0) {
			holder.txtAreaDistrict.setText("");
		} else {
			holder.txtAreaDistrict.setText(String.format("%s %s", this.arrAreas[indexArea], this.arrDistricts.get(indexArea)[indexDistrict]));
		}

		// Set "address" to the "address" text view.
		holder.txtAddress.setText(store.getAddress());

		// Set "working hours" to the "opening_hours" text view.
		holder.txtOpeningHours.setText(store.getWorkingHours());
		// Hours are hidden when missing, empty or the literal text "null" in any case.
		if(store.getWorkingHours() == null || store.getWorkingHours().isEmpty() || "null".equals(store.getWorkingHours().toLowerCase()))
			holder.txtOpeningHours.setVisibility(View.GONE);
		else
			holder.txtOpeningHours.setVisibility(View.VISIBLE);

		// Get the actual resources for services that are available according to the predefined image list stored in application's resource.
		// Show them on the container.
		holder.flServices.removeAllViews();
		List<Integer> services = store.getServices();
		for (Integer service : services) {
			ImageView imgView = new ImageView(this.context);
			// Service ids are 1-based, so id 1 maps to RES_IMG_SERVICES[0].
			imgView.setImageResource(Constants.RES_IMG_SERVICES[service - 1]);
			holder.flServices.addView(imgView);
		}

		// Services are unavailable, hide the accessories of services.
		if (services.size() <= 0) {
			holder.txtService.setVisibility(View.GONE);
			holder.flServices.setVisibility(View.GONE);
		} else {
			holder.txtService.setVisibility(View.VISIBLE);
			holder.flServices.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	@Override
	public Filter getFilter() {
		// Create the filter once and reuse it afterwards.
		if (filter == null) {
			filter = new Filter() {

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// No change notification is sent here, so the caller must refresh the list
					// after filtering.
					if (results.count > 0) {
						filteredStoreInfos.clear();
						filteredStoreInfos.addAll((List<StoreInfo>) results.values);
						Collections.sort(filteredStoreInfos, comparator);
					} else {
						// The list is empty since there are no results matching the filter.
						filteredStoreInfos.clear();
					}
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// Prepare an instance of the result object.
					FilterResults results = new FilterResults();

					// constraint consists of fields separated by "&". Format as follows:
					// "nearby=%s&area=%s&district=%s&service=%s"
					// If the "nearby" option is set to true, only stores within 2000 meters of the current location match.
					// If "nearby" option is set to false, the "area" and "district" options are checked instead; an empty option matches any store.
					// The "service" option is a comma separated list of service ids which the store must all provide.
					String[] options = constraint.toString().split("&");
					Map<String, String> pairs = new HashMap<String, String>();
					for (String option : options) {
						String[] pair = option.split("=");
						pairs.put(pair[0], pair.length == 2 ? pair[1] : "");
					}
					boolean nearby = Boolean.parseBoolean(pairs.get("nearby"));
					String area = pairs.get("area"), district = pairs.get("district"), service = pairs.get("service");
					LogUtil.d(TAG, String.format("nearby=%s&area=%s&district=%s&service=%s", String.valueOf(nearby), area, district, service));
					List<Integer> filterServices = new ArrayList<Integer>();
					if (!service.isEmpty()) {
						String[] servicesId = service.split(",");
						for (String serviceId : servicesId) {
							filterServices.add(Integer.parseInt(serviceId));
						}
					}
					// The latest matched results.
					List<StoreInfo> filteredList = new ArrayList<StoreInfo>();

					// Storing the result of each condition checking.
					boolean nearbyValid, areaDistrictValid, serviceValid;
					// Enumerate each store in the list.
					for (StoreInfo store : storeInfos) {
						// CHECK 1: by nearby or by area and district
						nearbyValid = false;
						areaDistrictValid = false;
						if (nearby) {
							float[] distance = new float[1];
							// Nearby filtering reads the location field, so setLocation must be
							// called first.
							Location.distanceBetween(location.latitude, location.longitude, store.getLatitude(), store.getLongitude(), distance);
							// The store is nearby if it is no more than 2000 meters away.
							nearbyValid = distance[0] <= 2000;
						} else {
							// The store must match both the area and the district, where given.
							areaDistrictValid = (area.isEmpty() || area.equals(store.getArea())) && (district.isEmpty() || district.equals(store.getDistrict()));
						}

						// If both valid fields are false, this store does not fit the filter.
						if (!(nearbyValid || areaDistrictValid))
							continue;

						// CHECK 2: by services
						// The services provided by the store.
						List<Integer> availableServices = store.getServices();
						serviceValid = true;
						if (filterServices.size() > 0)
							serviceValid = availableServices.containsAll(filterServices);

						// If valid variable is true, all filter conditions are satisfied. Put the store into the filtered stores list for displaying on the map.
						if (serviceValid)
							filteredList.add(store);
					}

					Collections.sort(filteredList, comparator);

					LogUtil.d(TAG, String.format("district %s has %d markers", district, filteredList.size()));

					// Set the filtered result into the result object.
					results.count = filteredList.size();
					results.values = filteredList;

					// Return the result object and it will be passed to
					// the publishResults method.
					return results;
				}
			};
		}
		return filter;
	}

	/**
	 * This method allows to change the list.
	 * 
	 * @param storeInfos
	 *            List<StoreInfo> Objects
	 */
	public void setList(List<StoreInfo> storeInfos) {
		// The given list is kept by reference while the filtered list is a copy. No change
		// notification is sent.
		this.storeInfos = storeInfos;
		this.filteredStoreInfos = new ArrayList<StoreInfo>(storeInfos);
	}

	/**
	 * This method is to access the filtered list which contains pointers to the original list.
	 * 
	 * @return the filtered list which contains pointers to the original list
	 */
	public List<StoreInfo> getFilteredList() {
		// This returns the live list the adapter displays, not a copy.
		return filteredStoreInfos;
	}

	/**
	 * This method allows to change the base coordinate location for the comparator. The comparator is for the sort method to arrange the list order.
	 * 
	 * @param location
	 *            LatLng Object as the base coordinate location
	 */
	public void setLocation(LatLng location) {
		this.location = location;
		this.comparator.setLocation(location);
	}

	/**
	 * This method allows to change the referenced coordinates for markers position comparator when sorting.
	 * 
	 * @param position
	 *            LatLng Object as the reference coordinate
	 */
	public void sort(LatLng position) {
		// Setting the location also switches the comparator to distance order before the shown
		// list is re-sorted.
		this.setLocation(position);
		Collections.sort(this.filteredStoreInfos, this.comparator);
	}

}
