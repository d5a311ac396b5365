/*
 * Singleton property reference that reads the long id of a DiningQueueGroup.
 */
package com.selvero.xyxpos.core.diningqueue

import kotlin.jvm.internal.PropertyReference1Impl

/** Reflective property reference to [DiningQueueGroup.id]. */
object IdProperty : PropertyReference1Impl(
    DiningQueueGroup::class.java,
    "id",
    "getId()J",
    0
) {
    /**
     * The cast is unchecked, so a null or non-group receiver throws.
     */
    override fun get(receiver: Any?): Any? {
        return (receiver as DiningQueueGroup).id
    }
}
