package com.selvero.xyxpos.core.data.order

internal class SnapshotCompletenessSelector(
    private val deptId: Long,
    private val selectedProcessIds: HashSet<Long>,
) : (OrderProcessUploadTaskEntity) -> Boolean {
    /**
     * Only upload tasks of this dept whose process was selected.
     */
    override fun invoke(task: OrderProcessUploadTaskEntity): Boolean =
        task.deptId == deptId && task.processId in selectedProcessIds
}

// Matches entries whose value is the given dept and whose key is not yet known.
private class UnknownDeptEntrySelector(
    private val deptId: Long,
    private val knownIds: HashSet<Long>,
) : (Map.Entry<Long, Long?>) -> Boolean {
    override fun invoke(entry: Map.Entry<Long, Long?>): Boolean {
        val (id, entryDeptId) = entry
        // A null dept never equals deptId, so entries without a dept never match.
        return entryDeptId == deptId && id !in knownIds
    }
}
