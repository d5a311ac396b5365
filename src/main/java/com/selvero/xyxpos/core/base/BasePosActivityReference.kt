/*
 * Holds a single BasePosActivity reference and has no behaviour of its own.
 */
package com.selvero.xyxpos.core.base

private class BasePosActivityReference(
    val activity: BasePosActivity,
)
