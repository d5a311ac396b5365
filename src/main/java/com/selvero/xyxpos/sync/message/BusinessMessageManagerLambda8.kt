/*
 * Turns an argument into a value drawn from the shared map, with classId choosing the form:
 * replay= text for 0, an identifier=literal assignment for 1, or, for any other value, a test of
 * whether a login session's id is a key.
 */
package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.order.PreparedMutationRows
import com.selvero.xyxpos.core.data.staff.PosStaffLoginSession

class BusinessMessageManagerLambda8(
    private val map: LinkedHashMap<String, Any?>,
    private val classId: Int
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return when (classId) {
            0 -> {
                // A missing key yields replay=null through string concatenation.
                val s = p1 as String
                "replay=" + map.get(s)
            }
            1 -> {
                val s = p1 as String
                PreparedMutationRows.identifier(s) + "=" + PreparedMutationRows.literal(map.get(s))
            }
            else -> {
                val session = p1 as PosStaffLoginSession
                map.containsKey(session.sessionId)
            }
        }
    }

    /**
     * This constructor always selects the identifier=literal variant.
     */
    constructor(rows: PreparedMutationRows, map: LinkedHashMap<String, Any?>) : this(map, 1)
}
