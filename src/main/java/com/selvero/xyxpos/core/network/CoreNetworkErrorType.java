/*
 * Categories for tagging network failures; the status-check interceptor uses HTTP.
 */
package com.selvero.xyxpos.core.network;

public enum CoreNetworkErrorType {
    CONNECT,
    TIMEOUT,
    HTTP,
    BUSINESS,
    PARSE,
    SKIPPED,
    UNKNOWN
}
