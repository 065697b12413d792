/*
 * Shows a map screen where the user picks a place, and returns it to the caller as an activity
 * result. onCreate wires the views, sets up the map and observes the view model's location result.
 * setupMap centers the camera on the coordinates held by the app object; if those are not valid,
 * it starts a fresh location and retries when that completes. Each time the camera stops, its
 * center goes to the view model, and each location result that arrives replaces the list with one
 * entry. Tapping that entry, or the location text once an address is stored, ends the screen with
 * address, latitude and longitude extras.
 */
package com.brilaza.host.mvvm.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.brilaza.host.app.MyTinkerApp;
import com.brilaza.twohour.R;
import com.edu.common.model.entity.ResultMapLocationInfoBean;

import viewmodel.LocationViewModel;
import adapter.PoiItemAdapter;
import adapter.PoiItemViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered with ARouter under this path, so callers can open the screen by path string instead
 * of by class.
 */
@Route(path = "/host/MapPlaceChoose")
public class MapActivity extends AppCompatActivity implements View.OnClickListener, AMapLocationListener {
    private LocationViewModel viewModel;

    private MapView mapView = null;

    private AMap aMap = null;
    // 定位
    public AMapLocationClient locationClient = null;
    public AMapLocationClientOption locationOption = null;

    // list
    private RecyclerView recyclerView;
    private PoiItemAdapter<PoiItem, PoiItemViewHolder> poiAdapter;

    private TextView locationText;
    private AppCompatImageView locationIcon;

    /**
     * Set together in showLocationResult; onClick reads both and treats a null regeocodeAddress as
     * nothing chosen yet.
     */
    private RegeocodeAddress regeocodeAddress;
    private RegeocodeQuery regeocodeQuery;


    /**
     * Uses the app object's coordinates only when the latitude is above zero and its string form
     * differs from the fixed literal. Otherwise it registers relocate and starts a new location,
     * so this check runs again when that finishes and keeps repeating until the coordinates pass.
     */
    private void locateDevice() {
        if (!"4.9E-324".equals(MyTinkerApp.getInstance().latitude + "") && !(MyTinkerApp.getInstance().latitude <= 0.0)) {
            moveCameraTo(MyTinkerApp.getInstance().latitude, MyTinkerApp.getInstance().longitude);
        }
        else {
            // 没有有效坐标时重新定位，定位完成后再次尝试
            MyTinkerApp.getInstance().removeListener();
            MyTinkerApp.getInstance().addListener(this::relocate);
            MyTinkerApp.getInstance().startLocation();
        }
    }

    private void relocate() {
        locateDevice();
    }

    /**
     * 显示定位
     */
    private void showLocationResult(ResultMapLocationInfoBean infoBean) {
        // Only result and addressComponent are checked here; a null bean or either missing part
        // leaves the list and the stored choice unchanged.
        if (infoBean != null && infoBean.result != null && infoBean.result.addressComponent != null) {
            List<PoiItem> temp = new ArrayList<>();
            // The PoiItem takes county_code as its id, result.location as its point,
            // addressComponent.address as its title and formatted_address as its snippet; convert
            // shows title and snippet, and a row tap returns the snippet.
            temp.add(0,new PoiItem(infoBean.result.addressComponent.county_code, new LatLonPoint(infoBean.result.location.lat, infoBean.result.location.lon), infoBean.result.addressComponent.address, infoBean.result.formatted_address));
            poiAdapter.setNewData(temp);
            // The query keeps this point, with a 200 m radius and the autonavi coordinate type, so
            // onClick can return its latitude and longitude; regeocodeAddress carries only the
            // formatted address.
            regeocodeQuery = new RegeocodeQuery(temp.get(0).getLatLonPoint(), 200, "autonavi");
            regeocodeAddress = new RegeocodeAddress();
            regeocodeAddress.setFormatAddress(infoBean.result.formatted_address);
        }
    }

    /**
     * Animates over 300 ms to the point at zoom 15 with no tilt and no rotation, and passes no
     * completion callback.
     */
    private void moveCameraTo(double latitude, double longitude) {
        aMap.animateCamera(CameraUpdateFactory
                .newCameraPosition(new CameraPosition(new LatLng(latitude, longitude),
                        15, 0, 0)), 300, null);
    }

    /**
     * 初始化地图
     */
    protected void setupMap() {
        // getMap needs mapView to have received onCreate first, which onCreate does before calling
        // setupMap.
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        // Zoom 15 here matches the zoom that moveCameraTo animates to, so the first move does not
        // change the zoom level.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(15));//设置放大级别

        UiSettings settings = aMap.getUiSettings();
        settings.setZoomControlsEnabled(false);
        settings.setScaleControlsEnabled(true);
        settings.setLogoPosition(0);

        locateDevice();

        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // The final camera center goes to the view model; any result it publishes reaches
                // showLocationResult through the observer set in onCreate.
                viewModel.setCoordinates(cameraPosition.target.latitude, cameraPosition.target.longitude);
            }
        });
    }

    protected void bindClickListener(){
        locationText = findViewById(R.id.tvLocation);
        locationText.setOnClickListener(this);
    }

    protected void initView() {
        recyclerView = findViewById(R.id.rv);
        locationIcon = findViewById(R.id.iv_location);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Each row shows the item's title and snippet; a tap returns the snippet as address plus
        // the point's coordinates, then closes the screen.
        poiAdapter = new PoiItemAdapter<PoiItem, PoiItemViewHolder>(R.layout.item_maplocation_msg) {
            @Override
            protected void convert(PoiItemViewHolder holder, PoiItem item) {
                holder.setText(R.id.tvTitle, item.getTitle());
                holder.setText(R.id.tvContent, item.getSnippet());
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.putExtra("address",item.getSnippet());
                        intent.putExtra("latitude",item.getLatLonPoint().getLatitude());
                        intent.putExtra("longitude",item.getLatLonPoint().getLongitude());
                        setResult(RESULT_OK,intent);
                        finish();
                    }
                });
            }
        };
        recyclerView.setAdapter(poiAdapter);
    }

    @Override
    public void onClick(View v) {
        // Does nothing until showLocationResult has stored an address; both fields are assigned in
        // the same block there, so regeocodeQuery is set whenever regeocodeAddress is.
        if (v.getId() == R.id.tvLocation) {
            // 选择该地址
            if (regeocodeAddress != null) {
                Intent intent = new Intent();
                intent.putExtra("address",regeocodeAddress.getFormatAddress());
                intent.putExtra("latitude",regeocodeQuery.getPoint().getLatitude());
                intent.putExtra("longitude",regeocodeQuery.getPoint().getLongitude());
                setResult(RESULT_OK,intent);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // Created before setupMap because the camera-change listener attached there calls into it.
        viewModel = new ViewModelProvider(this).get(LocationViewModel.class);

        mapView = findViewById(R.id.map);
        // The saved state is passed to the map view before setupMap asks it for the map.
        mapView.onCreate(savedInstanceState);

        initView();
        //设置点击事件
        bindClickListener();
        setupMap();

        // Registered last, after the list exists, since showLocationResult writes into poiAdapter.
        viewModel.getLocationResult().observe(this, locationInfoBean -> showLocationResult(locationInfoBean));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MapView needs each lifecycle call forwarded from the activity; onPause,
        // onSaveInstanceState and onDestroy below do the same.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Calls removeListener, the same call locateDevice makes before registering relocate,
        // ahead of destroying the map view.
        MyTinkerApp.getInstance().removeListener();
        mapView.onDestroy();
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            // Only error code 0 moves the camera; a null location or any other code skips the
            // move.
            if ( aMapLocation.getErrorCode() == 0) {
                moveCameraTo(aMapLocation.getLatitude(), aMapLocation.getLongitude());
            }
        }

        // 关闭定位
        locationClient.stopLocation();
        // 销毁定位客户端
        locationClient.onDestroy();
    }
}
