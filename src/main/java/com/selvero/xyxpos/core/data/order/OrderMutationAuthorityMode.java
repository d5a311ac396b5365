/*
 * Three authority modes for order mutations: local, remote or unavailable.
 */
package com.selvero.xyxpos.core.data.order;

public enum OrderMutationAuthorityMode {
    LOCAL_AUTHORITY,
    REMOTE_AUTHORITY,
    UNAVAILABLE
}
