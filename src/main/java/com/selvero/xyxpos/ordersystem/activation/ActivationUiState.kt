/*
 * Immutable activation screen snapshot; its defaults describe a check in progress with empty
 * texts, no sync or import data, and skipping disabled.
 */
package com.selvero.xyxpos.ordersystem.activation

data class ActivationUiState(
  val mode: ActivationUiMode = ActivationUiMode.CHECKING,
  val title: String = "",
  val message: String = "",
  val detail: String? = null,
  val canContinue: Boolean = false,
  val checking: Boolean = true,
  val syncState: ActivationRealDataSyncTaskUiState? = null,
  val importState: ActivationImportState? = null,
  val canSkipSync: Boolean = false,
  val syncActionRunning: Boolean = false,
)
