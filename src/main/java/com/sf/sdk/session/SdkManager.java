/*
 * Holds the SDK's session settings for the whole process. These are the app credentials from init,
 * the login config set from outside, domain and server URLs, tracking data objects, and ping and
 * login times. The getters over LoginConfig share one rule: a null config gives a disabled or
 * empty answer (false, "", 0 or null) rather than an exception. The single instance is created on
 * first getInstance. Its fields are plain, with no locking.
 */
package com.sf.sdk.session;

import android.text.TextUtils;

import com.sf.sdk.app.ApplicationHolder;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.data.SFAppsFlyerData;
import com.sf.sdk.data.SFFirebaseData;
import com.sf.sdk.data.SFInitParams;
import com.sf.sdk.data.SFThinkingData;
import com.sf.sdk.settings.LoginConfig;
import com.sf.sdk.settings.SdkConfig;
import com.sf.sdk.session2.DomainConfig;
import com.sf.sdk.session2.ServerTimeSync;
import com.sf.sdk.session2.ServerUrls;

@SuppressWarnings("unused")
public class SdkManager {
	private String appId;
	private String appKey;
	private int orientation;
	private LoginConfig config;
	@SuppressWarnings("CanBeFinal")
	private SdkConfig configStore;
	private ServerTimeSync serverTimeSync;
	private long lastPingTime;
	private long lastLoginTime;
	private String gameServerIp;
	private DomainConfig domainConfig;
	private ServerUrls serverUrls;
	private SFFirebaseData firebaseData;
	private SFAppsFlyerData appsFlyerData;
	private SFThinkingData thinkingData;

	/**
	 * Runs on the first getInstance call and reads the application from ApplicationHolder at that
	 * moment.
	 */
	private SdkManager() {
		this.configStore = new SdkConfig(ApplicationHolder.getApplication());
	}

	public static SdkManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Logs and returns "" while no config has been set; the URL getters below follow the same
	 * pattern.
	 */
	public String getCustomerServiceBaseUrl() {
		LoginConfig config = this.getConfig();
		if (config == null) {
			Logger.i("SFSDK", "config is null");
			return "";
		} else {
			return config.getCustomerServiceBaseUrl();
		}
	}


	public String getCustomerServiceJumpUrl() {
		LoginConfig config = this.getConfig();
		if (config == null) {
			Logger.i("SFSDK", "config is null");
			return "";
		} else {

			return config.getCustomerServiceJumpUrl();
		}
	}


	public String getUserProtocolUrl() {
		LoginConfig config = this.getConfig();
		if (config == null) {
			Logger.i("SFSDK", "config is null");
			return "";
		} else {

			return config.getUserProtocolUrl();
		}
	}

	public String getPrivacyUrl() {
		LoginConfig config = this.getConfig();
		if (config == null) {
			Logger.i("SFSDK", "config is null");
			return "";
		} else {

			return config.getPrivacyProtocolUrl();
		}
	}

	/**
	 * Returns "" without logging when config is null.
	 */
	public String getGoogleWebClientId() {
		LoginConfig config = this.getConfig();
		if (config == null) {

			return "";
		} else {

			return config.getGoogleWebClientId();
		}
	}


	/**
	 * Returns 0 when there is no config.
	 */
	public double getGoogleStoreScore() {
		LoginConfig config = this.getConfig();
		if (config == null) {

			return 0;
		} else {

			return config.getGoogleStoreScore();
		}
	}


	/**
	 * Reads only app id, key and orientation; the login config arrives separately through
	 * setConfig.
	 */
	public void init(SFInitParams params) {
		this.appId = params.getAppID();
		this.appKey = params.getAppKey();
		this.orientation = params.getOrientation();
	}

	public String getAppId() {
		return appId;
	}

	public String getAppKey() {
		return appKey;
	}

	/**
	 * Reads the stored config rather than LoginConfig, so it answers before any login config is
	 * set.
	 */
	public String getPlatformId() {
		return this.getConfigStore().getPlatformId();
	}

	public String getPlatformName() {
		return this.getConfigStore().getPlatformName();
	}


	/**
	 * Needs login state 1 and at least one of email or social login at 1. For example, login 1,
	 * email 0 and social 1 gives true, while email 0 and social 0 give false whatever the login
	 * state.
	 */
	public boolean isLoginEnabled() {
		LoginConfig config = this.getConfig();
		if (config == null) {
			Logger.i("SFSDK", "config is null");
			return false;
		}

		if (config.getEmailLoginState() != 1 && config.getSocialLoginState() != 1) {
			Logger.w("SFSDK", "email login and social login both closed. login will be closed");
			return false;
		}

		return config.getLoginState() == 1;
	}


	/**
	 * Only pay state 1 enables payment.
	 */
	public boolean isPayEnabled() {
		LoginConfig config = this.getConfig();
		if (config == null) {
			Logger.i("SFSDK", "config is null");
			return false;
		} else {

			return config.getPayState() == 1;
		}
	}


	public boolean isProtocolEnabled() {
		LoginConfig config = this.getConfig();
		if (config == null) {
			Logger.i("SFSDK", "config is null");
			return false;
		} else {

			return config.getProtocolState() == 1;
		}
	}


	/**
	 * Only login mode 0 enables visitor login.
	 */
	public boolean isVisitorLoginEnabled() {
		LoginConfig config = this.getConfig();
		if (config == null) {
			Logger.i("SFSDK", "config is null");
			return false;
		} else {

			return config.getLoginMode() == 0;
		}
	}

	/**
	 * Custom mode is any visitor mode other than 0 and 1, for example 2.
	 */
	public boolean isCustomModeEnabled() {
		LoginConfig config = this.getConfig();
		if (config == null) {
			Logger.i("SFSDK", "config is null");
			return false;
		} else {

			int mode = config.getVisitorMode();

			return mode != 0 && mode != 1;
		}
	}

	/**
	 * Boxes 0 when no config is set.
	 */
	public Integer getClientMode() {
		LoginConfig config = getConfig();

		return config != null ? config.getClientMode() : Integer.valueOf(0);
	}


	/**
	 * Needs both report flag 1 and a non-empty report URL.
	 */
	public boolean isReportAdEnabled() {
		LoginConfig config = this.getConfig();
		if (config == null) {

			return false;
		} else {
			boolean reportAd = config.getReportAd() == 1;
			String reportAdUrl = config.getReportAdUrl();

			return reportAd && !TextUtils.isEmpty(reportAdUrl);
		}
	}


	public LoginConfig.LocalizedLinks getLocalizedLinks() {
		LoginConfig config = this.getConfig();
		return config == null ? null : config.getLocalizedLinks();
	}

	public LoginConfig.VersionInfo getVersionInfo() {
		LoginConfig config = this.getConfig();
		return config == null ? null : config.getVersionInfo();
	}


	/**
	 * Unlike the other state flags, 0 enables this one.
	 */
	public boolean isThinkingDataEnabled() {
		LoginConfig config = this.getConfig();
		if (config == null) {
			return false;
		} else {
			return config.getShushuState() == 0;
		}
	}


	/**
	 * Null is allowed and returns every config-backed getter to its default.
	 */
	public void setConfig(LoginConfig config) {
		this.config = config;
	}

	public LoginConfig getConfig() {
		return config;
	}

	public SdkConfig getConfigStore() {
		if (this.configStore == null) {
			this.configStore = new SdkConfig(ApplicationHolder.getApplication());
		}

		return this.configStore;
	}


	public void setGameServerIp(String gameServerIp) {
		this.gameServerIp = gameServerIp;
	}

	public String getGameServerIp() {
		return this.gameServerIp;
	}


	/**
	 * domainConfig must be non-null. The server URLs are taken from it first, so a null argument
	 * throws before either field changes.
	 */
	public void setDomainConfig(DomainConfig domainConfig) {
		this.serverUrls = domainConfig.getCurrentDomain();
		this.domainConfig = domainConfig;
	}

	public DomainConfig getDomainConfig() {
		return domainConfig;
	}

	public ServerUrls getServerUrls() {
		return serverUrls;
	}

	/**
	 * Overrides the server URLs taken from the domain config's current domain until
	 * setDomainConfig is called again.
	 */
	public void setServerUrls(ServerUrls serverUrls) {
		this.serverUrls = serverUrls;
	}


	/**
	 * Created on first use, then reused.
	 */
	public ServerTimeSync getServerTimeSync() {
		if (this.serverTimeSync == null) {
			this.serverTimeSync = ServerTimeSync.create();
		}

		return this.serverTimeSync;
	}

	public void setAppsFlyerData(SFAppsFlyerData appsFlyerData) {
		this.appsFlyerData = appsFlyerData;
	}

	public SFAppsFlyerData getAppsFlyerData() {
		return appsFlyerData;
	}

	public void setFirebaseData(SFFirebaseData firebaseData) {
		this.firebaseData = firebaseData;
	}

	public SFFirebaseData getFirebaseData() {
		return firebaseData;
	}


	public void setThinkingData(SFThinkingData thinkingData) {
		this.thinkingData = thinkingData;
	}

	public SFThinkingData getThinkingData() {
		return thinkingData;
	}


	public void setLastPingTime(long time) {
		this.lastPingTime = time;
	}

	public long getLastPingTime() {
		return lastPingTime;
	}

	public void setLastLoginTime(long time) {
		this.lastLoginTime = time;
	}

	public long getLastLoginTime() {
		return lastLoginTime;
	}

	/**
	 * Class initialization creates INSTANCE once, on first access, even under concurrent first
	 * calls.
	 */
	private abstract static class SingletonHolder {
		private static final SdkManager INSTANCE = new SdkManager();
	}
}
