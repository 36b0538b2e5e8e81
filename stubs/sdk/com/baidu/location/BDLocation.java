/*
 * Stand-in for the Baidu location SDK (not the SDK itself): a reported position, by its names.
 */
package com.baidu.location;

public class BDLocation {
	private final String province;
	private final String city;

	BDLocation(String province, String city) {
		this.province = province;
		this.city = city;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}
}
