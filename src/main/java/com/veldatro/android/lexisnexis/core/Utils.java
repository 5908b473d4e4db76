/*
 * Classifies the device as phone or tablet from the current resource configuration.
 */
package com.veldatro.android.lexisnexis.core;

import android.content.Context;
import android.content.res.Configuration;

public class Utils {

	public enum DeviceType {
		PHONE, TABLET
	}

	/**
	 * A large or xlarge screen, or one at least 600dp wide in its smallest width, is a tablet;
	 * every other screen a phone.
	 */
	public static DeviceType getDeviceType(Context context) {
		Configuration config = context.getResources().getConfiguration();
		int size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// The size values rise with screen size, so this also catches xlarge; an undefined size of
		// 0 falls through to the width test.
		if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE || config.smallestScreenWidthDp >= 600)
			return DeviceType.TABLET;
		return DeviceType.PHONE;
	}
}
