/*
 * Wraps one mutable active flag, false until set, shared by reference.
 */
package com.selvero.xyxpos.core.ui.authorization;

public final class AuthorizedCallbackLifetime {
    public boolean active;
}
