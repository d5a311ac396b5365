/*
 * Fixes id once, when the class loads, from a helper call; it is not recomputed afterwards.
 */
package com.selvero.xyxpos.core.util;

import androidx.room.RoomOpenHelper$$ExternalSyntheticOutline0;

public abstract class CoreProcessIdentity {
    public static final String id = RoomOpenHelper$$ExternalSyntheticOutline0.m("toString(...)");
}
