/*
 * Holds one string constant that other classes read statically.
 */
package com.britezo.luckydoll.utils;

public class Constant {
    // 微信开放平台上登记的 AppID
    public static final String WECHAT_APPID = "wx0000000000000000";
}
