/*
 * Singleton property reference that reads the int maxPeople of a DiningQueueGroup.
 */
package com.selvero.xyxpos.core.diningqueue

import kotlin.jvm.internal.PropertyReference1Impl

/** Reflective property reference to [DiningQueueGroup.maxPeople]. */
object MaxPeopleProperty : PropertyReference1Impl(
    DiningQueueGroup::class.java,
    "maxPeople",
    "getMaxPeople()I",
    0
) {
    /**
     * Boxes the int result; a null or non-group receiver makes the cast throw.
     */
    override fun get(receiver: Any?): Any? {
        return (receiver as DiningQueueGroup).maxPeople
    }
}
