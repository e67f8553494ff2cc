/* Plain stand-in for the SwiftPass pay SDK (a billing service): its trade type names. */
package com.switfpass.pay;

public class MainApplication {
    public static final String PAY_WX_WAP = "pay.weixin.wappay";
}
