/*
 * Value type compared by serial, binding generation and base URL together.
 */
package com.selvero.xyxpos.ordersystem.activation

data class StartupActivationIdentity(
  val deviceSn: String,
  val bindingGeneration: Long,
  val baseUrl: String,
)
