/*
 * Application class that, only in the main process, creates a patch installer and forwards attach,
 * create and terminate to it, and keeps a static instance for global access. It also fetches
 * device location on demand. startLocation takes a cached fix and registers one listener on every
 * provider, and the first fix unregisters it. Each fix passes through handleLocation, which shifts
 * the coordinates, stores them in the public latitude and longitude fields, notifies the
 * registered callbacks, and then reverse-geocodes the address and city. Callers register callbacks
 * with addListener before calling startLocation.
 */
package com.brilaza.host.app;

import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.config.SpUtils;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;

import util.AppUtils;

import patch.Initializer;
import patch.PatchInstaller;

import startup.Bootstrap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyTinkerApp extends Application {

	/**
	 * Assigned in onCreate, so getInstance returns null until then, including during
	 * attachBaseContext.
	 */
	private static MyTinkerApp instance;

	public AMapLocationClient locationClient = null;

	public AMapLocationClientOption locationOption = null;

	/**
	 * Hold the shifted coordinates; they stay 0.0 until the first fix, and handleLocation treats a
	 * zero value as no usable fix.
	 */
	public Double latitude, longitude;

	public String lastText = "";
	public String address;
	public String city;

	/**
	 * Non-null only in the main process; every patch and bootstrap step below is gated on it.
	 */
	private Initializer patchManager;
	private LocationManager locationManager;
	/**
	 * Callbacks run in the order they were added.
	 */
	private ArrayList<LocationCallback> listeners = new ArrayList<>();

	public interface LocationCallback {
		void onLocationUpdated();
	}

	public static MyTinkerApp getInstance() {
		return instance;
	}

	public MyTinkerApp() {
		latitude = 0.0;
		longitude = 0.0;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);

		// Other processes never get an installer, so they skip AppUtils, Bootstrap and patch setup
		// in attachBaseContext.
		if (patchManager == null && isMainProcess(base)) {
			patchManager = new PatchInstaller(base);
		}

		// AppUtils and Bootstrap are initialised before the installer's attach runs.
		if (patchManager != null) {
			AppUtils.init(base);

			Bootstrap.init();

			patchManager.attach(base);
		}

	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (patchManager != null) {
			// Runs before instance is set, so code it triggers cannot rely on getInstance yet.
			patchManager.onCreate(this);
		}

		instance = this;
		AppUtils.init(this);

		SpUtils.init(this);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

		if (patchManager != null) {
			patchManager.onTerminate(this);
		}

	}

	public void addListener(LocationCallback listener) {
		listeners.add(listener);
	}

	/**
	 * Removes the most recently added callback, whichever caller asks; with no callbacks it does
	 * nothing.
	 */
	public void removeListener() {
		if (listeners.size() > 0) {
			listeners.remove(listeners.size() - 1);
		}
	}

	/**
	 * One-shot listener: the same instance is registered on every provider, so removeUpdates in
	 * the first callback cancels all of them.
	 */
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			Log.e("MyTinkerApp", "onLocationChanged");
			//收到位置后取消监听
			locationManager.removeUpdates(locationListener);
			handleLocation(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.e("MyTinkerApp", "onProviderDisabled");
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.e("MyTinkerApp", "onProviderEnabled");
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.e("MyTinkerApp", "onStatusChanged");
		}
	};

	/**
	 * 尝试获取最新的经纬度
	 */
	public void startLocation() {
		try {
			//获取地理位置管理器
			if (locationManager == null) {
				// Fetched once and cached for later calls.
				locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			}
			//选择最佳的定位提供器
			Criteria criteria = new Criteria();
			criteria.setAltitudeRequired(true);
			// With enabledOnly false, the chosen provider may be disabled; a null result (no match
			// for the criteria) ends the method before any updates are requested.
			String providerName = locationManager.getBestProvider(criteria, false);
			Log.e("MyTinkerApp", "最佳的定位方式:" + providerName);
			if (providerName == null) {
				return;
			}
			Location location = locationManager.getLastKnownLocation(providerName);
			Log.e("MyTinkerApp", "获取缓存的位置信息:" + location);
			// A cached fix is delivered at once; live updates below may then deliver a fresher
			// one.
			if (location != null) {
				handleLocation(location);
			}

			//监听所有定位提供器的位置更新
			for (String name : locationManager.getAllProviders()) {
				// Zero minimum time and distance ask each provider for its next fix without
				// throttling.
				locationManager.requestLocationUpdates(name, 0, 0, locationListener);
			}
		} catch (SecurityException e) {
			// Thrown when location permission is missing; the method then ends without registering
			// updates.
			e.printStackTrace();
		}
	}

	/**
	 * 处理定位结果，通知监听者并更新地址信息
	 */
	private void handleLocation(Location location) {
		if (location != null) {
			// The result is {longitude, latitude}, matching the order stored below.
			double[] coors = gcj02ToWgs84(location.getLongitude(), location.getLatitude());
			longitude = coors[0];
			latitude = coors[1];
			// Callbacks fire before updateAddress, so address and city still hold the previous
			// values when onLocationUpdated runs.
			if (latitude != 0 && longitude != 0) {
				for (LocationCallback listener : listeners) {
					listener.onLocationUpdated();
				}
			}
			//时间
			long time = location.getTime();
			//精度
			double accuracy = location.getAccuracy();
			//海拔
			double altitude = location.getAltitude();

			Log.e("MyTinkerApp", "Android定位：" + "\n" + new StringBuffer().append("time : ").append(time).append("\n").append("latitude : ").append(latitude).append("\n").append("lontitude : ").append(longitude).toString() + "\n\n");
			// Geocoding uses the raw location, not the shifted coordinates stored above.
			updateAddress(location);
		} else {
			Log.e("MyTinkerApp", "定位失败");
		}
	}

	public void updateAddress(Location location) {
		try {
			if (location != null) {
				// Geocoder.getFromLocation is a blocking call, so this runs on whichever thread
				// delivered the fix.
				Geocoder gc = new Geocoder(this, Locale.getDefault());
				List<Address> locationList = null;
				locationList = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				if (locationList != null && locationList.size() > 0) {
					// address changes only when the first result has at least one address line;
					// otherwise the old value is kept.
					if (locationList.get(0).getMaxAddressLineIndex() > -1) {
						address = locationList.get(0).getAddressLine(0);
					}
					// May set city to null when the result has no locality.
					city = locationList.get(0).getLocality();
				}
				Log.e("MyTinkerApp", "获取地址信息：" + locationList.toString());
			}
		} catch (Exception e) {
			// Catches IOException from the geocoder and any other failure, leaving address and
			// city unchanged.
			e.printStackTrace();
		}
	}

	/**
	 * 判断坐标是否在国内范围
	 */
	private static boolean outOfChina(double lng, double lat) {
		// Rectangular bounding box; for example, longitude 2.35 is below 72.004, so the point
		// counts as outside.
		if (lng < 72.004 || lng > 137.8347) {
			return true;
		} else if (lat < 0.8293 || lat > 55.8271) {
			return true;
		}
		return false;
	}

	// 纬度偏移量
	private static double transformLat(double lng, double lat) {
		// Polynomial plus sine terms in the offset coordinates passed in by gcj02ToWgs84, which
		// are shifted by 105 and 35.
		double ret = -100.0 + 2.0 * lng + 3.0 * lat + 0.2 * lat * lat + 0.1 * lng * lat + 0.2 * Math.sqrt(Math.abs(lng));
		ret += (20.0 * Math.sin(6.0 * lng * Math.PI) + 20.0 * Math.sin(2.0 * lng * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(lat * Math.PI) + 40.0 * Math.sin(lat / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(lat / 12.0 * Math.PI) + 320 * Math.sin(lat * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	// 经度偏移量
	private static double transformLng(double lng, double lat) {
		// Same structure as transformLat with its own coefficients; the result feeds the longitude
		// shift.
		double ret = 300.0 + lng + 2.0 * lat + 0.1 * lng * lng + 0.1 * lng * lat + 0.1 * Math.sqrt(Math.abs(lng));
		ret += (20.0 * Math.sin(6.0 * lng * Math.PI) + 20.0 * Math.sin(2.0 * lng * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(lng * Math.PI) + 40.0 * Math.sin(lng / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(lng / 12.0 * Math.PI) + 300.0 * Math.sin(lng / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}

	/**
	 * 坐标加上火星坐标系 (GCJ-02) 偏移，结果保留 6 位小数；国外坐标原样返回。
	 *
	 * @return {经度, 纬度}
	 */
	public static double[] gcj02ToWgs84(double lng, double lat) {
		// Points outside the box are returned unchanged; for example, (2.35, 48.85) comes back as
		// {2.35, 48.85}.
		if (outOfChina(lng, lat)) {
			return new double[]{lng, lat};
		}
		double dlat = transformLat(lng - 105.0, lat - 35.0);
		double dlng = transformLng(lng - 105.0, lat - 35.0);
		double radlat = lat / 180.0 * Math.PI;
		double magic = Math.sin(radlat);
		// magic depends on the sine of the latitude, so the scale factors below vary with
		// latitude.
		magic = 1 - 0.00669342162296594323 * magic * magic;
		double sqrtmagic = Math.sqrt(magic);
		// Converts the raw offsets into degrees using latitude-dependent divisors; the longitude
		// divisor also shrinks with cos(latitude).
		dlat = (dlat * 180.0) / ((6378245.0 * (1 - 0.00669342162296594323)) / (magic * sqrtmagic) * Math.PI);
		dlng = (dlng * 180.0) / (6378245.0 / sqrtmagic * Math.cos(radlat) * Math.PI);
		double mglat = lat + dlat;
		double mglng = lng + dlng;
		// BigDecimal.valueOf takes the decimal string of the double, so HALF_UP rounding acts on
		// the printed digits; for example, 116.3974285 becomes 116.397429.
		double latR = BigDecimal.valueOf(mglat).setScale(6, RoundingMode.HALF_UP).doubleValue();
		double lngR = BigDecimal.valueOf(mglng).setScale(6, RoundingMode.HALF_UP).doubleValue();
		// Longitude comes first, which is why handleLocation reads coors[0] as longitude.
		return new double[]{lngR, latR};
	}

	/**
	 * 判断是否为主进程.
	 *
	 * @param context 上下文.
	 * @return true 是主进程.
	 */
	private boolean isMainProcess(final Context context) {
		// Only a process whose name equals the package name counts as main; a process named like
		// "package:remote" does not.
		String packageName = context.getPackageName();
		String processName = readProcessName(android.os.Process.myPid());

		Log.d(MyTinkerApp.class.getSimpleName(), "isMainProcess: packageName->" + packageName + "\tprocessName->" + processName);
		// A null process name from a failed read makes this return false.
		return packageName.equals(processName);
	}

	/**
	 * 获取进程名称.
	 *
	 * @param pid 进程ID.
	 * @return 进程名称.
	 */
	private static String readProcessName(int pid) {
		String processName = null;
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
			// cmdline is NUL-separated with no newline, so readLine returns the whole content, and
			// trim removes the trailing NUL characters because they are at or below the space
			// character.
			if ((processName = in.readLine()) != null && !TextUtils.isEmpty(processName)) {
				processName = processName.trim();
			}
		} catch (Throwable throwable) {
			throwable.printStackTrace();
			// Any read failure yields null, which makes isMainProcess return false.
			processName = null;
		} finally {
			// The reader is closed whether or not the read succeeded; a close failure is only
			// logged.
			try {
				if (null != in) {
					in.close();
				}
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		}

		return processName;
	}

}
