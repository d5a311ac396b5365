/*
 * Fixed set of status strings treated as terminal. Lookups use String.equals, so they are exact
 * and case-sensitive.
 */
package com.selvero.xyxpos.core.data.order;

import java.util.Set;

import kotlin.collections.ArraysKt;

public abstract class BackendProcessFinalStatePolicy {
    public static final Set<String> TERMINAL_STATUSES = ArraysKt.toSet(new String[]{"PASS", "REFUSE", "CANCEL"});
}
