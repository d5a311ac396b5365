/*
 * Acts as a bound three-argument function reference whose target is picked by classId. Case 0
 * casts the arguments to a ticket, desk and flag and calls seat on the bound DiningQueueActivity.
 * Any other id starts rendering a QR bitmap for a text into an ImageView through the bound
 * CustomerDisplayPresentation. Arguments are cast without checks, so a wrong type throws
 * ClassCastException. The return value is always Unit.
 */
package com.selvero.xyxpos.pos.diningqueue

import android.widget.ImageView
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayPresentation
import com.selvero.xyxpos.core.customerdisplay.requestQrBitmap
import com.selvero.xyxpos.core.diningqueue.DiningQueueDesk
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Bound three-argument function references; classId selects the target.
class DiningQueueActivityPageContentRef(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    @Suppress("UNUSED_PARAMETER") referenceFlags: Int,
    private val classId: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags),
    Function3<Any?, Any?, Any?, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(first: Any?, second: Any?, third: Any?): Any? {
        when (classId) {
            0 -> {
                val ticket = first as DiningQueueTicket
                val desk = second as DiningQueueDesk
                val booleanValue = third as Boolean
                val activity = receiver as DiningQueueActivity
                activity.seat(ticket, desk, booleanValue)
            }
            else -> {
                val view = first as ImageView
                val text = second as String
                // Any boxed Number is accepted. toInt truncates, so 2.9 becomes 2.
                val intValue = (third as Number).toInt()
                val presentation = receiver as CustomerDisplayPresentation
                // Read before launching, so the request carries the version that was current at
                // call time, not a later one.
                val renderVersion = presentation.renderVersion
                // launch returns at once, so invoke finishes before the bitmap request has run.
                presentation.renderScope.launch {
                    presentation.requestQrBitmap(text, intValue, renderVersion, view)
                }
            }
        }
        return Unit
    }
}
