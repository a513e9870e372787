package com.sf.sdk;

import android.app.Activity;

import com.sf.sdk.data.SFSnapshotMetadata;

/**
 * getGameService(activity) 获取
 */
public interface SFGameService {

    /**
     * 写入二进制数据到服务器
     *
     * @param saveName
     * @param data
     * @param metadata
     * @param useUi         true:使用SDK的UI弹窗展示; false:仅返回原始SDK数据;
     * @param requestResult
     */
    void writeSnapshot(String saveName, byte[] data, SFSnapshotMetadata metadata, boolean useUi, SFRequestResultListener requestResult);

    /**
     * 读取所有游戏数据
     *
     * @param useUi         true:使用SDK的UI弹窗展示; false:仅返回原始SDK数据;
     * @param requestResult
     */
    void readSnapshots(String saveName, boolean useUi, SFRequestResultListener requestResult);

    /**
     * Takes the same useUi and listener arguments as readSnapshots, and saveName names the
     * snapshot to remove.
     */
    void deleteSnapshot(String saveName, boolean useUi, SFRequestResultListener requestResult);

    Activity getActivity();
}
