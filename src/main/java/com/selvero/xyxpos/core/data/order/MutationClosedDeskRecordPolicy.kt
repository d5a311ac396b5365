/*
 * Decides whether a guarded mutation on desk_record is a desk being closed. It decodes the before,
 * applied and committed row encodings with XLog against the table's column list. It then checks
 * that the applied row changed only closing columns and left the desk EMPTY with a close time. It
 * also checks that the committed row agrees with the applied row apart from order fields and
 * timestamps. A missing snapshot, an undecodable row or an unchanged row all yield false.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.util.XLog

internal object MutationClosedDeskRecordPolicy {
    private val closingColumns = setOf(
        "status", "deskFlowStatus", "closeTime", "updateBy", "updateTime"
    )

    fun matches(guard: MutationRowGuard, encoded: String?, pool: ConnectionPool): Boolean {
        if (!guard.query.contains(" FROM \"desk_record\" WHERE ")) return false
        val before = guard.before ?: return false
        val after = guard.after ?: return false
        if (encoded == null || before == after) return false
        val columns = MutationTableInfo.columns(pool, "desk_record")
        val oldValues = matchesFields(pool, columns, before) ?: return false
        val appliedValues = matchesFields(pool, columns, after) ?: return false
        val committedValues = matchesFields(pool, columns, encoded) ?: return false
        // For example, an applied row that also changed deskId fails here, because deskId is not a
        // closing column.
        if (
            columns.any { column ->
                column !in closingColumns && oldValues[column] != appliedValues[column]
            } ||
            appliedValues["status"] != "0" ||
            appliedValues["deskFlowStatus"] != "EMPTY" ||
            appliedValues["closeTime"].isNullOrBlank() ||
            committedValues["status"] != "0" ||
            committedValues["deskFlowStatus"] != "EMPTY" ||
            committedValues["closeTime"].isNullOrBlank()
        ) {
            return false
        }

        // 空桌记录的 id、deptId、deskId 须为正数；提交行与应用行之间只允许订单相关列变化。
        return listOf("id", "deptId", "deskId").all { field ->
            (appliedValues[field]?.toLongOrNull() ?: return false) > 0
        } && columns.all { column ->
            when (column) {
                "orderFlowStatus" ->
                    committedValues[column] == appliedValues[column] ||
                        OrderLifecycleStatus.entries.any {
                            // The committed orderFlowStatus may differ from the applied one only
                            // when it equals some OrderLifecycleStatus storageValue.
                            it.storageValue == committedValues[column]
                        }

                "orderId" ->
                    committedValues[column] == appliedValues[column] ||
                        committedValues[column] == null ||
                        committedValues[column] == "0"

                "closeTime", "updateTime", "updateBy" -> true
                else -> committedValues[column] == appliedValues[column]
            }
        }
    }

    private fun matchesFields(
        pool: ConnectionPool,
        columns: List<String>,
        encoded: String
    ): Map<String, String?>? {
        val decoded = XLog.decode(pool, encoded)
        // A column-count mismatch returns null, which each caller turns into false.
        return if (decoded.size == columns.size)
            columns.zip(decoded).toMap()
        else null
    }
}
