/*
 * Converts dp to whole pixels with the display density; for example, 10 dp at density 2.75 gives
 * 27.5 + 0.5 = 28.0, which becomes 28.
 */
package com.britezo.luckydoll.utils;

import android.content.Context;

public class DensityUtil {
    // dp 转为像素，四舍五入
    public static int dp2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
