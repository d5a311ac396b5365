package com.selvero.xyxpos.core.data.permission

/**
 * The terminals a permission menu tree is built for (PosPermissionCatalog.tree): the cashier POS, the
 * waiter terminal, the kitchen display and the self-service kiosk.
 */
enum class PermissionMenuTerminal {
    POS,
    WAITER,
    KDS,
    KIOSK,
}
