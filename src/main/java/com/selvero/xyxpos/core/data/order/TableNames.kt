package com.selvero.xyxpos.core.data.order

/**
 * Room table names of the order process entities, as the DAOs' SQL names them.
 */
object TableNames {
    const val ORDER_PROCESS = "order_process"
    const val ORDER_PROCESS_ORDER_LINK = "order_process_order_link"
}
