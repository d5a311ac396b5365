/*
 * Kinds of link a device connection may use, with NONE meaning no link.
 */
package com.selvero.xyxpos.core.network;

public enum CoreNetworkTransport {
    NONE,
    WIFI,
    ETHERNET,
    MOBILE,
    OTHER
}
