package com.selvero.xyxpos.sync.pickup

/**
 * Entry predicates callers named `PickupSyncSyntheticLambda3(kind, value)`. Kind 5, the one
 * constructed (the staff login registry's session clear, `OrderUtilSyntheticLambda10`): a removed
 * session's tombstone (session id to removal time) 24 hours or more older than [value], the
 * removal time now recorded, is pruned, as `StaffLoginSessionRegistry` prunes its tombstones.
 */
class PickupSyncSyntheticLambda3(
    private val classId: Int,
    private val value: Long,
) : (Map.Entry<String, Long>) -> Boolean {
    override fun invoke(entry: Map.Entry<String, Long>): Boolean =
        when (classId) {
            5 -> entry.value <= value - 24 * 60 * 60 * 1_000L
            else -> error("no entry predicate of kind $classId")
        }
}
