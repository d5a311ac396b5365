/*
 * Identifies one blurred rendering of a drawable resource by five ints, so a lookup matches only
 * when image, blur radius key, sample size, screen density and night mode all agree. equals,
 * hashCode and toString cover the same five fields, which keeps equal keys hashing alike.
 */
package com.selvero.xyxpos.core.ui.image;

import androidx.compose.runtime.Anchor$$ExternalSyntheticOutline0;

public final class BlurCacheKey {
    public final int imageResId;
    public final int blurRadiusKey;
    public final int sampleSize;
    public final int densityDpi;
    public final int nightMode;

    public BlurCacheKey(int imageResId, int blurRadiusKey, int sampleSize, int densityDpi, int nightMode) {
        this.imageResId = imageResId;
        this.blurRadiusKey = blurRadiusKey;
        this.sampleSize = sampleSize;
        this.densityDpi = densityDpi;
        this.nightMode = nightMode;
    }

    @Override
    public final boolean equals(Object obj) {
        // The same reference falls through to true; otherwise every field must match, so a single
        // difference, say densityDpi 320 against 480, gives a distinct key.
        if (this != obj) {
            if (!(obj instanceof BlurCacheKey)) {
                return false;
            }
            BlurCacheKey blurCacheKey = (BlurCacheKey) obj;
            if (this.imageResId != blurCacheKey.imageResId || this.blurRadiusKey != blurCacheKey.blurRadiusKey || this.sampleSize != blurCacheKey.sampleSize || this.densityDpi != blurCacheKey.densityDpi || this.nightMode != blurCacheKey.nightMode) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash starts from imageResId times 31 and folds in blurRadiusKey, sampleSize and
        // densityDpi in that order, each call given 31, before nightMode's hash is added last.
        return Integer.hashCode(this.nightMode) + Anchor$$ExternalSyntheticOutline0.m(this.densityDpi, Anchor$$ExternalSyntheticOutline0.m(this.sampleSize, Anchor$$ExternalSyntheticOutline0.m(this.blurRadiusKey, Integer.hashCode(this.imageResId) * 31, 31), 31), 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("BlurCacheKey(imageResId=");
        sb.append(this.imageResId);
        sb.append(", blurRadiusKey=");
        sb.append(this.blurRadiusKey);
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
