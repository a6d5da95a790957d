// Stand-in for the Baidu location SDK, which can't be had here: the listener the app's
// location callbacks implement (only onReceiveLocation, the one method they override).
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
