/*
 * Holds read-only metadata for a saved snapshot: a description, a cover image, a progress value
 * and a played time. Instances come only from the nested Builder, which copies its current fields
 * into a new object on each build call.
 */
package com.sf.sdk.data;

import android.graphics.Bitmap;

public class SFSnapshotMetadata {
    private final String description;
    private final Bitmap coverImage;
    private final long progressValue;
    private final long playedTimeMillis;
    
    /**
     * Private, so Builder.build() is the only way to create an instance.
     */
    private SFSnapshotMetadata(String description, Bitmap coverImage, long progressValue, long playedTimeMillis) {
        this.description = description;
        this.coverImage = coverImage;
        this.progressValue = progressValue;
        this.playedTimeMillis = playedTimeMillis;
    }
    
    public Bitmap getCoverImage() {
        return coverImage;
    }
    
    public String getDescription() {
        return description;
    }
    
    public long getPlayedTimeMillis() {
        return playedTimeMillis;
    }
    
    public long getProgressValue() {
        return progressValue;
    }

    public static final class Builder {

        private String description;
        private Bitmap coverImage;
        private long progressValue;
        private long playedTimeMillis;

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        /**
         * Only the description has a setter on the builder, so every built instance has a null
         * cover image and zero progress and played time.
         */
        public SFSnapshotMetadata build() {
            return new SFSnapshotMetadata(description, coverImage, progressValue, playedTimeMillis);
        }
    }

}
