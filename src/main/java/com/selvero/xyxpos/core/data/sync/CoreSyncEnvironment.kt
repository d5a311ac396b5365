/*
 * Fixes the sync environment to a validated, upper-cased PROD and derives per-environment
 * preference file names.
 */
package com.selvero.xyxpos.core.data.sync

import java.util.Locale

internal object CoreSyncEnvironment {
  private val values = setOf("DEV", "STAGING", "UAT", "PROD")
  // 目标环境（DEV / STAGING / UAT / PROD）。
  val current: String = "PROD".trim()
    .trim('"')
    .uppercase(Locale.ROOT)
    .also(::requireValid)

  /**
   * For example, "prefs" becomes "prefs_PROD".
   */
  fun preferencesName(name: String): String = "${name}_$current"

  /**
   * Null or any name outside the four values throws IllegalArgumentException.
   */
  fun requireValid(environment: String?): String {
    require(environment in values) {
      "同步环境缺失或无效 environment=$environment"
    }
    return requireNotNull(environment)
  }
}
