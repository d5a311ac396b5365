package com.selvero.xyxpos.core.print.model

import androidx.annotation.StringRes
import com.selvero.xyxpos.ordersystem.advertisement.R

/**
 * The kitchen-display steps at which a bound printer prints the item ticket.
 */
enum class KdsPrintAction(@StringRes val labelRes: Int) {
    START_COOKING(R.string.core_kds_print_action_start_cooking),
    FINISH_COOKING(R.string.core_kds_print_action_finish_cooking),
    SERVE(R.string.core_kds_print_action_serve),
}
