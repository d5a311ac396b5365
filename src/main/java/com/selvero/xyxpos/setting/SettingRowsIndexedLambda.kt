package com.selvero.xyxpos.setting

import com.selvero.xyxpos.setting.dialog.RecoveryTasksItemKeyMapper

import kotlin.jvm.internal.Lambda

/** Content type lookup by item index, shared by several lazy lists; [classId] selects the list. */
class SettingRowsIndexedLambda(
    val classId: Int,
    val items: List<Any?>
) : Lambda<Any?>(1), Function1<Int, Any?> {

    constructor(items: List<Any?>) : this(15, items)

    override fun invoke(index: Int): Any? {
        return when (classId) {
            13 -> {
                // The element is read only for its bounds check, so an out-of-range index still
                // throws before the constant is returned.
                items[index]
                "document_copies"
            }
            15 -> RecoveryTasksItemKeyMapper.get(items[index])
            else -> {
                items[index]
                null
            }
        }
    }
}
