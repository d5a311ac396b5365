/*
 * Keys a remote image request by URL and whether it is circle-cropped; both fields decide equality
 * and the hash, so the same URL with and without cropping yields two distinct keys.
 */
package com.selvero.xyxpos.core.ui.image;

public final class CoreRemoteImageRequestKey {
    public final String imageUrl;

    public final boolean circleCrop;

    public CoreRemoteImageRequestKey(String imageUrl, boolean circleCrop) {
        this.imageUrl = imageUrl;
        this.circleCrop = circleCrop;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CoreRemoteImageRequestKey)) {
            return false;
        }
        CoreRemoteImageRequestKey coreRemoteImageRequestKey = (CoreRemoteImageRequestKey) obj;
        // imageUrl is dereferenced directly, so a key must not be built with a null URL or equals
        // and hashCode throw.
        return this.imageUrl.equals(coreRemoteImageRequestKey.imageUrl) && this.circleCrop == coreRemoteImageRequestKey.circleCrop;
    }

    @Override
    public final int hashCode() {
        return Boolean.hashCode(this.circleCrop) + (this.imageUrl.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "CoreRemoteImageRequestKey(imageUrl=" + this.imageUrl + ", circleCrop=" + this.circleCrop + ")";
    }
}
