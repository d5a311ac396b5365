/*
 * Immutable pair of a revision number and a token string, both set once in the constructor.
 */
package com.selvero.xyxpos.core.network;

public final class CoreAccessTokenConfirmation {
    public final long revision;
    public final String tokenValue;

    public CoreAccessTokenConfirmation(long revision, String tokenValue) {
        this.tokenValue = tokenValue;
        this.revision = revision;
    }
}
