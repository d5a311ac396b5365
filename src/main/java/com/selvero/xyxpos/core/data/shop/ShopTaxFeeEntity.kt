package com.selvero.xyxpos.core.data.shop

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.math.BigDecimal

/**
 * paymentMethod is stored in the journal_code column and serviceTaxable in serve_taxable. Renaming
 * either property keeps the stored data, but changing the column name changes the table schema.
 */
@Entity(tableName = "shop_tax_fee")
/**
 * 税费设置Entity，保存平台提供的某一条配置数据。
 *
 * @property id 表内编号。
 * @property status 当前状态。
 * @property name 显示名称。
 * @property paymentMethod Wire payment method code.
 * @property rate 税费比例。
 * @property serviceTaxable 服务费适用开关。
 * @property deptId 所属店铺编号。
 * @property createBy 创建人或创建方。
 * @property createTime 创建或更新时间。
 * @property updateBy 最近一次更新人。
 * @property updateTime 创建或更新时间。
 * @property labelInfoList 标签信息列表。
 * @property amount 税费金额。
 */
data class ShopTaxFeeEntity(
    @PrimaryKey val id: Long,
    val status: Boolean?,
    val name: String?,
    @ColumnInfo(name = "journal_code") val paymentMethod: String?,
    val rate: BigDecimal?,
    @ColumnInfo(name = "serve_taxable") val serviceTaxable: Boolean?,
    @ColumnInfo(name = "dept_id") val deptId: Long?,
    @ColumnInfo(name = "create_by") val createBy: String?,
    @ColumnInfo(name = "create_time") val createTime: String?,
    @ColumnInfo(name = "update_by") val updateBy: String?,
    @ColumnInfo(name = "update_time") val updateTime: String?,
    @ColumnInfo(name = "label_info_list") val labelInfoList: String?,
    val amount: BigDecimal?,
)
