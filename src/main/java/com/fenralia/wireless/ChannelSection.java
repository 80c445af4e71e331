package com.fenralia.wireless;

/** Where a channel sits in the Network Tool's channel list. */
public enum ChannelSection {
    /**
     * Declaration order is the wire order read by readEnum; reordering breaks clients on another
     * build.
     */
    PERSONAL,
    YOURS,
    SHARED,
    PUBLIC;

    /** Translation key of the section heading. */
    public String headingKey() {
        return switch (this) {
            case PERSONAL -> "network.section.personal";
            case YOURS -> "network.section.yours";
            case SHARED -> "network.section.shared";
            case PUBLIC -> "network.section.public";
        };
    }
}
