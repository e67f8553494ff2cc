package com.dorviria.http;

import com.dorviria.core.AESCode;
import com.lidroid.xutils.http.RequestParams;

import net.sourceforge.mirenor.Constants;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 请求的公共部分: the channel ids, and the wrapping of a request's JSON text, encrypted with the
 * API key, into the form field "Data" beside the channel ids.
 */
public class HttpBizBase {

	/** 渠道名 */
	public static final String uName = "93sy";
	/** 站点ID */
	public static final int sID = 1;
	/** 推广员ID */
	public static final int uID = 0;

	/** The JSON text of the name/value pairs; a null value is sent as "". */
	static String joint(Object... nameValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < nameValues.length; i += 2) {
			map.put((String) nameValues[i], nameValues[i + 1] == null ? "" : nameValues[i + 1]);
		}
		return new JSONObject(map).toString();
	}

	static RequestParams params(String joint) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("Data", AESCode.encrypt(joint, Constants.ApiEnKey_1001, Constants.ApiEnIV_1001));
		params.addBodyParameter("sID", String.valueOf(sID));
		params.addBodyParameter("uID", String.valueOf(uID));
		params.addBodyParameter("uName", uName);
		return params;
	}
}
