// Stand-in for the map SDK's initializer: the stand-in map needs no key, engine or native library.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	public static void initialize(Context context) {
	}
}
