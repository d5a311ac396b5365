/*
 * Maps stored user-state codes to an enum, and its companion deletes one shop's staff removal
 * marker from the key-value store.
 */
package com.selvero.xyxpos.core.data.staff

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

enum class UserState(
  val value: String, val note: String,
) {
  NORMAL("0", "正常"),
  LOCKED("9", "锁定"),
  ;

  val is_in_shop = this.value == "1"
  val is_left_shop = this.value == "2"
  val is_deleted = this.value == "3"

  companion object {
    /**
     * Throws IllegalArgumentException for a key from another shop; otherwise deletes the row and
     * runs onComplete inside ShopDataScope.withUnchanged(token).
     */
    fun complete(
      entry: CoreKeyValueEntity,
      database: CoreRoomDatabase,
      token: ShopDataScopeToken,
      onComplete: (() -> Unit)?,
    ) {
      // 只处理属于当前门店的移除标记
      require(entry.key.startsWith("staff_purpose_removal:${token.shopId}:"))
      ShopDataScope.withUnchanged(token) {
        database.coreKeyValueDao().delete(entry)
        onComplete?.invoke()
      }
    }

    /**
     * Input is trimmed, so " 9 " gives LOCKED; null or an unknown code gives null.
     */
    fun fromValue(value: String?): UserState? {
      return UserState.entries.firstOrNull { it.value == value?.trim() }
    }
  }

}
