package com.selvero.xyxpos.sync.core

import android.speech.tts.Voice

import com.selvero.xyxpos.sync.model.SyncDeviceLocation

import java.util.Comparator
import java.util.Locale

import kotlin.comparisons.compareValues

// classId 0 orders device locations with the preferred address first; other ids order voices
// so that those matching the locale's country come first.
internal class PeerConnectionRoutesLocationsComparator(
    private val thisThenBy: Comparator<Any?>,
    private val routesInlined: Any,
    private val classId: Int,
) : Comparator<Any?> {
    override fun compare(
        o: Any?,
        o1: Any?,
    ): Int =
        when (classId) {
            0 -> {
                // For classId 0, routesInlined must be a PeerConnectionRoutes.Routes and the
                // elements SyncDeviceLocation; a mismatch throws ClassCastException.
                val routes = routesInlined as PeerConnectionRoutes.Routes
                // The earlier comparator decides first; these rules only break its ties.
                val previousCompare = thisThenBy.compare(o, o1)
                if (previousCompare != 0) {
                    previousCompare
                } else {
                    // A location at the preferred address maps to 0, so it sorts ahead of the
                    // others (1).
                    compareValues(
                        if ((o as SyncDeviceLocation).address == routes.preferred) 0 else 1,
                        if ((o1 as SyncDeviceLocation).address == routes.preferred) 0 else 1,
                    )
                }
            }

            else -> {
                // For any other classId, routesInlined must be a Locale and the elements Voice.
                val locale = routesInlined as Locale
                val previousCompare = thisThenBy.compare(o, o1)
                if (previousCompare != 0) {
                    previousCompare
                } else {
                    // The arguments are swapped because compareValues puts false before true.
                    // Example: o matches and o1 does not, so compareValues(false, true) is
                    // negative and o comes first.
                    compareValues(
                        (o1 as Voice).locale.country == locale.country,
                        (o as Voice).locale.country == locale.country,
                    )
                }
            }
        }
}
