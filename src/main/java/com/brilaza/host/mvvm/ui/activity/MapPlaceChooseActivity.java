/*
 * Map screen for picking a place. The user drags a Baidu map under a screen-pinned marker or taps
 * a list entry, and the chosen address with its latitude and longitude is returned through
 * setResult before the activity finishes. Each settled map center, like the initial and current
 * locations, goes to a shared GeoCoder for reverse geocoding. Results are posted through a
 * main-looper Handler and shown as a POI list headed by the geocoded address. The
 * mSkipNextReverseGeo flag links onPoiSelected to onMapStatusChangeFinish so that moving the map
 * to a tapped entry sends no second lookup.
 */
package com.brilaza.host.mvvm.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import contract.PermissionsContract;
import util.ToastUtil;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.brilaza.host.app.MyTinkerApp;
import com.brilaza.twohour.R;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import java.util.ArrayList;
import java.util.List;

@Route(path = "/host/MapPlaceChoose")
public class MapPlaceChooseActivity extends AppCompatActivity implements BaiduMap.OnMapStatusChangeListener,
        PoiListAdapter.OnPoiSelectedListener, OnGetGeoCoderResultListener {

    private RecyclerView poiListView;

    /**
     * Main-looper handler created in initViews; geocode results are posted through it, and
     * onDestroy clears its queue so no list update runs after destruction.
     */
    private Handler handler;
    // 地图
    private BaiduMap baiduMap;
    /**
     * Map center used for the marker and lookups; starts at the fixed default in initMap, then
     * follows the current location and each settled drag.
     */
    private LatLng centerLatLng;
    private PoiListAdapter mPoilAdapter;
    /**
     * Created by the first requestReverseGeoCode, reused for later requests and destroyed in
     * onDestroy.
     */
    private GeoCoder mPoiSearchOption = null;
    //标记 地图拖动结束后,会触发反地理编译,触发调用地图回调要跳过反地理编译
    private boolean mSkipNextReverseGeo = false;
    private MapView mapView;

    /**
     * Every requested permission must come back true; a single false shows the toast and leaves
     * the map where it is.
     */
    private ActivityResultLauncher<String[]> permissionCheck = registerForActivityResult(new PermissionsContract(), permissions -> {
        Boolean allGranted = true;
        for (Boolean b : permissions.values()) {
            if (!b) {
                allGranted = false;
            }
        }
        if (allGranted) {
            // 移动到当前位置
            moveToCurrentLocation();
        } else {
            ToastUtil.show("请打开定位权限");
        }
    });

    /**
     * Only the layout manager is set here; the adapter is attached by the first showPoiList call.
     */
    private void initPoiList() {
        poiListView = findViewById(R.id.poi_list);
        if (poiListView == null) {
            return;
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        poiListView.setLayoutManager(layoutManager);
    }

    /**
     * Reads the fix stored on the MyTinkerApp singleton, centers the map there at zoom 16, adds
     * the marker and starts a lookup; it relies on baiduMap having been set by initMap.
     */
    private void moveToCurrentLocation() {
        centerLatLng = new LatLng(MyTinkerApp.getInstance().latitude, MyTinkerApp.getInstance().longitude);
        // 定位到当前位置
        MapStatusUpdate msu = MapStatusUpdateFactory.newLatLngZoom(centerLatLng, 16);
        baiduMap.setMapStatus(msu);
        //在地图上添加中心Marker
        addCenterMarker();
        //发起逆地理编译事件
        requestReverseGeoCode(centerLatLng);
    }

    /**
     * The marker is tied to the screen point that centerLatLng has right now, so it keeps that
     * on-screen spot while the map moves beneath it; without a projection or bitmap no marker is
     * added.
     */
    private void addCenterMarker() {
        // 指定一个固定的位置，放在地图正中心
        Projection projection = baiduMap.getProjection();
        if (projection == null) {
            return;
        }
        Point screenPoint = projection.toScreenLocation(centerLatLng);
        BitmapDescriptor bd = BitmapDescriptorFactory.fromResource(R.drawable.icon_binding_point);
        if (bd == null) {
            return;
        }
        OverlayOptions overlayOptions = new MarkerOptions().position(centerLatLng)
                .icon(bd).flat(false).fixedScreenPosition(screenPoint);
        baiduMap.addOverlay(overlayOptions);
        bd.recycle();
    }

    private void initViews() {
        initPoiList();
        // The handler is created before initMap registers callbacks, since those lead to
        // showPoiList being posted through it.
        handler = new Handler(getMainLooper());
        initMap();
    }

    // 地图相关
    private void initMap() {
        mapView = findViewById(R.id.mapview);
        if (mapView == null) {
            return;
        }
        baiduMap = mapView.getMap();
        if (baiduMap == null) {
            return;
        }
        // 默认的地图中心
        centerLatLng = new LatLng(30.214297, 120.218728);
        // Until a real location is known, the map opens on this fixed default at zoom 16.
        MapStatusUpdate msu = MapStatusUpdateFactory.newLatLngZoom(centerLatLng, 16);
        baiduMap.setMapStatus(msu);

        // 定义地图状态改变监听
        baiduMap.setOnMapStatusChangeListener(this);
        // The marker and first lookup wait until the map has loaded, because addCenterMarker needs
        // the map's projection to place the marker.
        baiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                //在地图上添加中心Marker
                addCenterMarker();
                //发起逆地理编译事件
                requestReverseGeoCode(centerLatLng);
            }
        });
        baiduMap.setMyLocationEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_choose_place_main);
        initViews();
        // 定位到当前位置
        findViewById(R.id.iv_map_position).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The outcome arrives in permissionCheck, which moves to the current location only
                // if all five are granted.
                permissionCheck.launch(new String[]{
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_WIFI_STATE
                });
            }
        });

        // 尚无有效定位时先启动定位，定位完成后再移动
        if ("4.9E-324".equals("" + MyTinkerApp.getInstance().latitude) || MyTinkerApp.getInstance().latitude <= 0) {
            // A latitude whose text is "4.9E-324", or one of zero or below, counts as having no
            // fix: a listener registered with MyTinkerApp moves the map when it is called, and the
            // location client is started. Otherwise the stored fix is used at once.
            MyTinkerApp.getInstance().addLocationListeners(() -> {
                moveToCurrentLocation();
            });
            MyTinkerApp.getInstance().mLocationClient.start();
        } else {
            moveToCurrentLocation();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Drops pending showPoiList posts so they cannot touch views after destruction.
            handler.removeCallbacksAndMessages(null);
        }
        if (mPoiSearchOption != null) {
            mPoiSearchOption.destroy();
        }
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
    }

    @Override
    public void onGetReverseGeoCodeResult(final ReverseGeoCodeResult reverseGeoCodeResult) {
        if (reverseGeoCodeResult == null) {
            return;
        }
        // Posted so that showPoiList changes the RecyclerView on the main thread, whichever thread
        // delivers the result.
        handler.post(new Runnable() {
            @Override
            public void run() {
                //刷新地图兴趣点列表item
                showPoiList(reverseGeoCodeResult);
            }
        });
    }

    @Override
    public void onMapStatusChange(MapStatus mapStatus) {

    }

    @Override
    public void onMapStatusChangeStart(MapStatus mapStatus) {

    }

    @Override
    public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

    }

    @Override
    public void onMapStatusChangeFinish(MapStatus mapStatus) {
        // Trace: after a list tap the flag is true, so the new target only updates centerLatLng
        // and the flag is cleared with no request; an ordinary drag ending elsewhere updates the
        // center and starts a lookup.
        final LatLng targetLatLng = mapStatus.target;
        if (mSkipNextReverseGeo) {
            if (!isSameLocation(centerLatLng, targetLatLng)) {
                centerLatLng = targetLatLng;
            }
            mSkipNextReverseGeo = false;
        } else {
            // A drag that ends on exactly the same coordinates sends no request.
            if (!isSameLocation(centerLatLng, targetLatLng)) {
                centerLatLng = targetLatLng;
                //发起逆地理编译事件
                requestReverseGeoCode(centerLatLng);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    /**
     * 发起逆地理编译事件
     */
    private void requestReverseGeoCode(LatLng targetLatLng) {
        if (targetLatLng == null) {
            return;
        }
        //根据查询位置反地理编译
        ReverseGeoCodeOption option = new ReverseGeoCodeOption()
                .location(targetLatLng)
                .newVersion(1)
                .radius(500);
        if (mPoiSearchOption == null) {
            //创建地理编译器对象
            mPoiSearchOption = GeoCoder.newInstance();
        }
        // Set on every call, so the shared GeoCoder always reports to this activity.
        mPoiSearchOption.setOnGetGeoCodeResultListener(this);
        mPoiSearchOption.reverseGeoCode(option);
    }

    /**
     * 显示地理位置列表
     *
     * @param reverseGeoCodeResult 逆地理编译结果
     */
    private void showPoiList(ReverseGeoCodeResult reverseGeoCodeResult) {
        // The result's own list is modified in place by the insert below; a null list is replaced
        // so the address entry still appears.
        List<PoiInfo> poiList = reverseGeoCodeResult.getPoiList();

        // 将逆编译得到的当前位置作为列表第一项
        PoiInfo info = new PoiInfo();
        info.address = reverseGeoCodeResult.getAddress();
        info.location = reverseGeoCodeResult.getLocation();

        if (poiList == null) {
            poiList = new ArrayList<>(2);
        }

        // Example: three POIs from the lookup become four entries, with index 0 holding the
        // geocoded address and location.
        poiList.add(0, info);

        // The first result creates and attaches the adapter; later results only replace its data.
        if (mPoilAdapter == null) {
            mPoilAdapter = new PoiListAdapter(poiList);
            poiListView.setAdapter(mPoilAdapter);
            mPoilAdapter.setOnPoiSelectedListener(this);
        } else {
            mPoilAdapter.setData(poiList);
        }
    }

    @Override
    public void onPoiSelected(int pos, PoiInfo item, boolean isMapPOIItemClick) {
        // Entries without a location cannot be centered on or returned, so they are ignored.
        if (item == null || item.getLocation() == null) {
            return;
        }
        if (!isMapPOIItemClick) {
            /*
              点击listView加载的item时, 会触发地图的 onMapStatusChangeFinish()方法,会造成二次定位逆编译,
              应该设置标识跳过onMapStatusChangeFinish()方法中的地理逆编译操作
             */
            mSkipNextReverseGeo = true;
            //视角改变, 会触发地图的 onMapStatusChangeFinish()方法,
            MapStatusUpdate msu = MapStatusUpdateFactory.newLatLng(item.getLocation());
            baiduMap.setMapStatus(msu);
        }
        Intent intent = new Intent();
        // The city is prefixed only when the address lacks it: city "Springfield" with address "12
        // Oak St" gives "Springfield12 Oak St", while an address already containing "Springfield"
        // is kept as it is.
        if (item.city != null && !item.address.contains(item.city)) {
            intent.putExtra("address", item.city + item.address);
        } else {
            intent.putExtra("address", item.address);
        }
        // The caller receives the address and the raw latitude and longitude doubles with
        // RESULT_OK, and the screen closes straight away.
        intent.putExtra("latitude", item.location.latitude);
        intent.putExtra("longitude", item.location.longitude);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 比较两个坐标点是否相等
     *
     * @param data1 坐标点1
     * @param data2 坐标点2
     * @return 是否相等
     */
    public static boolean isSameLocation(LatLng data1, LatLng data2) {
        // Uses exact double equality with no tolerance, so a drag of even 0.000001 degrees counts
        // as a new location.
        return data1.latitude == data2.latitude && data1.longitude == data2.longitude;
    }

}
