/*
 * Turns a stage's standard caption into the caption of one logged version by putting the
 * constant's prefix in front of it.
 */
package com.garravan.irt.testing.polling.pi.strategy;

/**
 * Which logged version of a message a caption names: the standard one of the stage, or the one an
 * adapter module logs before a REST adapter or a CSV conversion changes the payload.
 */
public enum CaptionType {
    STANDARD(""),
    REST_ADAPTER("REST_"),
    CSV_CONVERSION("CSV_");

    private final String prefix;

    CaptionType(String prefix) {
        this.prefix = prefix;
    }

    public String caption(String standardCaption) {
        // For example, CSV_CONVERSION on a standard caption c gives "CSV_" followed by c, and
        // STANDARD returns c unchanged. A null caption stays null for every constant.
        return standardCaption == null ? null : prefix + standardCaption;
    }
}
