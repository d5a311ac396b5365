/*
 * Defines the Room table of employee users, with one row per user per shop. The primary key is
 * user_id and shop_id together, and shop_id has its own index for per-shop lookups.
 */
package com.selvero.xyxpos.core.data.staff

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * ## 员工用户实体
 *
 * 按用户与门店保存的员工用户记录。
 */
@Entity(
    tableName = "employee_user",
    primaryKeys = ["user_id", "shop_id"],
    indices = [Index(value = ["shop_id"])]
)
/**
 * Because the key is composite, the same userId may appear once for each shop. A second row with
 * the same userId and shopId pair collides with the first.
 */
data class EmployeeUserEntity(
    @ColumnInfo(name = "user_id")
    val userId: Long,
    @ColumnInfo(name = "shop_id")
    val shopId: Long,
    @ColumnInfo(name = "username")
    val username: String?,
    @ColumnInfo(name = "lock_flag")
    val lockFlag: String?,
    @ColumnInfo(name = "password_expire_flag")
    val passwordExpireFlag: String?,
    @ColumnInfo(name = "phone")
    val phone: String?,
    @ColumnInfo(name = "avatar")
    val avatar: String?,
    @ColumnInfo(name = "nickname")
    val nickname: String?,
    @ColumnInfo(name = "name")
    val name: String?,
    @ColumnInfo(name = "short_password")
    val shortPassword: String?,
    @ColumnInfo(name = "email")
    val email: String?,
    // —— 展平后的角色字段 ——
    @ColumnInfo(name = "role_id")
    val roleId: Long?,
    @ColumnInfo(name = "role_name")
    val roleName: String?,
    @ColumnInfo(name = "role_code")
    val roleCode: String?,
    @ColumnInfo(name = "role_desc")
    val roleDesc: String?,
    @ColumnInfo(name = "ds_type")
    val dsType: Int?,
    @ColumnInfo(name = "ds_scope")
    val dsScope: String?,
    @ColumnInfo(name = "role_type")
    val roleType: String?,
    @ColumnInfo(name = "dept_id")
    val deptId: Long?,
    /** 后台角色支持的终端代码。 */
    @ColumnInfo(name = "support_terminal_codes")
    val supportTerminalCodes: String?,
    @ColumnInfo(name = "role_create_by")
    val roleCreateBy: String?,
    @ColumnInfo(name = "role_create_time")
    val roleCreateTime: String?
) {
    // Computed on each access from lockFlag and has no backing field, so Room stores no column for
    // it. An employee counts as available only when UserState.fromValue maps the flag to NORMAL.
    val isAvailable: Boolean
        get() = UserState.fromValue(lockFlag) == UserState.NORMAL
}
