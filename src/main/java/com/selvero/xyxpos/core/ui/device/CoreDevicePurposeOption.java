/*
 * Immutable value for one device purpose choice: a title string resource, a drawable resource, the
 * code sent to the backend and a short subtitle. equals, hashCode and toString work over all four
 * fields as for a value type.
 */
package com.selvero.xyxpos.core.ui.device;

import androidx.compose.runtime.Anchor$$ExternalSyntheticOutline0;

public final class CoreDevicePurposeOption {

    public final String backendCode;
    public final int titleResId;
    public final String subtitle;
    public final int imageResId;

    /**
     * The parameter order (titleResId, imageResId, backendCode, subtitle) differs from the field
     * order, so callers pass the two resource ids first.
     */
    public CoreDevicePurposeOption(int titleResId, int imageResId, String backendCode, String subtitle) {
        this.backendCode = backendCode;
        this.titleResId = titleResId;
        this.subtitle = subtitle;
        this.imageResId = imageResId;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CoreDevicePurposeOption)) {
            return false;
        }
        CoreDevicePurposeOption coreDevicePurposeOption = (CoreDevicePurposeOption) obj;
        // backendCode and subtitle are dereferenced on this side, so a null in either one makes
        // equals throw NullPointerException.
        return this.backendCode.equals(coreDevicePurposeOption.backendCode) && this.titleResId == coreDevicePurposeOption.titleResId && this.subtitle.equals(coreDevicePurposeOption.subtitle) && this.imageResId == coreDevicePurposeOption.imageResId;
    }

    @Override
    public final int hashCode() {
        // Uses the same four fields that equals compares, chaining backendCode, titleResId and
        // subtitle with 31 as the multiplier and then adding the hash of imageResId.
        return Integer.hashCode(this.imageResId) + Anchor$$ExternalSyntheticOutline0.m(Anchor$$ExternalSyntheticOutline0.m(this.titleResId, this.backendCode.hashCode() * 31, 31), 31, this.subtitle);
    }

    @Override
    public final String toString() {
        // Produces text such as CoreDevicePurposeOption(backendCode=KDS, titleResId=…,
        // subtitle=KDS, imageResId=…), with the resource id numbers filled in.
        StringBuilder sb = new StringBuilder("CoreDevicePurposeOption(backendCode=");
        sb.append(this.backendCode);
        sb.append(", titleResId=");
        sb.append(this.titleResId);
        sb.append(", subtitle=");
        sb.append(this.subtitle);
        sb.append(", imageResId=");
        sb.append(this.imageResId);
        sb.append(")");
        return sb.toString();
    }
}
