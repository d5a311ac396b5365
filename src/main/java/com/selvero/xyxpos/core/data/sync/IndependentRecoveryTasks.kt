/*
 * Pairs a running recovery Job with an identity object.
 */
package com.selvero.xyxpos.core.data.sync

import kotlinx.coroutines.Job

internal class IndependentRecoveryTasks {
  internal data class Running(private val identity: Any, internal val job: Job)
}
