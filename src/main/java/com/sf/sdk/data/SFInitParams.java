/*
 * Immutable startup parameters, made up of an app id, an app key and an orientation, produced by
 * the nested Builder.
 */
package com.sf.sdk.data;

import android.content.res.Configuration;

public class SFInitParams {
	private final String appID;
	private final String appKey;
	private final int orientation;

	private SFInitParams(String appID, String appKey, int orientation) {
		this.appID = appID;
		this.appKey = appKey;
		this.orientation = orientation;
	}

	public static class Builder {
		private String appID = null;
		private String appKey = null;
		/**
		 * The builder has no setter for orientation, so every built instance reports
		 * Configuration.ORIENTATION_LANDSCAPE; the app id and key stay null unless set.
		 */
		private int orientation = Configuration.ORIENTATION_LANDSCAPE;
		
		public SFInitParams build() {
			return new SFInitParams(appID, appKey, orientation);
		}

		public Builder setAppID(String appID) {
			this.appID = appID;
			return this;
		}
		
		public Builder setAppKey(String appKey) {
			this.appKey = appKey;
			return this;
		}
	}

	public String getAppID() {
		return appID;
	}

	public String getAppKey() {
		return appKey;
	}

	public int getOrientation() {
		return orientation;
	}

}
