/*
 * Holds a logged body's text and whether it was cut short.
 */
package com.selvero.xyxpos.core.network

internal data class NetworkBodyLog(val text: String, val truncated: Boolean)
