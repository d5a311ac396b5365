/*
 * Groups connection, host, version, binding and start-revision values into one value compared
 * field by field.
 */
package com.selvero.xyxpos.core.update

internal data class CoreAppUpdateTrigger(
        val ownConnected: Boolean?,
        val host: Boolean?,
        val masterConnected: Boolean?,
        val localVersion: String,
        val masterVersion: String?,
        val bindingGeneration: Long,
        val sourceIdentity: Any?,
        val startRevision: Long
)
