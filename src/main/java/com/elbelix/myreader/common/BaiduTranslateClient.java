package com.elbelix.myreader.common;

import java.util.HashMap;
import java.util.Map;

public class BaiduTranslateClient {
	/** The Baidu translate host, read at each request; runs and tests may point the system property at a stand-in. */
	static String host() {
		return System.getProperty("myreader.translate.baidu.host", "http://api.fanyi.baidu.com");
	}
	private String appId;
	private String secretKey;
	public BaiduTranslateClient(String appId, String secretKey) {
		this.appId = appId;
		this.secretKey = secretKey;
	}
	
	private Map<String, String> buildParams(String query, String from, String to) {
		Map<String, String> params = new HashMap<>();
		 
		params.put("q", query);
		params.put("from", from);
		params.put("to", to);

		params.put("appid", appId);

		// 盐值（当前时间戳）
		String salt = String.valueOf(System.currentTimeMillis());
		params.put("salt", salt);

		// 签名
		String src = appId + query + salt + secretKey; // 加密前的原文
		params.put("sign", Md5Util.md5(src));

		return params;
	}
	
	public String translate(String query, String from, String to) {
		return HttpUtils.request(host() + "/api/trans/vip/translate", buildParams(query, from, to));
	}
}
