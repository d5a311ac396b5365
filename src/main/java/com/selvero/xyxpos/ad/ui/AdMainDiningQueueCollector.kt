/*
 * Polls the dining-queue board in a loop until the coroutine is cancelled. Each pass captures the
 * current shop scope token, reads the board for it, and keeps the result only if that token is
 * still current. It then decides whether a new call is shown and spoken. All state lives on the
 * activity in diningQueue, diningCall, diningCallJob and lastDiningCall, and the finally block
 * clears the first three when the loop ends.
 */
package com.selvero.xyxpos.ad.ui

import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardView
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.pickup.CdsScreenPurpose
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.speech.AruzeSpeechManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

// Polls the dining-queue board for the current shop and drives the on-screen call and its voice announcement.
internal class AdMainDiningQueueCollector(
    private val activity: AdMainActivity,
) {
    suspend fun collect(scope: CoroutineScope, readBoard: (suspend (ShopDataScopeToken) -> DiningQueueBoardView?)?) {
        // With no reader, nothing is polled and the activity state is left as it is.
        if (readBoard == null) return
        try {
            while (true) {
                val scopeToken = ShopDataScope.captureTokenOrNull()
                if (scopeToken == null) {
                    activity.diningQueue = null
                    activity.diningCall = null
                } else {
                    val board = try {
                        readBoard(scopeToken)
                    } catch (error: CancellationException) {
                        // Cancellation is rethrown so the loop stops and reaches the finally block
                        // instead of being treated as a failed read.
                        throw error
                    } catch (error: Throwable) {
                        // Only the first failure after a successful read is logged, because a
                        // failure leaves diningQueue null.
                        if (activity.diningQueue != null) {
                            CoreLogger.e(
                                "AdDiningQueue",
                                "\u6392\u961f\u987e\u5ba2\u5c4f\u5931\u53bb\u4e3b\u673a\u6295\u5f71 token=$scopeToken",
                                error,
                            )
                        }
                        null
                    }
                    // The board is dropped if the shop scope changed during the suspending read,
                    // so one shop's board is never shown under another shop.
                    activity.diningQueue = board.takeIf {
                        ShopDataScope.captureTokenOrNull() == scopeToken
                    }
                    val current = activity.diningQueue
                    val call = current?.call
                    // Outside the dining-queue purpose, any shown call is hidden, but
                    // lastDiningCall is kept.
                    if (activity.screenPurpose(scopeToken) != CdsScreenPurpose.DINING_QUEUE) {
                        activity.diningCallJob?.cancel()
                        activity.diningCall = null
                    } else if (current != null && call != null && call.id != activity.lastDiningCall) {
                        val config = current.config
                        activity.lastDiningCall = call.id
                        activity.diningCallJob?.cancel()
                        if (config.enabled) {
                            activity.diningCall = call
                            activity.diningCallJob = scope.launch {
                                AdMainActivityStartupTasks(activity).clearDiningCall()
                            }
                        }
                        if (config.voice) {
                            // If no supported language name equals config.language, nothing is
                            // spoken.
                            AppLanguage.supportedLanguages
                                .firstOrNull { it.name == config.language }
                                ?.let {
                                    AruzeSpeechManager.speakDiningQueue(
                                        call.announcementText,
                                        it,
                                        scopeToken,
                                        AdMainActivityVoiceGuard(activity, scopeToken, config)::invoke,
                                    )
                                }
                        }
                    }
                }
                val config = activity.diningQueue?.config
                // For example, with voice on and display off the next poll comes after 1.5 s. With
                // both off, or with no board, it comes after 5 s.
                delay(if (config?.enabled == true || config?.voice == true) 1_500L else 5_000L)
            }
        } finally {
            activity.diningCallJob?.cancel()
            activity.diningCall = null
            activity.diningQueue = null
        }
    }
}
