/*
 * Exposes a fixed, shared array of four integer resource ids.
 */
package com.selvero.xyxpos.core.media;

public abstract class CoreDefaultAdPlaylist {
    public static final int[] imageResIds = {2131558401, 2131558402, 2131558403, 2131558404};
}
