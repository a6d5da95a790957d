// Stand-in for the Baidu location SDK, which can't be had here: requestLocation hands each
// registered listener a BDLocation built from Android's LocationManager last known location
// (the newest one among the enabled providers), posted on the main thread. With no known
// location, or before start() / after stop(), no listener is called.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private Context context;
	private List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private boolean started = false;
	private Handler handler = new Handler(Looper.getMainLooper());

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	/**
	 * Returns nothing here, while the Baidu SDK's requestLocation returns an int status, so
	 * callers cannot tell a skipped request from a sent one.
	 */
	public void requestLocation() {
		if (!started) {
			return;
		}
		Location last = lastKnownLocation();
		if (last == null) {
			return;
		}
		final BDLocation location = new BDLocation();
		location.setLongitude(last.getLongitude());
		location.setLatitude(last.getLatitude());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!started) {
					return;
				}
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}

	private Location lastKnownLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		Location newest = null;
		try {
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			}
		} catch (SecurityException e) {
			// 没有定位权限：与没有位置相同，不回调
			return null;
		}
		return newest;
	}
}
