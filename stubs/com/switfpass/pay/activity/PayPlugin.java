/* Plain stand-in for the SwiftPass pay SDK (a billing service): no payment can be made here, so
 * every payment answers the caller's onActivityResult with an unpaid result. */
package com.switfpass.pay.activity;

import android.app.Activity;
import android.content.Intent;

import com.switfpass.pay.bean.RequestMsg;

public class PayPlugin {
    public static void unifiedH5Pay(Activity activity, RequestMsg msg) {
        activity.startActivityForResult(new Intent(activity, PayResultActivity.class), 0);
    }
}
