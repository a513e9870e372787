// Stand-in for Google Play Games Services v2 (play-services-games-v2): it needs the Play Games
// host app and Google's servers, which can't be had here.
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

/**
 * The metadata a commit changes; an unset value leaves that field as it was.
 */
public class SnapshotMetadataChange {

    private final String description;
    private final Long progressValue;
    private final Long playedTimeMillis;

    private SnapshotMetadataChange(Builder builder) {
        this.description = builder.description;
        this.progressValue = builder.progressValue;
        this.playedTimeMillis = builder.playedTimeMillis;
    }

    public String getDescription() {
        return description;
    }

    public Long getProgressValue() {
        return progressValue;
    }

    public Long getPlayedTimeMillis() {
        return playedTimeMillis;
    }

    public static final class Builder {
        private String description;
        private Long progressValue;
        private Long playedTimeMillis;

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        /**
         * Nothing reads a cover image back, so it is not kept.
         */
        public Builder setCoverImage(Bitmap coverImage) {
            // The bitmap is ignored in this stub, while Play Games keeps it as the saved game's
            // cover image and sends it with the commit.
            return this;
        }

        public Builder setProgressValue(long progressValue) {
            this.progressValue = progressValue;
            return this;
        }

        public Builder setPlayedTimeMillis(long playedTimeMillis) {
            this.playedTimeMillis = playedTimeMillis;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(this);
        }
    }
}
