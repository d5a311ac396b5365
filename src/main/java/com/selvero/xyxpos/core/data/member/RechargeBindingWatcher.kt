/*
 * Links a coroutine Job to the shop binding. watch suspends until ShopDataScope reports a change
 * of token, then cancels the given job with a message naming the reason, token and payment.
 * Callers run it as a child of that job and cancel it themselves when their work ends first.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

internal class RechargeBindingWatcher(
                    private val current: Job,
                    private val token: ShopDataScopeToken,
                    private val paymentId: Long,
                    private val reason: String,
                ) {
                    suspend fun watch() {
                        // Suspends until the binding no longer holds the token (another shop or
                        // generation).
                        ShopDataScope.awaitTokenChange(token)
                        // The target ends as cancelled, not failed, and because the watcher is its
                        // child, the watcher is cancelled along with it.
                        current.cancel(
                            CancellationException(
                                "$reason token=$token paymentId=$paymentId",
                            ),
                        )
                    }
                }
