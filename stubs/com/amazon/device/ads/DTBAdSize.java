// Stand-in for Amazon Publisher Services (com.amazon.device.ads): not served by the registry, and its ad service can't be had here.
package com.amazon.device.ads;

/**
 * A slot to bid for: its size and slot id.
 */
public class DTBAdSize {

    /**
     * No getters here, unlike APS's getWidth, getHeight and getSlotUUID.
     */
    private final int width;
    private final int height;
    private final String slotUUID;

    public DTBAdSize(int width, int height, String slotUUID) {
        this.width = width;
        this.height = height;
        this.slotUUID = slotUUID;
    }

    @Override
    public String toString() {
        return width + "x" + height + " " + slotUUID;
    }

    /**
     * A video slot.
     */
    public static class DTBVideo extends DTBAdSize {

        public DTBVideo(int width, int height, String slotUUID) {
            super(width, height, slotUUID);
        }
    }
}
