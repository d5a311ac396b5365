/*
 * Runs one of two deactivation steps as a one-argument suspend lambda, picked by the constructor
 * that built it. classId 0 clears pending order-sync retry tasks for the scope's generation on
 * Dispatchers.IO, and classId 1 only passes through Dispatchers.Main.immediate with an empty
 * block. invoke always builds a fresh instance, so label starts at 0. invokeSuspend starts the
 * inner block with this object as its continuation; if the block suspends, its completion
 * re-enters invokeSuspend with label 1, which only rethrows a failure before returning Unit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeactivationLambda : SuspendLambda, Function1<Continuation<Any?>, Any?> {
    var label: Int = 0
    val appContext: Context?
    val classId: Int
    val scope: DeviceDeactivationScope

    /**
     * Argument order alone tells the two constructors apart: context first gives classId 0.
     */
    constructor(appContext: Context?, scope: DeviceDeactivationScope, prev: Continuation<Any?>?) : super(1, prev) {
        this.classId = 0
        this.appContext = appContext
        this.scope = scope
    }

    constructor(scope: DeviceDeactivationScope, appContext: Context?, prev: Continuation<Any?>?) : super(1, prev) {
        this.classId = 1
        this.scope = scope
        this.appContext = appContext
    }

    override fun invoke(completion: Continuation<Any?>): Any? {
        when (classId) {
            0 -> {
                return DeactivationLambda(appContext, scope, completion).invokeSuspend(Result.success(Unit))
            }

            else -> {
                return DeactivationLambda(scope, appContext, completion).invokeSuspend(Result.success(Unit))
            }
        }
    }

    // Hand-written state machine: label 0 starts the work, label 1 resumes after it suspended
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (classId) {
            0 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val context = appContext!!
                        // Read once here, so a generation change on the shared scope while the IO
                        // work runs does not reach that call.
                        val generation = scope.generation
                        // Set before starting, so a resume after suspension takes the label 1
                        // branch rather than starting the work again.
                        label = 1
                        val outcome = suspend {
                            withContext(Dispatchers.IO) {
                                OrderSyncTaskService.clearPendingRetryTasksForDeactivationBlocking(
                                    context,
                                    generation,
                                )
                            }
                        }.startCoroutineUninterceptedOrReturn(this)
                        // Any other result means the block finished in place; its value is dropped
                        // and Unit is returned.
                        if (outcome === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }

                    // Rethrows any failure of the IO call to this lambda's caller.
                    1 -> result.getOrThrow()

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
            }

            else -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        label = 1
                        val outcome = suspend {
                            // The empty block makes this only a switch to the main dispatcher;
                            // when already on it, immediate avoids a redispatch and the block can
                            // finish without suspending.
                            withContext(Dispatchers.Main.immediate) {
                            }
                        }.startCoroutineUninterceptedOrReturn(this)
                        if (outcome === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }

                    1 -> result.getOrThrow()

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
            }
        }
        return Unit
    }


}
