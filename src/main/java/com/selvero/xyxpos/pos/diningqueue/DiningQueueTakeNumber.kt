/*
 * Issues a queue ticket, then, while the token is still current, resets the form, shows the issued
 * prompt and launches receipt printing for self-service or requested prints.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommandAction
import com.selvero.xyxpos.core.diningqueue.DiningQueueIssued
import kotlinx.coroutines.launch

internal suspend fun takeNumberIssue(
    activity: DiningQueueActivity,
    token: ShopDataScopeToken,
    guests: Int,
    input: DiningQueueInput,
    self: Boolean,
) {
    val print = input.print
    val phone = input.phone
    val result = activity.submit(
        token = token,
        action = DiningQueueCommandAction.ISSUE,
        guests = guests,
        phone = phone,
        selfService = self,
    )
    // A successful issue must carry a ticket; a null one throws IllegalArgumentException here.
    val ticket = requireNotNull(result.ticket)
    val issued = DiningQueueIssued(ticket, result.estimatedMinutes)
    // When the token is no longer current, the result is dropped without updating the form or
    // prompt.
    if (!activity.isCurrent(token)) return

    // Reset the form for the next guest, keeping only the print preference.
    activity.input = DiningQueueInput(formRevision = input.formRevision + 1, print = print)
    activity.prompt = DiningQueuePrompt.Issued(issued)

    if (self || print) {
        // Printing uses the activity's current token rather than the parameter and is skipped when
        // that is null.
        activity.token?.let { runtimeToken ->
            val config = activity.page.config
            val shopInfo = activity.terminalReceiptShopInfo
            activity.lifecycleScope.launch {
                activity.printReceipt(runtimeToken, ticket, config, shopInfo)
            }
        }
    }
}
