// Stand-in for the map SDK's my-location data: the position of the mark; the stand-in mark shows no accuracy circle
// or direction, so those are taken and dropped.
package com.baidu.mapapi.map;

public final class MyLocationData {

	public final double latitude;
	public final double longitude;

	private MyLocationData(Builder b) {
		latitude = b.latitude;
		longitude = b.longitude;
	}

	public static class Builder {
		private double latitude;
		private double longitude;

		public Builder latitude(double latitude) {
			this.latitude = latitude;
			return this;
		}

		public Builder longitude(double longitude) {
			this.longitude = longitude;
			return this;
		}

		public Builder accuracy(float accuracy) {
			return this;
		}

		public Builder direction(float direction) {
			return this;
		}

		public MyLocationData build() {
			return new MyLocationData(this);
		}
	}
}
