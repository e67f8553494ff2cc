/*
 * Builds each server endpoint URL once, when the class loads, as the base address Host followed by
 * a fixed path segment.
 */
package com.dorviria.http;

/**
 * 服务器接口地址. The server is the setting "wy93sy.server" (a system property), this machine by
 * default.
 */
public class HttpManager {

	public static final String Host = System.getProperty("wy93sy.server", "http://localhost:8093");

	public static final String UI = Host + "/UI";
	public static final String Game = Host + "/Game";
	public static final String Comment = Host + "/Comment";
	public static final String Article = Host + "/Article";
	public static final String User = Host + "/User";
	public static final String Pay = Host + "/Pay";
	public static final String PayByWFT = Host + "/PayByWFT";
	public static final String OtherInfo = Host + "/OtherInfo";
	public static final String Other = Host + "/Other";
	public static final String Ads = Host + "/Ads";
	public static final String Base = Host + "/Base";
	/** 支付宝、易宝（银行卡）的支付页 */
	public static final String AliPay = Host + "/AliPay";
	public static final String YeePay = Host + "/YeePay";
}
