/*
 * Tests MapListAdapter's store filtering and sorting against four stores placed at known distances
 * from HERE. The instance initializer runs for each test, so every test starts from the same four
 * stores. filter() passes a query-style criteria string, waits for the asynchronous filter to
 * report, and returns the shown store ids in order. With a location set, results come out nearest
 * first. Without one, sort orders stores by area, then district, then id.
 */
package com.syviria.fans.adapter;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.syviria.fans.AppTest;
import com.syviria.fans.api.StoreInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapListAdapterTest {

    private static final LatLng HERE = new LatLng(22.2780, 114.1700);

    private static StoreInfo store(String json) {
        return new Gson().fromJson(json, StoreInfo.class);
    }

    /**
     * A new adapter is built for each test, so a location or list set by one test does not carry
     * over.
     */
    private final MapListAdapter adapter = new MapListAdapter(RuntimeEnvironment.getApplication());

    {   // A 0.25 km from HERE, D 0.55 km, B 1.3 km, C 2.3 km
        adapter.setList(new ArrayList<>(Arrays.asList(
                store("{StoreID:'A', Area:'1', District:'2', Latitude:'22.2770', Longitude:'114.1722', Service1:'SA01', Service4:'SA04'}"),
                store("{StoreID:'B', Area:'1', District:'1', Latitude:'22.2819', Longitude:'114.1582', Service1:'SA01', Service2:'SA02'}"),
                store("{StoreID:'C', Area:'2', District:'5', Latitude:'22.2988', Longitude:'114.1722', Service2:'SA02'}"),
                store("{StoreID:'D', Area:'1', District:'1', Latitude:'22.2800', Longitude:'114.1650'}"))));
    }

    private static String ids(List<StoreInfo> stores) {
        StringBuilder ids = new StringBuilder();
        for (StoreInfo store : stores) ids.append(store.getId());
        return ids.toString();
    }

    /** Runs the adapter's filter with the search panel's criteria; the shown stores' ids in order. */
    private String filter(String criteria) {
        final boolean[] done = {false};
        // A flag is enough here because the result is read from getFilteredList rather than from
        // the reported count.
        adapter.getFilter().filter(criteria, count -> done[0] = true);
        AppTest.waitFor(() -> done[0]);
        return ids(adapter.getFilteredList());
    }

    @Test
    public void filtersByNearbyAreaDistrictAndEveryService() {
        adapter.setLocation(HERE);
        // Empty values place no restriction. The ids come out in distance order because a location
        // is set.
        assertEquals("ADBC", filter("nearby=false&area=&district=&service="));
        assertEquals("ADB", filter("nearby=false&area=1&district=&service="));
        assertEquals("DB", filter("nearby=false&area=1&district=1&service="));
        assertEquals("", filter("nearby=false&area=2&district=1&service="));
        // Only A and B offer service 1, and only A offers both 1 and 4.
        assertEquals("AB", filter("nearby=false&area=&district=&service=1"));
        assertEquals("A", filter("nearby=false&area=&district=&service=1,4"));
        // C, at 2.3 km, is beyond the 2 km limit. The area and district values are not applied
        // when nearby is true.
        assertEquals("ADB", filter("nearby=true&area=2&district=5&service="));   // within 2 km; area ignored
        // C also offers service 2 but is too far away, which leaves only B.
        assertEquals("B", filter("nearby=true&area=&district=&service=2"));
    }

    @Test
    public void sortsByDistanceOrWithoutALocationByAreaDistrictAndId() {
        adapter.sort(HERE);
        assertEquals("ADBC", ids(adapter.getFilteredList()));
        adapter.sort(null);
        // Without a location, stores sort by area, district and id: B and D (area 1, district 1),
        // then A (district 2), then C (area 2).
        assertEquals("BDAC", ids(adapter.getFilteredList()));
    }

    @Test
    public void storesAtTheSameDistanceKeepTheirOrder() {
        // E and F share coordinates, so a stable sort keeps E before F, with B further away.
        adapter.setList(new ArrayList<>(Arrays.asList(
                store("{StoreID:'E', Area:'1', District:'2', Latitude:'22.2770', Longitude:'114.1722'}"),
                store("{StoreID:'B', Area:'1', District:'1', Latitude:'22.2819', Longitude:'114.1582'}"),
                store("{StoreID:'F', Area:'1', District:'2', Latitude:'22.2770', Longitude:'114.1722'}"))));
        adapter.sort(HERE);
        assertEquals("EFB", ids(adapter.getFilteredList()));
    }
}
