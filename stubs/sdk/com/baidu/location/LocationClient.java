/*
 * Stand-in for the Baidu location SDK (not the SDK itself). Location is not rebuilt: the client
 * keeps its option and whether it is started, from any thread, and reports no positions.
 */
package com.baidu.location;

import android.content.Context;

public class LocationClient {
	private volatile LocationClientOption option;
	private volatile boolean started;

	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}
}
