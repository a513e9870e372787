package com.sf.sdk.settings;

import com.sf.sdk.platform.GooglePlatform;

/**
 * SDK 平台服务实现类。
 *
 * <p>当前固定使用 Google 平台实现。</p>
 */
public class ServiceClassHolder {

    /**
     * Fixed at compile time; nothing here selects another platform at runtime.
     */
    public static final Class serviceClass = GooglePlatform.class;
}
