/*
 * Unchecked exception thrown by the preview sink when its byte limit is reached.
 */
package com.selvero.xyxpos.core.network;

public final class PreviewLimitReached extends RuntimeException {
}
