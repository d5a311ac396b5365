package com.selvero.xyxpos.pos.diningqueue

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.DiningQueueConfig
import com.selvero.xyxpos.core.diningqueue.DiningQueueReceiptShopInfo
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import com.selvero.xyxpos.core.print.model.PrinterSceneType
import com.selvero.xyxpos.core.print.service.CorePrintBackgroundService
import com.selvero.xyxpos.core.print.persistence.QueuedPrintTask
import com.selvero.xyxpos.core.print.request.PrintRequest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Queues the queue ticket on the shop's cashier printers (document DINING_QUEUE, one line each):
 * shop name, ticket number, group and guests, parties ahead, issue time in the shop's zone, the
 * shop's address, phone and closing time when known, and the queue's ticket note. Answers whether
 * the print queue took it.
 */
internal fun submitDiningQueueTicket(
    ticket: DiningQueueTicket,
    token: ShopDataScopeToken,
    shopInfo: DiningQueueReceiptShopInfo,
    config: DiningQueueConfig,
): Boolean {
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).apply {
        (shopInfo.timeZone ?: config.rules.timeZone).takeIf(String::isNotBlank)
            ?.let { timeZone = TimeZone.getTimeZone(it) }
    }
    val lines = listOfNotNull(
        shopInfo.name,
        ticket.number,
        "${ticket.queueName} · ${ticket.guests}",
        ticket.issuedAhead.toString(),
        format.format(Date(ticket.issuedAt)),
        shopInfo.address?.takeIf(String::isNotBlank),
        shopInfo.phone?.takeIf(String::isNotBlank),
        shopInfo.closingTime?.takeIf(String::isNotBlank),
        config.rules.ticketNote.takeIf(String::isNotBlank),
    )
    val requestId = "dining_queue:${token.shopId}:${ticket.id}:${System.currentTimeMillis()}"
    return CorePrintBackgroundService.enqueue(
        QueuedPrintTask(
            shopId = token.shopId,
            queueId = requestId,
            request = PrintRequest(
                requestId = requestId,
                sceneType = PrinterSceneType.CASHIER,
                documentType = PrinterDocumentType.DINING_QUEUE,
                sourceId = ticket.id,
                payload = lines,
            ),
        ),
        token,
    )
}
