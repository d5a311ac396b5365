/*
 * Compares QrisPendingSession objects by createdAtMillis through ComparisonsKt.compareValues, so
 * sorting with it puts earlier creation times first; equal times compare as 0.
 */
package com.selvero.xyxpos.core.data.payment;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class QrisPendingSessionStore$parseStoredSessions$$inlined$sortedBy$1
        implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        return ComparisonsKt.compareValues(
                ((QrisPendingSession) obj).getCreatedAtMillis(),
                ((QrisPendingSession) obj2).getCreatedAtMillis());
    }
}
