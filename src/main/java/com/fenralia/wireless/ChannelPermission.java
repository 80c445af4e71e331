package com.fenralia.wireless;

/** A capability a member can hold on a channel. */
public enum ChannelPermission {
    /** See the channel. */
    VIEW,
    /** Link pads to the channel. */
    LINK,
    /** Send through the channel. */
    SEND,
    /** Receive through the channel. */
    RECEIVE,
    /** Configure the channel. */
    CONFIGURE
}
