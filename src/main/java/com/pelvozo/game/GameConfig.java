/*
 * Holds mutable static settings for screen shape, device memory, ad mixing and switching, ad
 * refresh timing and an ad-off switch; every field is public, so any code can overwrite these
 * defaults at runtime.
 */
package com.pelvozo.game;

public abstract class GameConfig {
    public static float aspectRatio = 1.8F;
    public static boolean isSmallPhone;
    /**
     * The memory figures in this class are megabytes, as the _MB suffix on these two fields
     * states.
     */
    public static long totalMemory_MB = 3000;
    // 可用内存限定 default 500
    public static long availableMemory_MB = 500 ;

    public static boolean isUseMixAd;
    public static boolean isUseMixAd_Switch;

    public static int mix_adCount;
    public static int switch_adCount_admob;
    public static int switch_adCount_applovin;

    // 连续切换次数
    public static int COUNT_OF_CHANGE_AD_MIX = 5;
    public static int COUNT_OF_CHANGE_AD_SWITCH = 1;

    public static int ad_refresh_interval = 15;
    public static int ad_refresh_fail_interval = 5;

    public static boolean noAd;

    // mix
    public static long mix_ad_totalMemory_limited = 2800L;
    public static long mix_ad_availableMemory_limited = 400L;

    // switch
    public static long swtich_ad_totalMemory_limited = 3800L;
    public static long swtich_availableMemory_limited = 1000L;
}
