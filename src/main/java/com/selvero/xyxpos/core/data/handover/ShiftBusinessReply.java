/*
 * Holds one shift reply made of a JSON body, a flag saying whether it ran locally, and a
 * no-argument validateOrigin callback. Equality, hash and text form combine all three fields.
 */
package com.selvero.xyxpos.core.data.handover;

import androidx.compose.runtime.Anchor$$ExternalSyntheticOutline0;

import org.json.JSONObject;

public final class ShiftBusinessReply {

    public final JSONObject body;
    public final boolean executedLocally;
    public final kotlin.jvm.functions.Function0<kotlin.Unit> validateOrigin;

    public ShiftBusinessReply(JSONObject body, boolean executedLocally, kotlin.jvm.functions.Function0<kotlin.Unit> validateOrigin) {
        this.body = body;
        this.executedLocally = executedLocally;
        this.validateOrigin = validateOrigin;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ShiftBusinessReply)) {
            return false;
        }
        ShiftBusinessReply other = (ShiftBusinessReply) obj;
        // JSONObject does not override equals, so bodies are compared by identity; two replies
        // holding identical JSON in different objects are unequal.
        return body.equals(other.body) &&
                executedLocally == other.executedLocally &&
                validateOrigin.equals(other.validateOrigin);
    }

    public final int hashCode() {
        // Starts from the body's identity-based hash, which stays consistent with the identity
        // comparison in equals.
        int result = body.hashCode();
        return validateOrigin.hashCode()
                + Anchor$$ExternalSyntheticOutline0.m(result * 31, 31, executedLocally);
    }

    public final String toString() {
        return "ShiftBusinessReply(body="
                + body
                + ", executedLocally="
                + executedLocally
                + ", validateOrigin="
                + validateOrigin
                + ")";
    }
}
