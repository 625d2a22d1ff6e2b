/*
 * Converts a dp length to pixels by scaling with screen density and rounding half up.
 */
package com.obdaren.zjkb.lottery;

import android.content.Context;

public class DensityUtil
{
	/**
	 * dp 转为像素
	 */
	public static int DipToPixels(Context context, int dip)
	{
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
