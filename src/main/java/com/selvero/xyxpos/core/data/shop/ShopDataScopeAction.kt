package com.selvero.xyxpos.core.data.shop

/**
 * classId selects the action. Kind 19, the only kind constructed (ShopRuntimeConfigManager
 * .settlementConfig), reads the settlement revision. The other kinds the first commit merged here
 * stand in ShopDataScopeActionSpareBranches (pending/).
 */
class ShopDataScopeAction(private val classId: Int) : Function0<Any> {
    override fun invoke(): Any =
        when (classId) {
            19 -> ShopRuntimeConfigManager.SettlementRevision(
                ShopRuntimeConfigManager.masterDataRevision.get(),
                ShopRuntimeConfigManager.settlementConfigRevision.get()
            )
            else -> Unit
        }
}
