package com.selvero.xyxpos.core.data.desk

/**
 * A step of the desk snapshot writer ([AndroidPaint]); kind 0 (the only one any file constructs)
 * deletes the stale desk [entity] through [DeskInfoDeleteAction], which refuses a desk that still
 * has active records.
 */
class DeskSnapshotWriterLambda3(
    private val paint: AndroidPaint,
    private val entity: DeskInfoEntity,
    val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? = DeskInfoDeleteAction(paint, entity, 0)()
}
