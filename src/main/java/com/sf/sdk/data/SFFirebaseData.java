/*
 * Mutable holder of a session id and three instance or messaging identifiers, filled by setters
 * and rendered as a JSON string by toJson.
 */
package com.sf.sdk.data;

import org.json.JSONException;
import org.json.JSONObject;

public class SFFirebaseData {
	/**
	 * Boxed Long, so an unset session id stays null and is left out of the JSON rather than
	 * written as 0.
	 */
	private Long sessionId;
	private String appInstanceId;
	private String firebaseInstanceId;
	private String firebaseMessagingToken;
	
	public String toJson() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("sessionId", sessionId);
			jsonObj.put("appInstanceId", appInstanceId);
			jsonObj.put("firebaseInstanceId", firebaseInstanceId);
			jsonObj.put("firebaseMessagingToken", firebaseMessagingToken);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj.toString();
	}
	
	public void setSessionId(Long sessionId) {
		this.sessionId = sessionId;
	}
	
	public void setAppInstanceId(String appInstanceId) {
		this.appInstanceId = appInstanceId;
	}
	
	public void setFirebaseInstanceId(String firebaseInstanceId) {
		this.firebaseInstanceId = firebaseInstanceId;
	}
	
	public void setFirebaseMessagingToken(String firebaseMessagingToken) {
		this.firebaseMessagingToken = firebaseMessagingToken;
	}
}
