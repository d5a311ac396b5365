package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first

/**
 * Cancels the given job once the shop binding no longer matches the token.
 */
internal class RechargeBindingWatcher(
                    private val current: Job,
                    private val token: ShopDataScopeToken,
                    private val paymentId: Long,
                    private val reason: String,
                ) {
                    suspend fun watch() {
                        // Suspends until the first state whose tenant, shop or generation differs
                        // from the token.
                        ShopDataScope.bindingGenerationState.first {
                            it.markerTenantId != token.tenantId ||
                                it.markerShopId != token.shopId ||
                                it.generation != token.generation
                        }
                        current.cancel(
                            CancellationException(
                                "$reason token=$token paymentId=$paymentId",
                            ),
                        )
                    }
                }
