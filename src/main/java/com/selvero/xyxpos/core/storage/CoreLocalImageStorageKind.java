/*
 * Where a local image is kept: internal or external storage.
 */
package com.selvero.xyxpos.core.storage;

public enum CoreLocalImageStorageKind {

    INTERNAL, EXTERNAL

}
