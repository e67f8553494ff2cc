/* Plain stand-in for the old WeChat SDK (a sign-in and social service): the app's handle on WeChat. */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
    boolean registerApp(String appId);
}
