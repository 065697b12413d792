/*
 * Tests of the map picker against the test server. Where the map looks comes from the app's stored
 * latitude and longitude, or from a simulated GPS fix when both are 0. Once the map has a
 * position, the nearby place list fills with one row. Tapping that row or the location text must
 * end the screen with RESULT_OK and the place's address and coordinates as extras.
 */
package com.brilaza.host.mvvm.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.brilaza.host.app.MyTinkerApp;
import com.brilaza.twohour.R;
import com.brilaza.twohour.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    @Before
    public void setUp() {
        TestServer.start();
    }

    /**
     * The list adds its rows only when laid out, so each poll measures it and lays it out in a 480
     * by 400 box before checking for exactly one row with the given title.
     */
    private RecyclerView awaitRow(MapActivity map, String title) {
        RecyclerView list = map.findViewById(R.id.rv);
        TestServer.await(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 480, 400);
            return list.getChildCount() == 1
                    && title.equals(((TextView) list.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
        });
        return list;
    }

    /**
     * The coordinates returned are the place's, not the position the test set: 39.99 goes in,
     * 39.990464 comes out, compared within 1e-6.
     */
    private static void assertPlaceAtTheMapCentreReturned(MapActivity map) {
        ShadowActivity shadow = shadowOf(map);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals("北京市朝阳区望京街道阜通东大街6号", result.getStringExtra("address"));
        assertEquals(39.990464, result.getDoubleExtra("latitude", 0), 1e-6);
        assertEquals(116.481488, result.getDoubleExtra("longitude", 0), 1e-6);
    }

    @Test
    public void placeAtTheMapCentreIsReturnedOnRowTap() {
        // A non-zero position is set on the app object before the screen is built; the last test
        // uses 0.0 for no fix.
        MyTinkerApp.getInstance().latitude = 39.99;
        MyTinkerApp.getInstance().longitude = 116.48;
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        RecyclerView list = awaitRow(map, "阜通东大街6号");
        assertEquals("北京市朝阳区望京街道阜通东大街6号",
                ((TextView) list.getChildAt(0).findViewById(R.id.tvContent)).getText().toString());

        list.getChildAt(0).performClick();
        assertPlaceAtTheMapCentreReturned(map);
    }

    @Test
    public void placeAtTheMapCentreIsReturnedOnLocationTextTap() {
        MyTinkerApp.getInstance().latitude = 39.99;
        MyTinkerApp.getInstance().longitude = 116.48;
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        awaitRow(map, "阜通东大街6号");

        map.findViewById(R.id.tvLocation).performClick();
        assertPlaceAtTheMapCentreReturned(map);
    }

    @Test
    public void withoutAFixItLocatesAndMovesThere() {
        MyTinkerApp app = MyTinkerApp.getInstance();
        // With both at zero and location permission granted, the screen must take the simulated
        // GPS fix below and list the place there.
        app.latitude = 0.0;
        app.longitude = 0.0;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();

        LocationManager manager = (LocationManager) ApplicationProvider.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2385);
        fix.setLongitude(121.4945);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);

        awaitRow(map, "世纪大道1号");
    }
}
