/*
 * Immutable value pairing a playback index with a keep-playing flag, with equality, hashing and
 * text built from both fields, so two decisions with the same index and flag compare equal.
 */
package com.selvero.xyxpos.core.media;

public final class CoreSelfBannerPlaybackPolicy$DataUpdateDecision {
    public final int currentIndex;
    public final boolean preserveCurrentPlayback;

    public CoreSelfBannerPlaybackPolicy$DataUpdateDecision(int currentIndex, boolean preserveCurrentPlayback) {
        this.currentIndex = currentIndex;
        this.preserveCurrentPlayback = preserveCurrentPlayback;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof also rejects null, so equals(null) returns false.
        if (!(obj instanceof CoreSelfBannerPlaybackPolicy$DataUpdateDecision)) {
            return false;
        }
        CoreSelfBannerPlaybackPolicy$DataUpdateDecision decision = (CoreSelfBannerPlaybackPolicy$DataUpdateDecision) obj;
        if (this.currentIndex != decision.currentIndex) {
            return false;
        }
        return this.preserveCurrentPlayback == decision.preserveCurrentPlayback;
    }

    @Override
    public final int hashCode() {
        // Index times 31 plus the flag's hash; for example, index 2 with false gives 62 + 1237 =
        // 1299.
        return Boolean.hashCode(this.preserveCurrentPlayback) + (Integer.hashCode(this.currentIndex) * 31);
    }

    @Override
    public final String toString() {
        return "DataUpdateDecision(currentIndex=" + this.currentIndex + ", preserveCurrentPlayback=" + this.preserveCurrentPlayback + ")";
    }
}
