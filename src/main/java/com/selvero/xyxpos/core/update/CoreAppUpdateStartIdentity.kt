/*
 * Start candidate key; start matches instances by value across all four fields.
 */
package com.selvero.xyxpos.core.update

internal data class CoreAppUpdateStartIdentity(
        val localVersion: String,
        val masterVersion: String,
        val bindingGeneration: Long,
        val sourceIdentity: Any?
)
