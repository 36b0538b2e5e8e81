/*
 * Stand-in for the Baidu location SDK (not the SDK itself): what a LocationClient reports to.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
