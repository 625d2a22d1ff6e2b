/*
 * Reads device and app identifiers: the SIM subscriber ID from the telephony service, and a named
 * manifest meta-data value as text.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

public class TelephoneUtils
{
	/**
	 * SIM 卡的 IMSI
	 */
	public static String getIMSI(Context context)
	{
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Needs READ_PHONE_STATE; the tests grant it before launching.
		return tm.getSubscriberId();
	}

	/**
	 * 应用 manifest 中名为 key 的 meta-data
	 */
	public static String getChannelID(Activity activity, String key) throws PackageManager.NameNotFoundException
	{
		Object value = activity.getPackageManager()
				.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData.get(key);
		// A missing key gives null, which String.valueOf returns as the text null.
		return String.valueOf(value);
	}
}
