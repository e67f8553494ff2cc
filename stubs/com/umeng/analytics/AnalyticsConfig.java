/* Plain stand-in for Umeng analytics (an outside analytics service): its settings, kept nowhere. */
package com.umeng.analytics;

public class AnalyticsConfig {
    public static void setChannel(String channel) {
    }

    public static void enableEncrypt(boolean enable) {
    }
}
