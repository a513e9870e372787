// Stand-in for Google Play Games Services v2 (play-services-games-v2): it needs the Play Games
// host app and Google's servers, which can't be had here.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.games.Player;

/**
 * What is known of a saved game. Played time and progress are -1 until set.
 */
public class SnapshotMetadata {

    private final Player owner;
    private final String snapshotId;
    private final String uniqueName;
    private final String description;
    private final String deviceName;
    private final long playedTime;
    private final long progressValue;
    private final long lastModifiedTimestamp;

    public SnapshotMetadata(Player owner, String snapshotId, String uniqueName, String description,
                            String deviceName, long playedTime, long progressValue, long lastModifiedTimestamp) {
        this.owner = owner;
        this.snapshotId = snapshotId;
        this.uniqueName = uniqueName;
        this.description = description;
        this.deviceName = deviceName;
        this.playedTime = playedTime;
        this.progressValue = progressValue;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
    }

    public Player getOwner() {
        return owner;
    }

    public String getSnapshotId() {
        return snapshotId;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getDescription() {
        return description;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public long getPlayedTime() {
        return playedTime;
    }

    public long getProgressValue() {
        return progressValue;
    }

    public long getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }

    /**
     * Changes are stored when committed, so none is ever pending.
     */
    public boolean hasChangePending() {
        // Always false here, while Play Games gives true while a committed change has yet to reach
        // its servers.
        return false;
    }
}
