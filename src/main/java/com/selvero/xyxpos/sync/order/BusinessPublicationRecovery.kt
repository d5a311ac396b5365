/*
 * Builds the list of named recovery steps that republish pending business records for a shop
 * scope: settlement status, recharges, product status, handovers and their reports, shift
 * openings, staff role permissions, order flow settings and shift cash records. One shared runner
 * holds ten name-to-block entries. Each block makes one manager publish call and wraps its result
 * as markerComplete. steps asks the runner for steps bound to the caller's token, together with a
 * check that calls ShopDataScope.requireUnchanged on that token. Ad display devices get no steps.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.model.SyncDeviceType

/** Recovery declaration and caller-token binding live in one site. */
object BusinessPublicationRecovery {
    /**
     * Built once with the object. manager, token, blocked and deviceRole are not declared here, so
     * each block takes them from the context ScopedBusinessRecovery provides when a step runs.
     */
    private val runner = ScopedBusinessRecovery(
        listOf(
            "approval_terminal" to {
                // Only this entry and goods_status also pass the token to the manager; the other
                // eight entries pass just blocked and deviceRole.
                CollectedSyncRunOutcome(
                    markerComplete = manager.publishPendingCommittedSettlementStatus(
                        token,
                        blocked,
                        deviceRole
                    )
                )
            },
            "recharge_confirmed" to {
                CollectedSyncRunOutcome(
                    markerComplete = manager.publishPendingConfirmedRechargeCollections(blocked, deviceRole)
                )
            },
            "recharge_publication" to {
                CollectedSyncRunOutcome(
                    markerComplete = manager.publishPendingRechargePublicationApplications(blocked, deviceRole)
                )
            },
            "goods_status" to {
                CollectedSyncRunOutcome(
                    markerComplete = manager.publishCommittedProductStatus(token, blocked, deviceRole)
                )
            },
            "handover" to {
                CollectedSyncRunOutcome(
                    markerComplete = manager.publishPendingCompletedHandovers(blocked, deviceRole)
                )
            },
            "handover_report" to {
                CollectedSyncRunOutcome(
                    markerComplete = manager.publishPendingHandoverReportSnapshots(blocked, deviceRole)
                )
            },
            "shift_open" to {
                CollectedSyncRunOutcome(
                    markerComplete = manager.publishPendingConfirmedShiftOpenings(blocked, deviceRole)
                )
            },
            "role_permissions" to {
                CollectedSyncRunOutcome(
                    markerComplete = manager.publishPendingStaffRolePermissions(
                        blocked,
                        deviceRole
                    )
                )
            },
            "shop_order_flow" to {
                CollectedSyncRunOutcome(
                    markerComplete = manager.publishPendingShopOrderFlowSettings(
                        blocked,
                        deviceRole
                    )
                )
            },
            "shift_cash" to {
                CollectedSyncRunOutcome(
                    markerComplete = manager.publishPendingConfirmedShiftCashRecords(blocked, deviceRole)
                )
            }
        )
    )

    /**
     * Each returned pair carries its entry's marker name, such as "handover", with the step the
     * runner builds for it.
     */
    fun steps(token: ShopDataScopeToken, deviceType: SyncDeviceType): List<Pair<String, CollectedSyncRunStep>> =
        if (deviceType == SyncDeviceType.AD_DISPLAY) {
            // AD_DISPLAY returns before the runner is consulted, so such a device runs no recovery
            // publishing.
            emptyList()
        } else {
            runner.steps(token) {
                // Handed to the runner as the validation hook, so the shop scope can be re-checked
                // against this caller's token.
                ShopDataScope.requireUnchanged(token)
            }
        }
}
