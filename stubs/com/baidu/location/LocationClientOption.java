// Stand-in for the location SDK's options: the scan span (fix period) and whether an address is wanted are used.
package com.baidu.location;

public class LocationClientOption {

	boolean isNeedAddress;
	int scanSpan;

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}

	/** Fixes always come from the GPS provider. */
	public void setOpenGps(boolean openGps) {
	}

	/** Coordinates are given as the device reports them. */
	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
