/* Plain stand-in for the old WeChat SDK (a sign-in and social service): WeChat is never installed
 * here, so registering the app always fails. */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return false;
            }
        };
    }
}
