/*
 * Shows stores on a clustered map and in a list, fetched through ApiHelper and narrowed locally by
 * a search panel. sendStoreRequest drops stores outside a fixed coordinate box and hands the rest
 * to MapListAdapter. restoreMarkers then draws one marker per store in the adapter's filtered
 * list, so the map follows the same subset the list shows. The panel's nearby toggle, area and
 * district picker and service icons become a query string for the adapter's filter, whose
 * completion redraws markers and refits the camera. Location updates are registered in onResume
 * and removed in onPause, and permission results turn on the map's location layer. The handlers
 * read views, map and lists set in initComponents, so it must have run first.
 */
package com.syviria.fans.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.PermissionChecker;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.androidmapsextensions.ClusterOptionsProvider;
import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapFragment;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.syviria.fans.Constants;
import com.syviria.fans.FansApplication;
import com.syviria.fans.R;
import com.syviria.fans.adapter.MapListAdapter;
import com.syviria.fans.api.ApiHelper;
import com.syviria.fans.api.StoreInfo;
import com.syviria.fans.api.StoreRequest;
import com.syviria.fans.api.StoreResponse;
import com.syviria.fans.interfacz.BackPressable;
import com.syviria.fans.interfacz.RequestStateListener;
import com.syviria.fans.util.ErrorUtil;
import com.syviria.fans.util.FormUtil;
import com.syviria.fans.util.LogUtil;
import com.syviria.fans.view.FlowLayout;
import com.syviria.fans.view.StoreClusterOptionsProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StoreLocatorFragment extends ReloadableFragment implements LocationListener, MapListAdapter.MapListItemListener, BackPressable {

private static final String TAG = StoreLocatorFragment.class.getSimpleName();

    /**
     * Used for the starting camera and for resetting when a search finds nothing; MAX_ZOOM is used
     * when centering on the user and caps the one-step zoom on cluster taps.
     */
    private static final float DEFAULT_ZOOM = 11.0f;
    private static final float MAX_ZOOM = 17.0f;
    /**
     * Minimum milliseconds between location updates; every registration here also passes a minimum
     * distance of 1 meter.
     */
    private static final long LOCATION_UPDATE_INTERVAL = 2000;
    /**
     * Let onRequestPermissionsResult tell a request made by getMyLocation, which then reads the
     * last known location, from one made while registering updates, which then starts the updates.
     */
    private static final int REQUEST_ACCESS_LOCATION = 703;
    private static final int REQUEST_ACCESS_LOCATION_UPDATE = 704;

    /**
     * mapContainer and listContainer are shown one at a time; switchView and the location button
     * flip between them.
     */
    private RelativeLayout mapContainer;

    private LinearLayout llMarkerLocation;
    private LinearLayout listContainer;
    /**
     * Holds the tapped store's details; shown by a marker click and hidden by clearMarkerInfo or a
     * tap elsewhere on the map.
     */
    private LinearLayout infoContainer;

    private TextView txtMarkerAreaDistrict;
    private TextView txtMarkerAddress;
    private TextView txtMarkerOpeningHours;
    private FlowLayout flMarkerServices;
    private TextView txtMarkerServices;
    private TextView txtMarkerDistance;
    /**
     * Shows how many stores are drawn as markers, written by restoreMarkers.
     */
    private TextView txtResult;
    private TextView imgRefresh;
    /**
     * Empty view of the list, which ListView shows when the adapter has no rows.
     */
    private View rlNothing;

    private LinearLayout btnSwitch;
    private LinearLayout btnLocation;
    private LinearLayout imgSearch;
    private ListView listView;
    /**
     * Holds both the full store list and the filtered subset; restoreMarkers draws from the
     * filtered subset.
     */
    private MapListAdapter adapter;

    /**
     * llOverlay is the backdrop behind the search panel llSearch; the two are shown and hidden
     * together, and tapping the overlay closes both.
     */
    private LinearLayout llOverlay;
    private LinearLayout llSearch;

    private ToggleButton swtNearby;
    private LinearLayout edtLocation;
    private TextView txtAddress;

    /**
     * Both pickers live inside npkDialog; the district picker's options are swapped whenever the
     * area changes.
     */
    private NumberPicker npkArea, npkDistrict;
    private AlertDialog npkDialog;

    /**
     * Index 0 of every area and district list is the "all" entry, so NOT_SELECTED means no filter
     * and also selects that first picker option.
     */
    private static final int NOT_SELECTED = 0;
    /**
     * arrArea and lstAreaId are parallel: index k gives the label shown and the id sent for the
     * same area. arrDistricts and lstDistrictIds hold one inner array per area, indexed the same
     * way, with inner index 0 as "all".
     */
    private String[] arrArea;
    private List<String[]> arrDistricts;
    private List<String> lstAreaId;
    private List<List<String>> lstDistrictIds;
    /**
     * Committed picker indices; prevDistrict keeps the committed district so Cancel in the dialog
     * can restore it.
     */
    private int selectedArea = NOT_SELECTED;
    private int selectedDistrict = NOT_SELECTED;
    private int prevDistrict = NOT_SELECTED;

    private LinearLayout btnClear, btnConfirm;

    /**
     * icoSmall marks unselected stores and icoLarge the tapped one; clearMarkerInfo and the map
     * tap handler switch it back.
     */
    private BitmapDescriptor icoSmall;
    private BitmapDescriptor icoLarge;
    /**
     * Kept as a field so the camera listener can change its enabled state and cluster size and
     * apply it again.
     */
    private ClusteringSettings clusteringSettings;

    private LocationManager locationManager;
    private GoogleMap map;
    /**
     * The enlarged marker, or null when no store is selected.
     */
    private Marker prevMarker;
    /**
     * Last known position; written by onLocationChanged, getMyLocation and the permission
     * callback, and getMyLocation overwrites it on each call.
     */
    private Location myLocation;

    /**
     * Mirrors the nearby toggle; while true the area picker does not open and the location box
     * shows its disabled background.
     */
    private boolean edtLocationIsEnable = false;

    @Override
    protected int getGAScreenId() {
        return 0;
    }

    /**
     * Eight service filter icons; each carries a Boolean tag under R.id.map_service_enabled, and
     * position i is sent as service number i + 1.
     */
    private int[] imgViewIds = new int[]{
            R.id.map_img_service_1,
            R.id.map_img_service_2,
            R.id.map_img_service_3,
            R.id.map_img_service_4,
            R.id.map_img_service_5,
            R.id.map_img_service_6,
            R.id.map_img_service_7,
            R.id.map_img_service_8,
    };

    /**
     * Indexed in parallel with imgViewIds, so icon i switches between drawableOffs[i] and
     * drawableOns[i].
     */
    private int[] drawableOns = new int[]{
            R.drawable.storelocator_shop01_on,
            R.drawable.storelocator_shop02_on,
            R.drawable.storelocator_shop03_on,
            R.drawable.storelocator_shop05_on,
            R.drawable.storelocator_shop06_on,
            R.drawable.storelocator_shop04_on,
            R.drawable.storelocator_shop08_on,
            R.drawable.storelocator_shop09_on,
    };
    private int[] drawableOffs = new int[]{
            R.drawable.storelocator_shop01_off,
            R.drawable.storelocator_shop02_off,
            R.drawable.storelocator_shop03_off,
            R.drawable.storelocator_shop05_off,
            R.drawable.storelocator_shop06_off,
            R.drawable.storelocator_shop04_off,
            R.drawable.storelocator_shop08_off,
            R.drawable.storelocator_shop09_off,
    };

    /**
     * Current clustering state; the camera listener applies settings and redraws markers only when
     * the computed state differs from it, not on every camera move.
     */
    private boolean clustering = true;
    private boolean initZoom = false;
    /**
     * Duration in milliseconds of the animated camera moves.
     */
    private static final int ZOOM_INTERVAL = 800;

    /**
     * Start time of the latest store request, used to report elapsed time when a successful
     * response arrives.
     */
    private long storeRequestMs = 0;
    /**
     * Store shown in the info panel; the directions button reads this field at click time, so it
     * targets the most recently tapped marker.
     */
    private StoreInfo store;
    /**
     * Inflated layout kept across onCreateView calls, so a rebuilt view hierarchy reuses it
     * together with the map fragment inside it.
     */
    View view;

    /**
     * Gets the location manager that onResume, onPause, the provider callbacks and getMyLocation
     * all use.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Inflates only on the first call; later calls return the same View instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.activity_map, null);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        LogUtil.d(TAG, "onDestroyView");
        super.onDestroyView();
    }

    /**
     * Registers for updates from the best enabled provider every 2000 ms and 1 m. On Android 6.0
     * and later, when neither fine nor coarse location is granted, it asks for both instead, and
     * onRequestPermissionsResult starts the updates once granted. A null best provider means
     * nothing is registered. Last, it checks the network without a dialog, which switches to the
     * list view when offline.
     */
    @Override
    public void onResume() {
        LogUtil.d(TAG, "onResume");

        super.onResume();
        String bestProvider = locationManager.getBestProvider(new Criteria(), true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionChecker.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && PermissionChecker.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                //還沒有要到權限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    this.requestPermissions(
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION},
                            REQUEST_ACCESS_LOCATION_UPDATE
                    );
                }
            } else if (bestProvider != null) {
                //權限ok
                locationManager.requestLocationUpdates(bestProvider, LOCATION_UPDATE_INTERVAL, 1, this);
            }
        } else if (bestProvider != null) {
            locationManager.requestLocationUpdates(bestProvider, LOCATION_UPDATE_INTERVAL, 1, this);
        }

        checkNetworkAvailable(false);
    }

    /**
     * Removes every update for this listener, pairing with the registration in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        locationManager.removeUpdates(this);
    }

    /**
     * Stores the latest position; getMyLocation may replace it with the map layer's own location.
     */
    @Override
    public void onLocationChanged(Location location) {
        myLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Registers again when a provider comes back, with the same permission check as onResume; if
     * permission is missing, the request's result registers the best provider rather than this
     * one.
     */
    @Override
    public void onProviderEnabled(String provider) {
        if (locationManager.isProviderEnabled(provider)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (PermissionChecker.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && PermissionChecker.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    //還沒有要到權限
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        this.requestPermissions(
                                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION},
                                REQUEST_ACCESS_LOCATION_UPDATE
                        );
                    }
                } else {
                    locationManager.requestLocationUpdates(provider, LOCATION_UPDATE_INTERVAL, 1, this);
                }
            } else {
                locationManager.requestLocationUpdates(provider, LOCATION_UPDATE_INTERVAL, 1, this);
            }

        }
    }

    /**
     * removeUpdates drops this listener from all providers, not only the disabled one;
     * onProviderEnabled or the next onResume registers again.
     */
    @Override
    public void onProviderDisabled(String provider) {
        locationManager.removeUpdates(this);
    }

    /**
     * Back closes the search panel and overlay when the panel is open and reports the press as
     * handled; otherwise it returns false so the host handles it.
     */
    @Override
    public boolean onBackPressed() {
        if (llSearch.getVisibility() == View.VISIBLE) {
            int vis = View.GONE;
            llOverlay.setVisibility(vis);
            llSearch.setVisibility(vis);
            return true;
        }
        return false;
    }

    /**
     * Finds the nested map fragment under R.id.map, using the fragment's own manager before
     * Lollipop and the child manager from Lollipop on. The cast requires the layout to declare the
     * extensions MapFragment type.
     */
    private MapFragment getMapFragment() {
        Log.d(TAG, "sdk: " + Build.VERSION.SDK_INT);
        Log.d(TAG, "release: " + Build.VERSION.RELEASE);

        FragmentManager fm = null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.d(TAG, "using getFragmentManager");
            fm = getFragmentManager();
        } else {
            Log.d(TAG, "using getChildFragmentManager");
            fm = getChildFragmentManager();
        }
        return (MapFragment) fm.findFragmentById(R.id.map);
    }

    /**
     * Looks up views, configures the map and clustering, and wires every handler. initPicker runs
     * here, so setAddress and the marker handler can rely on the picker lists afterwards.
     */
    @Override
    public void initComponents() {
        storeInfos = new ArrayList<StoreInfo>();
        setTitle(R.string.title_map);

        // Icons are loaded once and shared by every marker.
        icoSmall = BitmapDescriptorFactory.fromResource(R.drawable.storelocator_icon_711_s);
        icoLarge = BitmapDescriptorFactory.fromResource(R.drawable.storelocator_icon_711_l);

        mapContainer = (RelativeLayout) findViewById(R.id.map_container);

        listContainer = (LinearLayout) findViewById(R.id.map_list_container);
        infoContainer = (LinearLayout) findViewById(R.id.map_info_container);

        txtMarkerAreaDistrict = (TextView) findViewById(R.id.map_marker_detail_area_district);
        txtMarkerAddress = (TextView) findViewById(R.id.map_marker_detail_address);
        txtMarkerOpeningHours = (TextView) findViewById(R.id.map_marker_detail_opening_hours);
        flMarkerServices = (FlowLayout) findViewById(R.id.map_marker_detail_services);
        txtMarkerServices = (TextView) findViewById(R.id.map_marker_detail_services_txt);
        txtMarkerDistance = (TextView) findViewById(R.id.map_marker_detail_distance);
        llMarkerLocation = (LinearLayout) findViewById(R.id.map_marker_detail_location);

        map = getMapFragment().getExtendedMap();
        // Enabling the location layer without a granted location permission makes the map throw,
        // so it is only turned on below Android 6.0 or when a permission exists;
        // onRequestPermissionsResult turns it on later.
        map.setMyLocationEnabled(Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || PermissionChecker.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || PermissionChecker.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        // The built-in location button and zoom controls are hidden; btnLocation provides
        // centering on the user instead.
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);

        map.setBuildingsEnabled(false);
        map.setTrafficEnabled(false);

        // Starts at a fixed default position before any store or location is known.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(Constants.DEFAULT_LOCATION, DEFAULT_ZOOM));

        clusteringSettings = new ClusteringSettings();
        ClusterOptionsProvider clusterOptionsProvider = new StoreClusterOptionsProvider(getResources());
        // Cluster size 120 matches the value the camera listener restores when clustering is
        // switched back on.
        clusteringSettings
                .enabled(true)
                .addMarkersDynamically(true)
                .clusterSize(120);
        clusteringSettings.clusterOptionsProvider(clusterOptionsProvider);
        map.setClustering(clusteringSettings);

        map.setInfoWindowAdapter(null);
        // Each tap first clears the previous selection. A cluster tap zooms one level toward the
        // cluster, capped at MAX_ZOOM: zoom 11 goes to 12, 16.5 to 17, and 17.4 stays 17.4 because
        // Math.max never lowers the zoom. A store tap enlarges the marker and fills the panel from
        // the StoreInfo attached by restoreMarkers. Returning true stops the map's own handling of
        // the tap.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                clearMarkerInfo();
                if (marker.isCluster()) {
                    float currentZoom = map.getCameraPosition().zoom;
                    if (!isExceedMaxZoomLevel(currentZoom)) {
                        float nextZoom = Math.max(currentZoom, Math.min(currentZoom + 1, MAX_ZOOM));
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), nextZoom), ZOOM_INTERVAL, null);
                    }
                } else {
                    marker.setIcon(icoLarge);
                    prevMarker = marker;
                    store = (StoreInfo) marker.getData();
                    txtMarkerAddress.setText(store.getAddress());

                    // Store area and district ids become labels through the parallel lists; when
                    // either id is not found, the label is left empty instead of indexing with -1.
                    int areaIdx = lstAreaId.indexOf(store.getArea());
                    int districtIdx = -1;
                    if (areaIdx >= 0) {
                        districtIdx = lstDistrictIds.get(areaIdx).indexOf(store.getDistrict());
                    }
                    if (areaIdx >= 0 && districtIdx >= 0) {
                        txtMarkerAreaDistrict.setText(String.format("%s %s", arrArea[areaIdx], arrDistricts.get(areaIdx)[districtIdx]));
                    } else {
                        txtMarkerAreaDistrict.setText("");
                    }

                    txtMarkerOpeningHours.setText(store.getWorkingHours());
                    // Hidden when the hours are null, empty or the literal text null in any letter
                    // case.
                    if (store.getWorkingHours() == null || store.getWorkingHours().isEmpty() || "null".equals(store.getWorkingHours().toLowerCase())) {
                        txtMarkerOpeningHours.setVisibility(View.GONE);
                    } else {
                        txtMarkerOpeningHours.setVisibility(View.VISIBLE);
                    }

                    // Distance is measured from the user's current position; without one the field
                    // is cleared.
                    LatLng myLatLng = getMyLocation();
                    float[] distance = new float[1];
                    if (myLatLng == null) {
                        txtMarkerDistance.setText("");
                    } else {
                        Location.distanceBetween(
                                myLatLng.latitude, myLatLng.longitude,
                                store.getLatitude(), store.getLongitude(),
                                distance
                        );

                        // Over 2000 m shows a fixed far label, over 1000 m shows kilometers as a
                        // float (1500 m gives 1.5), otherwise whole meters (850.7 m gives 850).
                        txtMarkerDistance.setText(
                                distance[0] > 2 * 1000 ? getString(R.string.map_distance_far) :
                                        distance[0] > 1000 ? String.format(getString(R.string.map_distance_km), distance[0] / 1000) :
                                                String.format(getString(R.string.map_distance_meter), (int) distance[0])
                        );
                    }

                    flMarkerServices.removeAllViews();
                    List<Integer> services = store.getServices();
                    // Service numbers are 1-based, so service 1 uses
                    // Constants.RES_IMG_SERVICES[0]; a number of 0 or past the array's end throws.
                    for (int i : services) {
                        ImageView imgView = new ImageView(getActivity());
                        imgView.setImageResource(Constants.RES_IMG_SERVICES[i - 1]);
                        flMarkerServices.addView(imgView);
                    }
                    // With no services both the heading and the icon row are hidden.
                    if (services.size() <= 0) {
                        txtMarkerServices.setVisibility(View.GONE);
                        flMarkerServices.setVisibility(View.GONE);
                    } else {
                        txtMarkerServices.setVisibility(View.VISIBLE);
                        flMarkerServices.setVisibility(View.VISIBLE);
                    }

                    // The listener reads the store field when clicked, so it routes to whichever
                    // store the panel shows at that moment.
                    llMarkerLocation.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onMapListItemSelected(store);
                        }
                    });

                    infoContainer.setVisibility(View.VISIBLE);
                }

                return true;
            }
        });
        // A tap elsewhere deselects the marker and hides the panel; the position check skips a tap
        // landing exactly on the marker's position.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                if (prevMarker != null && !prevMarker.getPosition().equals(point)) {
                    prevMarker.setIcon(icoSmall);
                    prevMarker = null;
                    infoContainer.setVisibility(View.GONE);
                }
            }
        });
        // Recomputes clustering on each camera move; only when the state changes does it apply
        // cluster size 120 (on) or 0 (off) and rebuild markers through restoreMarkers.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                boolean shouldCluster = !isExceedMaxZoomLevel(position.zoom);

                if (clustering != shouldCluster) {
                    clustering = shouldCluster;
                    clusteringSettings.enabled(clustering).clusterSize(clustering ? 120 : 0);
                    map.setClustering(clusteringSettings);
                    restoreMarkers();
                }
            }
        });

        txtResult = (TextView) findViewById(R.id.map_list_result);
        rlNothing = findViewById(R.id.map_list_nothing);
        imgRefresh = (TextView) findViewById(R.id.map_list_refresh);
        // Fetches the store list from the server again.
        imgRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendStoreRequest();
            }
        });
        // Row taps in the list come back through onMapListItemSelected because this fragment is
        // passed as the adapter's listener.
        adapter = new MapListAdapter(getActivity(), this);
        listView = (ListView) findViewById(R.id.map_list_view);
        listView.setAdapter(adapter);
        listView.setEmptyView(rlNothing);

        btnLocation = (LinearLayout) findViewById(R.id.map_btn_location);
        // Centers on the user at MAX_ZOOM, or shows the GPS-off dialog when no position is known,
        // then forces the map view and closes the search panel. Unlike switchView it leaves the
        // switch button's label unchanged.
        btnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LatLng latlng = getMyLocation();
                if (latlng != null) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, MAX_ZOOM), ZOOM_INTERVAL, null);
                } else {
                    FormUtil.errorDialog(getActivity(), getString(R.string.err_gps_off), true);
                }
                llSearch.setVisibility(View.GONE);
                llOverlay.setVisibility(View.GONE);
                listContainer.setVisibility(View.GONE);
                mapContainer.setVisibility(View.VISIBLE);
            }
        });
        imgSearch = (LinearLayout) findViewById(R.id.map_btn_search);
        // Toggles the search panel and its overlay together.
        imgSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int vis = llSearch.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
                llSearch.setVisibility(vis);
                llOverlay.setVisibility(vis);
            }
        });
        btnSwitch = (LinearLayout) findViewById(R.id.map_btn_switch);
        // From the list, goes to the map only when the network is up; otherwise
        // checkNetworkAvailable shows a dialog and keeps the list. From the map, clears the
        // selection and goes to the list.
        btnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listContainer.getVisibility() == View.VISIBLE && checkNetworkAvailable(true)) {
                    switchView(true);
                } else if (mapContainer.getVisibility() == View.VISIBLE) {
                    clearMarkerInfo();
                    switchView(false);
                }
            }
        });
        // Builds the picker dialog and the area and district lists read by the marker handler,
        // setAddress and the confirm button.
        initPicker();

        llSearch = (LinearLayout) findViewById(R.id.map_search_container);
        // Consumes taps on the panel so they do not reach views behind it.
        llSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /* do nothing */
            }
        });
        llOverlay = (LinearLayout) findViewById(R.id.map_overlay);
        llOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                llSearch.setVisibility(View.GONE);
                llOverlay.setVisibility(View.GONE);
            }
        });

        swtNearby = (ToggleButton) findViewById(R.id.map_swt_near);
        // Nearby mode greys the location box and blocks the picker; the committed area is kept and
        // still sent with the query.
        swtNearby.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean pushed) {
                edtLocationIsEnable = pushed;
                if (!pushed) {
                    edtLocation.setBackgroundResource(R.drawable.bg_dropdown);
                } else {
                    edtLocation.setBackgroundResource(R.drawable.bg_dropdown_disable);
                }
            }
        });
        // Opens the picker dialog preset to the committed area and district, unless nearby mode is
        // on.
        View.OnClickListener npOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!edtLocationIsEnable) {
                    npkArea.setValue(selectedArea);
                    initNpkDistrict(selectedArea, selectedDistrict);
                    npkDialog.show();
                }
            }
        };
        edtLocation = (LinearLayout) findViewById(R.id.map_edt_location);
        edtLocation.setOnClickListener(npOnClick);
        txtAddress = (TextView) findViewById(R.id.map_txt_address);
        btnClear = (LinearLayout) findViewById(R.id.map_btn_clear);
        // Resets area and district to "all", turns nearby mode off and switches off each enabled
        // service icon by performing its click, which also updates its tag and image.
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAddress(NOT_SELECTED, NOT_SELECTED);
                swtNearby.setChecked(false);

                for (int id : imgViewIds) {
                    ImageView imgView = (ImageView) findViewById(id);
                    Boolean enabled = (Boolean) imgView.getTag(R.id.map_service_enabled);
                    if (enabled) {
                        imgView.performClick();
                    }
                }
            }
        });
        btnConfirm = (LinearLayout) findViewById(R.id.map_btn_confirm);
        // Builds a query string from the panel and hands it to the adapter's filter. For example,
        // nearby off, area index 2, district 0 and services 1 and 3 selected give
        // nearby=false&area=(lstAreaId item 2)&district=&service=1,3.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String services = "";
                for (int i = 0; i < imgViewIds.length; i++) {
                    int id = imgViewIds[i];
                    ImageView imgView = (ImageView) findViewById(id);
                    Boolean enabled = (Boolean) imgView.getTag(R.id.map_service_enabled);
                    if (enabled) {
                        // A comma goes only before the second and later numbers, so one service
                        // gives "1" and two give "1,3".
                        services += services.isEmpty() ? "" : ",";
                        services += String.valueOf(i + 1);
                    }
                }

                String area = "";
                // Index 0 is the "all" entry, so area stays empty, meaning no area filter.
                if (selectedArea != NOT_SELECTED && selectedArea != NOT_SELECTED) {
                    area = lstAreaId.get(selectedArea);
                }
                String district = "";
                // A district is sent only with a specific area, because district indices count
                // within that area's list.
                if (selectedArea != NOT_SELECTED) {
                    if (selectedDistrict != NOT_SELECTED && selectedDistrict != NOT_SELECTED) {
                        district = lstDistrictIds.get(selectedArea).get(selectedDistrict);
                    }
                }
                String criteria = String.format(
                        "nearby=%s&area=%s&district=%s&service=%s",
                        String.valueOf(swtNearby.isChecked()),
                        area,
                        district,
                        services
                );
                LogUtil.d(TAG, "criteria: " + criteria);

                // Nearby mode logs one analytics event; otherwise the area and district ids go out
                // as event labels, with the screen taken from whichever view is visible.
                if (swtNearby.isChecked()) {
                    gaEvent(listContainer.getVisibility() == View.VISIBLE ? R.string.ga_screen_map_list : R.string.ga_screen_map_map, R.string.ga_ecat_main, R.string.ga_eaction_current_location, null, null);
                } else {
                    gaEvent(listContainer.getVisibility() == View.VISIBLE ? R.string.ga_screen_map_list : R.string.ga_screen_map_map, R.string.ga_ecat_main, R.string.ga_eaction_region, area, null);
                    gaEvent(listContainer.getVisibility() == View.VISIBLE ? R.string.ga_screen_map_list : R.string.ga_screen_map_map, R.string.ga_ecat_main, R.string.ga_eaction_district, district, null);
                }

                // The adapter gets the current position before filtering; it is null when no
                // position is known.
                adapter.setLocation(getMyLocation());
                Activity activity = getActivity();
                // Puts the host into its busy state while filtering runs; onFilterComplete clears
                // it.
                if (activity != null && activity instanceof RequestStateListener) {
                    ((RequestStateListener) activity).onRequestStateChanged(true);
                }

                // On completion markers are rebuilt from the new filtered list and the camera fits
                // them. With zero matches the camera returns to the default view and a dialog
                // explains: GPS off when nearby was asked for without the GPS provider enabled,
                // otherwise no stores found.
                adapter.getFilter().filter(criteria, new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        adapter.notifyDataSetChanged();
                        restoreMarkers();
                        showAllMarkers();

                        Activity activity = getActivity();
                        if (activity != null && activity instanceof RequestStateListener) {
                            ((RequestStateListener) activity).onRequestStateChanged(false);
                        }

                        if (count == 0) {
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(Constants.DEFAULT_LOCATION, DEFAULT_ZOOM));

                            if (swtNearby.isChecked() && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                FormUtil.errorDialog(activity, getString(R.string.err_gps_off), true);
                            } else {
                                FormUtil.errorDialog(activity, getString(R.string.err_store_empty2), true);
                            }
                        }
                    }
                });
                llSearch.setVisibility(View.GONE);
                llOverlay.setVisibility(View.GONE);
            }
        });

        // Each icon starts unselected. A click flips its Boolean tag and picks the image from the
        // value before the flip, so an enabled icon gets drawableOffs and a disabled one
        // drawableOns. index is copied to a final local so each listener keeps its own position.
        for (int i = 0; i < imgViewIds.length; i++) {
            final int index = i;
            ImageView imgView = (ImageView) findViewById(imgViewIds[index]);
            imgView.setTag(R.id.map_service_enabled, Boolean.FALSE);
            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView imgView = (ImageView) v;
                    Boolean enabled = (Boolean) imgView.getTag(R.id.map_service_enabled);
                    imgView.setTag(R.id.map_service_enabled, !enabled);
                    imgView.setImageResource(enabled ? drawableOffs[index] : drawableOns[index]);

                    // Logs a separate analytics event for each icon position.
                    switch (index) {
                        case 0:
                            gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_poi1, null, null);
                            break;
                        case 1:
                            gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_poi2, null, null);
                            break;
                        case 2:
                            gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_poi3, null, null);
                            break;
                        case 3:
                            gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_poi4, null, null);
                            break;
                        case 4:
                            gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_poi5, null, null);
                            break;
                        case 5:
                            gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_poi6, null, null);
                            break;
                        case 6:
                            gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_poi7, null, null);
                            break;
                        case 7:
                            gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_poi8, null, null);
                            break;
                        case 8:
                            gaEvent(getGAScreenId(), R.string.ga_ecat_main, R.string.ga_eaction_poi9, null, null);
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void saveComponentValues(Bundle outState) {
    }

    /**
     * Shows the "all" area label and warns when the GPS provider is off; setAddress reads npkArea
     * and txtAddress, which initComponents sets.
     */
    @Override
    public void restoreComponentValues(Bundle savedInstanceState) {
        setAddress(NOT_SELECTED, NOT_SELECTED);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            FormUtil.errorDialog(getActivity(), getString(R.string.err_gps_off), true);
        }
    }

    /**
     * true shows the map and labels the button for going to the list; false sorts the adapter by
     * distance from the current position, shows the list and labels the button for the map. Both
     * hide the search panel as INVISIBLE, so it keeps its layout space, hide the overlay and log
     * the screen.
     */
    private void switchView(boolean toMapView) {
        LogUtil.d(TAG, "switchView: " + toMapView);

        TextView txtSwitch = (TextView) btnSwitch.getChildAt(0);

        if (toMapView) {
            txtSwitch.setText(R.string.map_top_list);
            txtSwitch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.storelocator_listing, 0, 0, 0);
            llSearch.setVisibility(View.INVISIBLE);
            llOverlay.setVisibility(View.GONE);
            listContainer.setVisibility(View.GONE);
            mapContainer.setVisibility(View.VISIBLE);

            gaScreen(R.string.ga_screen_map_map);
        } else {
            txtSwitch.setText(R.string.map_top_map);
            txtSwitch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.storelocator_map, 0, 0, 0);
            adapter.sort(getMyLocation());
            adapter.notifyDataSetChanged();
            llSearch.setVisibility(View.INVISIBLE);
            llOverlay.setVisibility(View.GONE);
            mapContainer.setVisibility(View.GONE);
            listContainer.setVisibility(View.VISIBLE);

            gaScreen(R.string.ga_screen_map_list);
        }
    }

    /**
     * Returns whether the network is up; when it is down, forces the list view and shows a dialog
     * only if showMessage is true.
     */
    private boolean checkNetworkAvailable(boolean showMessage) {
        Activity activity = getActivity();
        boolean isNetworkAvailable = FansApplication.isNetworkAvailable(activity);
        if (!isNetworkAvailable) {
            switchView(false);
            if (showMessage) {
                FormUtil.errorDialog(activity, getString(R.string.err_gps_off), true);
            }
        }
        return isNetworkAvailable;
    }

    /**
     * Returns the user's position or null. The map's location layer is tried first; without a
     * result, and only while the GPS provider is enabled, the last known location of the best
     * enabled provider is used. On Android 6.0 and later without permission it starts a request
     * and returns null for this call; the next call reads afresh. Every call writes myLocation.
     */
    private LatLng getMyLocation() {
        LatLng latLng = null;

        myLocation = map.getMyLocation();
        if (myLocation == null) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                String provider = locationManager.getBestProvider(new Criteria(), true);
                LogUtil.d(TAG, "provider: " + provider);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (PermissionChecker.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && PermissionChecker.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        //還沒有要到權限
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            this.requestPermissions(
                                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION},
                                    REQUEST_ACCESS_LOCATION
                            );
                        }
                    } else {
                        myLocation = locationManager.getLastKnownLocation(provider);
                    }
                } else {
                    myLocation = locationManager.getLastKnownLocation(provider);
                }
            }
        }
        if (myLocation != null) {
            latLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
        }
        return latLng;
    }

    /**
     * Returns the selected marker to the small icon and hides the panel; with no selection only
     * the panel is hidden.
     */
    private void clearMarkerInfo() {
        if (prevMarker != null) {
            prevMarker.setIcon(icoSmall);
            prevMarker = null;
        }
        infoContainer.setVisibility(View.GONE);
    }

    /**
     * map.clear removes every marker, so the selection is dropped first rather than kept pointing
     * at a removed marker. Each store in the adapter's filtered list then gets a small marker with
     * the StoreInfo attached as data for the click handler, and the count is shown.
     */
    private void restoreMarkers() {
        List<StoreInfo> storeInfos = adapter.getFilteredList();
        LogUtil.d(TAG, "restoreMarkers: " + storeInfos.size());

        clearMarkerInfo();

        map.clear();
        for (int i = 0; i < storeInfos.size(); i++) {
            StoreInfo store = storeInfos.get(i);
            MarkerOptions mo = new MarkerOptions();
            mo.title(store.getAddress());
            mo.icon(icoSmall);
            mo.position(new LatLng(store.getLatitude(), store.getLongitude()));
            Marker m = map.addMarker(mo);
            m.setData(store);
        }
        txtResult.setText("" + storeInfos.size());
    }

    /**
     * Returns false for every zoom level, so cluster taps zoom and clustering stays on.
     */
    private boolean isExceedMaxZoomLevel(float zoomLevel) {
        return false;
    }

    /**
     * Moves the camera to the smallest box containing every marker, padded by spacing_medium. With
     * no markers nothing happens; an exception, such as newLatLngBounds being used before the map
     * has a size, is caught and the camera stays put.
     */
    private void showAllMarkers() {
        try {
            if (map.getMarkers().size() > 0) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (Marker marker : map.getMarkers()) {
                    builder.include(marker.getPosition());
                }
                LatLngBounds bounds = builder.build();
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, getResources().getDimensionPixelSize(R.dimen.spacing_medium)));
            }
        } catch (Exception e) {

        }
    }

    /**
     * Builds both pickers and their dialog. Each list gets an "all" entry at index 0: area ids and
     * labels come from resources, and five district lists cover the "all" slot plus area arrays 0
     * to 3. With five district lists, an area index above 4 would throw in initNpkDistrict, so the
     * area resource arrays need four entries.
     */
    private void initPicker() {
        View npView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_map_search, null);

        // Loads picker options
        npkArea = (NumberPicker) npView.findViewById(R.id.map_npk_area);
        lstAreaId = new ArrayList<String>();
        lstAreaId.add(getString(R.string.map_all_district));
        lstAreaId.addAll(Arrays.asList(getResources().getStringArray(R.array.api_area_id)));
        List<String> lstAreas = new ArrayList<String>();
        lstAreas.add(getString(R.string.map_all_hongkong));
        lstAreas.addAll(Arrays.asList(getResources().getStringArray(R.array.api_area_value)));
        arrArea = lstAreas.toArray(new String[lstAreas.size()]);

        // Wrapping is off, and blocking descendant focus keeps the picker's text field from taking
        // focus and accepting typing.
        npkArea.setWrapSelectorWheel(false);
        npkArea.setMinValue(0);
        npkArea.setMaxValue(arrArea.length - 1);
        npkArea.setDisplayedValues(arrArea);
        npkArea.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Changing the area resets the district options to that area's list, at "all".
        npkArea.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                initNpkDistrict(newVal, 0);
            }
        });

        arrDistricts = new ArrayList<String[]>();
        // The "all areas" slot has a single whitespace option, so the district picker shows a
        // blank.
        arrDistricts.add(
                new String[]{"\t"}
        );
        arrDistricts.add(
                generateDistrictOptions(getResources().getStringArray(R.array.api_district_value_0))
        );
        arrDistricts.add(
                generateDistrictOptions(getResources().getStringArray(R.array.api_district_value_1))
        );
        arrDistricts.add(
                generateDistrictOptions(getResources().getStringArray(R.array.api_district_value_2))
        );
        arrDistricts.add(
                generateDistrictOptions(getResources().getStringArray(R.array.api_district_value_3))
        );

        lstDistrictIds = new ArrayList<List<String>>();
        // One id entry keeps index 0 valid while that single-option list is shown.
        lstDistrictIds.add(
                Arrays.asList(new String[]{getString(R.string.map_all_district)})
        );
        // Id arrays also go through generateDistrictOptions so their indices line up with the
        // label arrays; the label at index 0 is never sent, since confirm skips district 0.
        lstDistrictIds.add(
                Arrays.asList(generateDistrictOptions(getResources().getStringArray(R.array.api_district_id_0)))
        );
        lstDistrictIds.add(
                Arrays.asList(generateDistrictOptions(getResources().getStringArray(R.array.api_district_id_1)))
        );
        lstDistrictIds.add(
                Arrays.asList(generateDistrictOptions(getResources().getStringArray(R.array.api_district_id_2)))
        );
        lstDistrictIds.add(
                Arrays.asList(generateDistrictOptions(getResources().getStringArray(R.array.api_district_id_3)))
        );

        npkDistrict = (NumberPicker) npView.findViewById(R.id.map_npk_district);
        String[] arrDistrict = arrDistricts.get(0);

        npkDistrict.setWrapSelectorWheel(false);
        npkDistrict.setMinValue(0);
        npkDistrict.setMaxValue(arrDistrict.length - 1);
        npkDistrict.setDisplayedValues(arrDistrict);
        npkDistrict.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Confirm commits both picker values through setAddress; Cancel restores the district
        // picker to the committed values.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.map_select_area);

        builder.setView(npView);
        builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                setAddress(npkArea.getValue(), npkDistrict.getValue());
            }
        });
        builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                resetNpkDistrict();
            }
        });
        npkDialog = builder.create();
    }

    /**
     * Returns a new array one longer with the "all district" label first: {A, B} gives {all, A,
     * B}.
     */
    private String[] generateDistrictOptions(String[] rawDistrictArr) {
        String[] options = new String[rawDistrictArr.length + 1];

        options[0] = getString(R.string.map_all_district);
        for (int i = 0; i < rawDistrictArr.length; i++) {
            options[i + 1] = rawDistrictArr[i];
        }

        return options;
    }

    /**
     * Commits area and district indices and saves the district for Cancel. Area 0 shows only its
     * label; otherwise the area and district labels go on two lines. It reads the district
     * picker's current options, so they must already be the given area's list, as they are after
     * the dialog or with area 0.
     */
    private void setAddress(int area, int district) {
        selectedArea = area;
        selectedDistrict = district;
        prevDistrict = selectedDistrict;

        if (selectedArea == NOT_SELECTED) {
            txtAddress.setText(npkArea.getDisplayedValues()[selectedArea]);
        } else {
            txtAddress.setText(String.format("%s\n%s", npkArea.getDisplayedValues()[selectedArea], npkDistrict.getDisplayedValues()[selectedDistrict]));
        }
    }

    /**
     * Swaps in an area's district options and selects district. NumberPicker rejects displayed
     * values shorter than its max-min range, so the max drops to 0 before the new array is set and
     * is raised afterwards; going from a 10-option list to a 4-option one would otherwise throw.
     */
    private void initNpkDistrict(int area, int district) {
        String[] arrDistrict = arrDistricts.get(area == 0 ? 0 : area);
        npkDistrict.setValue(0);
        npkDistrict.setMaxValue(0);
        npkDistrict.setDisplayedValues(arrDistrict);
        npkDistrict.setMaxValue(arrDistrict.length - 1);
        npkDistrict.setValue(district == 0 ? 0 : district);
    }

    /**
     * Undoes uncommitted picker changes by restoring the district saved by setAddress and
     * rebuilding the district picker for the committed area.
     */
    private void resetNpkDistrict() {
        selectedDistrict = prevDistrict;
        initNpkDistrict(selectedArea, selectedDistrict);
    }

    /**
     * Opens walking directions (dirflg=w) to the store through a maps web URL handled by
     * ACTION_VIEW. With a known position it is added as the start, formatted by %f to six
     * decimals; without one only the destination is given.
     */
    @Override
    public void onMapListItemSelected(StoreInfo info) {
        String uri;
        LatLng myLatLng = getMyLocation();
        if (myLatLng == null) {
            uri = String.format("http://maps.google.com/maps?daddr=%s,%s&ll=&dirflg=w", info.getLatitudeStr(), info.getLongitudeStr());
        } else {
            uri = String.format("http://maps.google.com/maps?saddr=%f,%f&daddr=%s,%s&ll=&dirflg=w", myLatLng.latitude, myLatLng.longitude, info.getLatitudeStr(), info.getLongitudeStr());
        }
        LogUtil.d(TAG, "Uri: " + uri);
        Intent routeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(routeIntent);
    }

    /**
     * True unless the store lies strictly inside a fixed latitude and longitude box; a point
     * exactly on an edge counts as outside and is dropped by sendStoreRequest.
     */
    private boolean isOutsideBoundary(StoreInfo info) {
        float latitude = info.getLatitude();
        float longitude = info.getLongitude();
        return !(22.066359 < latitude && latitude < 22.591 && 113.757852 < longitude && longitude < 114.465097);
    }

    /**
     * Sends the store request only when requestData is true.
     */
    private void initStoreList(boolean requestData) {
        if (requestData) {
            sendStoreRequest();
        }
    }

    /**
     * Stores from the last successful response, after those outside the box are removed;
     * initComponents starts it empty.
     */
    List<StoreInfo> storeInfos;

    /**
     * Fetches stores and marks the host busy after queuing; both callbacks clear it. Success needs
     * the result and then the data's response code to map to no error; a null response or missing
     * data gives ERROR_DEFAULT. A null response already sets an error, so response.getData() is
     * not reached for it.
     */
    public void sendStoreRequest() {
        storeRequestMs = System.currentTimeMillis();

        new ApiHelper(getActivity()).getStore(new Response.Listener<StoreResponse>() {
            @Override
            public void onResponse(StoreResponse response) {
                Activity activity = getActivity();
                if (activity != null && activity instanceof RequestStateListener) {
                    ((RequestStateListener) activity).onRequestStateChanged(false);
                }

                ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
                ErrorUtil.ApiError error;

                if (response == null) {
                    error = ErrorUtil.ERROR_DEFAULT;
                } else {
                    error = errorUtil.getApiError("GetStoreList", response.getResult());
                }

                if (error == null && response.getData() != null) {
                    error = errorUtil.getApiError("GetStoreList", response.getData().getResponseCode());
                } else if (error == null) {
                    error = ErrorUtil.ERROR_DEFAULT;
                }

                if (error == null) {
                    storeInfos = response.getData().getStoreInfos();
                    // Stores to drop are collected here and removed after the loop, since removing
                    // from the list during the for-each would throw
                    // ConcurrentModificationException.
                    List<StoreInfo> failedStores = new ArrayList<StoreInfo>();

                    // Drop stores whose coordinates fall outside the service area
                    for (StoreInfo info : storeInfos) {
                        if (isOutsideBoundary(info)) {
                            failedStores.add(info);
                        }
                    }

                    LatLng myLatLng = getMyLocation();

                    storeInfos.removeAll(failedStores);
                    // The adapter takes the cleaned list and sorts it by distance from the user,
                    // and markers are rebuilt from its filtered list.
                    adapter.setList(storeInfos);
                    adapter.sort(myLatLng);
                    adapter.notifyDataSetChanged();
                    restoreMarkers();

                    // Without a known position the camera fits all stores; with one it zooms to
                    // the user at MAX_ZOOM.
                    if (myLatLng == null) {
                        showAllMarkers();
                    } else {
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, MAX_ZOOM), ZOOM_INTERVAL, null);
                    }

                    // Reports time since storeRequestMs, covering the request and handling up to
                    // this point.
                    gaTiming(R.string.ga_tname_store, System.currentTimeMillis() - storeRequestMs);
                } else {
                    // The error's string resource is a format string filled with the error code.
                    FormUtil.errorDialog(
                            activity,
                            String.format(getString(error.getStringId()), error.getErrorCode()),
                            true
                    );
                }
            }
        }, new Response.ErrorListener() {
            // Passes the HTTP status as text, or empty text when no response arrived at all, as
            // with a timeout.
            @Override
            public void onErrorResponse(VolleyError vex) {
                Activity activity = getActivity();
                if (activity != null && activity instanceof RequestStateListener) {
                    ((RequestStateListener) activity).onRequestStateChanged(false);
                }

                ErrorUtil errorUtil = ErrorUtil.getInstance(activity);
                FormUtil.networkDialog(
                        activity,
                        errorUtil.getNetworkError(
                                vex.networkResponse == null ? "" : String.valueOf(vex.networkResponse.statusCode)
                        )
                        ,
                        true
                );
            }
        });
        // Volley delivers callbacks on the main thread after this method returns when called
        // there, so their busy-clear follows this busy-set.
        Activity activity = getActivity();
        if (activity != null && activity instanceof RequestStateListener) {
            ((RequestStateListener) activity).onRequestStateChanged(true);
        }
    }

    /**
     * Reloading the fragment's data fetches the store list again.
     */
    @Override
    public void restoreApiData() {
        initStoreList(true);
    }

    /**
     * Cancels every queued or running request tagged StoreRequest.TAG on the shared queue, so its
     * callbacks are not delivered afterwards.
     */
    @Override
    public void cancelApi() {
        RequestQueue queue = FansApplication.getInstance().getRequestQueue();
        queue.cancelAll(StoreRequest.TAG);
    }

    /**
     * Both codes check only grantResults[0], the fine-location result, since fine location is
     * requested first. A grant enables the map's location layer; REQUEST_ACCESS_LOCATION then
     * stores the last known position, and REQUEST_ACCESS_LOCATION_UPDATE starts the updates that
     * onResume or onProviderEnabled could not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_ACCESS_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    map.setMyLocationEnabled(true);
                    String provider = locationManager.getBestProvider(new Criteria(), true);
                    myLocation = locationManager.getLastKnownLocation(provider);
                }
                break;
            case REQUEST_ACCESS_LOCATION_UPDATE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    map.setMyLocationEnabled(true);
                    String provider = locationManager.getBestProvider(new Criteria(), true);
                    if (provider != null) {
                        locationManager.requestLocationUpdates(provider, LOCATION_UPDATE_INTERVAL, 1, this);
                    }
                }
                break;
        }
    }
}
