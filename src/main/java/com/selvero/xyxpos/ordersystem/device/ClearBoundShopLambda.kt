/*
 * Runs one of three shop-binding steps of a device deactivation as a one-argument suspend lambda,
 * chosen by classId. invoke copies the captured scope and context into a new instance tied to the
 * caller's continuation and runs it at once. Nothing here suspends, so each call ends in that
 * single pass. Steps 0 and 1 only enter ShopDataScope.withActiveBindingGeneration with an empty
 * block, while step 2 clears the bound shop and keeps the shared scope's generation in step with
 * the store.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopBindingPublicationException
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

class ClearBoundShopLambda : SuspendLambda, Function1<Continuation<Any?>, Any?> {
    val appContext: Context?
    val classId: Int
    val scope: DeviceDeactivationScope

    constructor(scope: DeviceDeactivationScope, appContext: Context?, prev: Continuation<Any?>?, classId: Int) : super(1, prev) {
        this.classId = classId
        this.scope = scope
        this.appContext = appContext
    }

    override fun invoke(completion: Continuation<Any?>): Any? {
        return when (classId) {
            0 -> {
                ClearBoundShopLambda(scope, appContext, completion, 0).invokeSuspend(Result.success(Unit))
            }
            1 -> {
                ClearBoundShopLambda(scope, appContext, completion, 1).invokeSuspend(Result.success(Unit))
            }

            else -> {
                // Any classId other than 0 or 1 runs the clearing step, so an instance built with
                // 5 behaves like one built with 2.
                ClearBoundShopLambda(scope, appContext, completion, 2).invokeSuspend(Result.success(Unit))
            }
        }
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (classId) {
            0 -> {
                result.getOrThrow()
                ShopDataScope.withActiveBindingGeneration(scope.generation) {
                }
                return Unit
            }

            1 -> {
                result.getOrThrow()
                ShopDataScope.withActiveBindingGeneration(scope.generation) {
                }
                return Unit
            }

            else -> {
                result.getOrThrow()
                // If this throws, the store is never touched.
                scope.requireCurrent()
                try {
                    // A null appContext throws here inside the try, so it goes through the generic
                    // catch below.
                    scope.adopt(
                        DeviceBindingStore.clearBoundShop(
                            context = appContext!!,
                            expectedGeneration = scope.generation,
                        ) {
                        }
                    )
                    return Unit
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (failure: Exception) {
                    // Follow a publication that already moved past the generation this cleanup expected
                    if (failure is ShopBindingPublicationException &&
                        failure.expectedGeneration == scope.generation
                    ) {
                        // Example: with the scope at 4, an exception expecting 4 and published at
                        // 6 moves the scope to 6, while one expecting 3 leaves it at 4.
                        scope.generation = failure.publicationGeneration
                    }
                    // Runs after any generation update; if it throws, that exception replaces the
                    // original failure.
                    scope.requireCurrent()
                    throw failure

                }
            }
        }


    }

}
