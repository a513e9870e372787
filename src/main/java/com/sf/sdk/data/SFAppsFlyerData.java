/*
 * Mutable holder of five string attribution values, filled by setters and serialized to a JSON
 * string by toJson; only conversionData can be read back through a getter.
 */
package com.sf.sdk.data;

import org.json.JSONException;
import org.json.JSONObject;

public class SFAppsFlyerData {
	private String sdkVersion;
	private String appsFlyerUID;
	private String attributionId;
	private String outOfStore;
	private String conversionData;
	
	/**
	 * Keys match the field names. A null field passed to put drops that key, so unset values are
	 * absent rather than written as JSON null. The catch only logs, and the string is still
	 * returned.
	 */
	public String toJson() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("sdkVersion", sdkVersion);
			jsonObj.put("appsFlyerUID", appsFlyerUID);
			jsonObj.put("attributionId", attributionId);
			jsonObj.put("outOfStore", outOfStore);
			jsonObj.put("conversionData", conversionData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj.toString();
	}
	
	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}
	
	public void setAppsFlyerUID(String appsFlyerUID) {
		this.appsFlyerUID = appsFlyerUID;
	}
	
	public void setAttributionId(String attributionId) {
		this.attributionId = attributionId;
	}
	
	public void setConversionData(String conversionData) {
		this.conversionData = conversionData;
	}
	
	public void setOutOfStore(String outOfStore) {
		this.outOfStore = outOfStore;
	}

	public String getConversionData() {
		return conversionData;
	}
}
