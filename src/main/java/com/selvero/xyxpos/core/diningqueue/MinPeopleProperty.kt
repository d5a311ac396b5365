/*
 * Singleton property reference that reads the int minPeople of a DiningQueueGroup.
 */
package com.selvero.xyxpos.core.diningqueue

import kotlin.jvm.internal.PropertyReference1Impl

/** Reflective property reference to [DiningQueueGroup.minPeople]. */
object MinPeopleProperty : PropertyReference1Impl(
    DiningQueueGroup::class.java,
    "minPeople",
    "getMinPeople()I",
    0
) {
    /**
     * Returns the int boxed as Any?; the cast fails on null or other types.
     */
    override fun get(receiver: Any?): Any? {
        return (receiver as DiningQueueGroup).minPeople
    }
}
