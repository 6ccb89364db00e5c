/*
 * Lists the image quality levels with their numeric id, color depth and whether JPEG is allowed.
 * Connection reads the depth and JPEG flag when building protocol settings, and getById maps a
 * stored id back to a level.
 */
package com.ralrolor.common.backend.connection;

public enum ImageQuality {
    AUTO_QUALITY(0x1a, 16, false),
    LOW_QUALITY(0x06, 6, false),
    MEDIUM_QUALITY(0x10, 16, false),
    HIGH_QUALITY(0x18, 24, true),
    ULTRA_QUALITY(0x19, 24, true);

    private int id;
    private int colorDepth;
    private boolean allowJpeg;
    ImageQuality(int id, int colorDepth, boolean allowJpeg) {
        this.id = id;
        this.colorDepth = colorDepth;
        this.allowJpeg = allowJpeg;
    }

    public int getId() {
        return id;
    }

    public int getColorDepth() {
        return colorDepth;
    }

    public boolean isAllowJpeg() {
        return allowJpeg;
    }

    /**
     * Scans every value for a matching id; ids are distinct, so at most one matches. getById(0x18)
     * returns HIGH_QUALITY, and an unknown id such as 0 returns AUTO_QUALITY.
     */
    public static ImageQuality getById(int id) {
        ImageQuality ret = AUTO_QUALITY;
        for(ImageQuality iq: values()) {
            if (iq.getId() == id) {
                ret = iq;
            }
        }
        return ret;
    }

    @Override
    public String toString() {
        return "name: " + name() +
                "; id: " + id +
                "; color depth: " + colorDepth +
                "; allow jpeg: " + allowJpeg;
    }
}
