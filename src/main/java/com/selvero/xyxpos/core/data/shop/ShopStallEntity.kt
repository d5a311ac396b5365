package com.selvero.xyxpos.core.data.shop

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Here deptId is non-null and is stored in the dept_id column.
 */
@Entity(tableName = "shop_stall")
/**
 * 店铺档口Entity，记录部门或档口名称。
 *
 * @property id 表内编号。
 * @property name 显示名称。
 * @property deptId 所属店铺编号。
 */
data class ShopStallEntity(
    @PrimaryKey val id: Long,
    val name: String?,
    @ColumnInfo(name = "dept_id") val deptId: Long,
)
