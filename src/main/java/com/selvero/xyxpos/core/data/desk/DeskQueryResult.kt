package com.selvero.xyxpos.core.data.desk

/**
 * 桌态查询结果。
 *
 * @property areas 桌态区域列表。
 * @property models 桌态模型列表。
 * @property desks 桌态桌位列表。
 * @property activeDeskRecordMap 按桌位ID映射活动桌位记录。
 * @property activeOrderIdsByDeskId 按桌位ID映射活动订单ID列表。
 */
data class DeskQueryResult(
    val areas: List<DeskAreaEntity>,
    val models: List<DeskModelEntity>,
    val desks: List<DeskInfoEntity>,
    val activeDeskRecordMap: Map<Long, DeskRecordEntity>,
    val activeOrderIdsByDeskId: Map<Long, List<Long>>
)
