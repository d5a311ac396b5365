package com.selvero.xyxpos.core.data.staff

/**
 * Transaction bodies that callers named as Room's `TransactionExecutor$$ExternalSyntheticLambda0`
 * (a D8 class no Room jar holds). Kind 5, the one constructed in this build: the employee
 * snapshot's delete step removes one local employee row that the snapshot no longer holds.
 */
internal class `TransactionExecutor$$ExternalSyntheticLambda0`(
    private val first: Any?,
    private val classId: Int,
    private val second: Any?,
) : Runnable {
    override fun run() {
        when (classId) {
            5 -> (first as EmployeeSnapshotWriter).database.employeeUserDao().delete(second as EmployeeUserEntity)
            else -> error("no transaction body of kind $classId")
        }
    }
}
