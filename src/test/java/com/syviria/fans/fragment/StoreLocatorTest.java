/*
 * Exercises the store locator fragment with a shadowed LocationManager that puts the device at a
 * fixed point in Hong Kong, while the stores come from the stub server. The two open helpers set
 * permissions and providers before the drawer opens the map, keep the fragment in a field, and
 * wait for requests to settle. The tests then read the list adapter, count the map's markers, and
 * drive the search panel through search and turn. The cases cover distance order and filters, the
 * route intent, location switched off and back on, the permission request, a bare store reply, and
 * cancelling the area picker.
 */
package com.syviria.fans.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.androidmapsextensions.MapFragment;
import com.syviria.fans.AppTest;
import com.syviria.fans.R;
import com.syviria.fans.activity.DrawerActivity;
import com.syviria.fans.api.StoreInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class StoreLocatorTest extends AppTest {

    /**
     * Both fields are set by the open helpers and read by every other helper, so one of the open
     * helpers must run first in each test.
     */
    private DrawerActivity activity;
    private StoreLocatorFragment fragment;

    /** Opens the store locator from the drawer with location on or off; returns the list. */
    private ListView openStoreLocator(boolean locationOn) {
        // Permissions are granted before the activity starts, unlike
        // openWithEveryProviderOff(false), where the screen asks for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Both GPS and network follow the flag, so with the flag off neither provider can give a
        // fix.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, locationOn);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, locationOn);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.2780);
        here.setLongitude(114.1700);
        // This last known GPS fix sets the distance order and the route's start; the 22.278 prefix
        // checked in the route URL comes from this latitude.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        activity.onDrawerItemClick(R.string.drawer_map);
        // Found by the class-name tag under which the drawer adds the fragment.
        fragment = (StoreLocatorFragment) activity.getFragmentManager().findFragmentByTag(StoreLocatorFragment.class.getName());
        // Waiting for every request to finish lets the store list load before the list view is
        // returned.
        waitFor(AppTest::noRequestLeft);
        return (ListView) activity.findViewById(R.id.map_list_view);
    }

    private int markers() {
        // Counts the markers on the extended map inside the child MapFragment, so each search can
        // check markers against list rows.
        return ((MapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getExtendedMap().getMarkers().size();
    }

    private String address(ListView list, int position) {
        return ((StoreInfo) list.getAdapter().getItem(position)).getAddress();
    }

    /** Sets the search panel (near me, or an area; services) and confirms it; waits for the result. */
    private void search(boolean near, int area, int... services) {
        activity.findViewById(R.id.map_btn_search).performClick();
        // Clear runs first, so each search starts from an empty panel and only the services passed
        // in are switched on.
        activity.findViewById(R.id.map_btn_clear).performClick();
        if (near) {
            activity.findViewById(R.id.map_swt_near).performClick();
        } else {
            activity.findViewById(R.id.map_edt_location).performClick();
            AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
            ((NumberPicker) picker.findViewById(R.id.map_npk_area)).setValue(area);
            picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs the work the picker's OK button posts, before the panel
            // is read or changed further.
            shadowOf(Looper.getMainLooper()).idle();
        }
        int[] ids = {R.id.map_img_service_1, R.id.map_img_service_2, R.id.map_img_service_3, R.id.map_img_service_4};
        // Services are numbered 1 to 4 and index the four icon ids, so any other number throws
        // ArrayIndexOutOfBoundsException.
        for (int service : services) activity.findViewById(ids[service - 1]).performClick();
        // Resetting here means any toast checked after confirming comes from this search.
        ShadowToast.reset();
        activity.findViewById(R.id.map_btn_confirm).performClick();
        // Confirming starts a request behind the loading overlay, and the search counts as done
        // once the overlay is hidden.
        waitFor(() -> activity.findViewById(R.id.loading_rl).getVisibility() != View.VISIBLE);
    }

    @Test
    public void storesFromTheServerInHongKongByDistanceFilteredAndRouted() {
        ListView list = openStoreLocator(true);
        // seven stores on the server, one outside Hong Kong; the nearest (Wan Chai) first
        assertEquals(6, list.getAdapter().getCount());
        assertEquals(6, markers());
        assertEquals("G/F, 88 Hennessy Road, Wan Chai", address(list, 0));
        // The last of the six rows is the store farthest from the fixed point.
        assertEquals("Shop 8, 2 Tat Tung Road, Tung Chung", address(list, 5));

        search(false, 1);                   // Hong Kong Island
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, markers());
        search(true, 0, 2);                 // near me (2 km), service 2
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("G/F, 12 Queen's Road Central, Central", address(list, 0));
        search(false, 0, 4);                // anywhere, service 4
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("G/F, 88 Hennessy Road, Wan Chai", address(list, 0));
        search(false, 3, 4);                // New Territories, service 4: none
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, markers());
        // An empty result also raises this toast, and the toasts were reset just before
        // confirming.
        assertEquals(activity.getString(R.string.err_store_empty2), ShadowToast.getTextOfLatestToast());

        // A search with area 0 and no service brings the list back, and its row 0 is the row
        // routed to below.
        search(false, 0);
        // getView builds the row outside any layout pass, so its location button can be clicked
        // directly.
        list.getAdapter().getView(0, null, list).findViewById(R.id.map_list_item_location).performClick();
        Intent route = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // The start of the route is the device's fix and the end is the store's coordinates; the
        // data string is passed as the assertion message so that it shows on failure.
        assertTrue(route.getDataString(), route.getDataString().startsWith("http://maps.google.com/maps?saddr=22.278"));
        assertTrue(route.getDataString().contains("daddr=22.2770,114.1722"));
    }

    @Test
    public void locationOffShowsItsMessageAndUpdatesResumeWhenGpsComesBack() {
        openStoreLocator(false);
        // With both providers off, opening the screen shows the err_gps_off toast.
        assertEquals(activity.getString(R.string.err_gps_off), ShadowToast.getTextOfLatestToast());
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // onProviderEnabled is called directly to stand for the system's callback, after which the
        // fragment has registered itself for GPS updates.
        fragment.onProviderEnabled(LocationManager.GPS_PROVIDER);
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(fragment));
    }

    /** Opens the store locator with every location provider off, the permissions granted or not yet. */
    private ListView openWithEveryProviderOff(boolean granted) {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Disables every provider the manager lists, not only GPS and network.
        for (String provider : lm.getAllProviders()) shadowOf(lm).setProviderEnabled(provider, false);
        activity.onDrawerItemClick(R.string.drawer_map);
        fragment = (StoreLocatorFragment) activity.getFragmentManager().findFragmentByTag(StoreLocatorFragment.class.getName());
        waitFor(AppTest::noRequestLeft);
        return (ListView) activity.findViewById(R.id.map_list_view);
    }

    @Test
    public void everyProviderOffStillListsTheStores() {
        // The store list does not wait for a location: all six stores load with every provider
        // off.
        assertEquals(6, openWithEveryProviderOff(true).getAdapter().getCount());
    }

    @Test
    public void firstLaunchWithEveryProviderOffTakesThePermissions() {
        ListView list = openWithEveryProviderOff(false);
        // Without granted permissions, opening the screen records the permission request as an
        // activity started for a result; its request code is passed back below.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // the user grants what the screen asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The result is fed back by hand with both permissions granted, and the list then holds
        // all six stores.
        fragment.onRequestPermissionsResult(asked.requestCode, new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(6, list.getAdapter().getCount());
    }

    @Test
    public void storesWithoutTheirDataBlockShowTheAppsError() {
        // Set before the screen opens, since opening it makes the store list call.
        StubServer.answerBare("GetStoreList", "0");
        ListView list = openStoreLocator(true);
        assertEquals(activity.getString(R.string.api_code_otherwise, "2002"), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void areaPickerLeftWithBackKeepsTheConfirmedAreasDistricts() {
        openStoreLocator(true);
        activity.findViewById(R.id.map_btn_search).performClick();
        activity.findViewById(R.id.map_edt_location).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker area = (NumberPicker) picker.findViewById(R.id.map_npk_area);
        // turn fires the value-change listener so the district wheel follows the new area, which
        // setValue alone does not do.
        turn(area, 1);                                   // Hong Kong Island
        ((NumberPicker) picker.findViewById(R.id.map_npk_district)).setValue(2);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView address = (TextView) activity.findViewById(R.id.map_txt_address);
        assertEquals("Hong Kong Island\nWan Chai", address.getText().toString());

        activity.findViewById(R.id.map_edt_location).performClick();
        turn(area, 3);                                   // New Territories, then back
        // The same dialog object is shown again; turning to area 3 and then cancelling must not
        // keep that change.
        picker.cancel();
        activity.findViewById(R.id.map_edt_location).performClick();
        // Confirming without touching the wheels must give back the confirmed Hong Kong Island and
        // Wan Chai, not the cancelled area.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hong Kong Island\nWan Chai", address.getText().toString());
    }

    /** The picker's wheel turned to the value. */
    private static void turn(NumberPicker picker, int value) {
        // The old value is read before setValue, so the listener gets the real previous and new
        // values, as a user's scroll would give.
        int old = picker.getValue();
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }
}
