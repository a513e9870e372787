/*
 * Mutable record for one saved-game snapshot: the raw save bytes plus metadata such as names,
 * timestamps, played time and progress. Values come in through setters, while only the data bytes
 * and the unique name can be read back.
 */
package com.sf.sdk.data;

public class SFGameSnapshot {
  private byte[] snapshotData;

  /**
   * Returns the stored array itself, so a caller that changes its bytes also changes this
   * snapshot's data.
   */
  public byte[] getSnapshotData() {
    return snapshotData;
  }

  public String getUniqueName() {
    return uniqueName;
  }

  private String uniqueName;
  private String description;
  private String deviceName;
  private boolean hasChangePending;
  private long lastModifiedTimestamp;
  private long playedTime;
  private String playerName;
  private long progressValue;
  private String snapshotId;

  public void setDescription(String description) {
    this.description = description;
  }

  public void setDeviceName(String deviceName) {
    this.deviceName = deviceName;
  }

  public void setHasChangePending(boolean hasChangePending) {
    this.hasChangePending = hasChangePending;
  }

  public void setLastModifiedTimestamp(long lastModifiedTimestamp) {
    this.lastModifiedTimestamp = lastModifiedTimestamp;
  }

  public void setPlayedTime(long playedTime) {
    this.playedTime = playedTime;
  }

  public void setPlayerName(String playerName) {
    this.playerName = playerName;
  }

  public void setProgressValue(long progressValue) {
    this.progressValue = progressValue;
  }

  /**
   * Keeps the caller's array reference without copying it.
   */
  public void setSnapshotData(byte[] snapshotData) {
    this.snapshotData = snapshotData;
  }

  public void setSnapshotId(String snapshotId) {
    this.snapshotId = snapshotId;
  }

  public void setUniqueName(String uniqueName) {
    this.uniqueName = uniqueName;
  }
}
