/*
 * Identifies one decoded drawable resource by its id, sample size, screen density and night mode,
 * the same fields as BlurCacheKey without the blur radius. equals, hashCode and toString cover all
 * four fields, so two keys are equal exactly when every field matches.
 */
package com.selvero.xyxpos.core.ui.image;

import androidx.compose.runtime.Anchor$$ExternalSyntheticOutline0;

public final class ResourceImageCacheKey {
    public final int imageResId;
    public final int sampleSize;
    public final int densityDpi;
    public final int nightMode;

    public ResourceImageCacheKey(int imageResId, int sampleSize, int densityDpi, int nightMode) {
        this.imageResId = imageResId;
        this.sampleSize = sampleSize;
        this.densityDpi = densityDpi;
        this.nightMode = nightMode;
    }

    @Override
    public final boolean equals(Object obj) {
        // A differing sample size alone, for example 2 against 4, makes the keys unequal, so each
        // decode scale stays its own key.
        if (this != obj) {
            if (!(obj instanceof ResourceImageCacheKey)) {
                return false;
            }
            ResourceImageCacheKey resourceImageCacheKey = (ResourceImageCacheKey) obj;
            if (this.imageResId != resourceImageCacheKey.imageResId || this.sampleSize != resourceImageCacheKey.sampleSize || this.densityDpi != resourceImageCacheKey.densityDpi || this.nightMode != resourceImageCacheKey.nightMode) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Hashing starts from imageResId times 31 and folds in sampleSize then densityDpi, each
        // call given 31, before nightMode's hash is added.
        return Integer.hashCode(this.nightMode) + Anchor$$ExternalSyntheticOutline0.m(this.densityDpi, Anchor$$ExternalSyntheticOutline0.m(this.sampleSize, Integer.hashCode(this.imageResId) * 31, 31), 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("ResourceImageCacheKey(imageResId=");
        sb.append(this.imageResId);
        sb.append(", sampleSize=");
        sb.append(this.sampleSize);
        sb.append(", densityDpi=");
        sb.append(this.densityDpi);
        sb.append(", nightMode=");
        sb.append(this.nightMode);
        sb.append(")");
        return sb.toString();
    }
}
