/*
 * Groups four backend push action types into one set, so a single contains check tells whether an
 * action is ADD, UPDATE, DELETE or REFRESH.
 */
package com.selvero.xyxpos.core.data.realdata;

import com.selvero.xyxpos.core.network.push.BackendPushActionType;

import java.util.Set;

import kotlin.collections.ArraysKt;

public abstract class RealDataPushApiRouteKt {
    /**
     * Kotlin's toSet keeps insertion order and drops any duplicates.
     */
    public static final Set<BackendPushActionType> DATA_CHANGE_ACTIONS = ArraysKt.toSet(
            new BackendPushActionType[]{
                    BackendPushActionType.ADD,
                    BackendPushActionType.UPDATE,
                    BackendPushActionType.DELETE,
                    BackendPushActionType.REFRESH
            }
    );
}
