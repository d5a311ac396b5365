package com.selvero.xyxpos.core.util

object OrderUtil {

    /**
     * Key for one desk within one shop; equal shop and desk ids give equal keys.
     */
    private data class DeskMutationKey(
        val shopId: Long,
        val deskId: Long
    )

}
