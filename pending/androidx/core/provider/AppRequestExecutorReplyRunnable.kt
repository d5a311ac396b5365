/*
 * Runs one of four jobs chosen by classId, reading its three untyped fields as different types in
 * each case. Case 0 calls `FontRequestWorker$1` and posts the result, wrapped in
 * `CallbackWithHandler$1`, to a Handler. Case 1 invokes and clears a stored function, then removes
 * an attach-state listener. Case 2 removes a draw listener and opens the next page if the activity
 * is still alive. Any other id schedules a Runnable on an ExecutorWorker and stores the returned
 * disposable.
 */
package androidx.core.provider

import android.os.Handler
import android.view.View
import com.selvero.xyxpos.ordersystem.ui.PermissionActivity
import com.selvero.xyxpos.ordersystem.ui.`PermissionActivity$showLauncherFrameThenOpenNextPage$1$1`
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.RunnableDisposable
import io.reactivex.internal.disposables.DisposableHelper
import io.reactivex.internal.schedulers.ExecutorScheduler.ExecutorWorker
import kotlin.jvm.internal.Ref

class AppRequestExecutorReplyRunnable : Runnable {
    /**
     * run() casts these fields to the types its classId branch expects, so fields that do not
     * match that branch fail with a cast exception when run.
     */
    @JvmField
    var mCallable: Any? = null
    @JvmField
    var mConsumer: Any? = null
    @JvmField
    var mHandler: Any? = null

    // Selects which of the merged tasks run() performs
    @JvmField
    val classId: Int

    constructor() {
        this.classId = 0
    }

    constructor(callable: Any?, consumer:  Any?, handler:  Any?,classId: Int) {
        this.classId = classId
        this.mCallable = callable
        this.mConsumer = consumer
        this.mHandler = handler
    }

    /**
     * Always takes run()'s else branch; note the worker goes into mHandler, unlike the argument
     * order of the general constructor.
     */
    constructor(handler: ExecutorWorker, callable: RunnableDisposable, consumer: Runnable) {
        this.classId = 3
        this.mHandler = handler
        this.mCallable = callable
        this.mConsumer = consumer
    }

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (this.classId) {
            0 -> {

                var result: Any?
                try {
                    // An exception from call() is swallowed and null is posted instead, so the
                    // consumer still receives a reply.
                    result = (this.mCallable as `FontRequestWorker$1`).call()
                } catch (e: Exception) {
                    result = null
                }
                val consumer2 = this.mConsumer as `FontRequestWorker$2`
                (this.mHandler as Handler).post(`CallbackWithHandler$1`(consumer2, result, false, 2))
            }
            1 -> {
                val mCallable = this.mCallable as Ref.ObjectRef<Any?>
                val mObserverRef = mCallable.element as Function0<*>?
                mObserverRef?.invoke()
                // Cleared after the call so this reference cannot run the function a second time.
                mCallable.element = null

                val mView = this.mConsumer as View
                val attachment = (this.mHandler as Ref.ObjectRef<*>).element
                    ?: throw UninitializedPropertyAccessException("lateinit property attachment has not been initialized")
                mView.removeOnAttachStateChangeListener(attachment as View.OnAttachStateChangeListener)
            }
            2 -> {
                val mActivity = this.mHandler as PermissionActivity
                val mView = this.mCallable as View
                val observer = mView.viewTreeObserver;
                // ViewTreeObserver methods throw IllegalStateException once the observer is no
                // longer alive, hence this check.
                if (observer.isAlive) {
                    val draw2 = this.mConsumer as `PermissionActivity$showLauncherFrameThenOpenNextPage$1$1`
                    observer.removeOnDrawListener(draw2)
                }

                // True only while the activity is neither finishing nor destroyed, so the next
                // page is opened only from a live activity.
                val finishBefore = !(mActivity.isFinishing || mActivity.isDestroyed)

                if (finishBefore) {
                    mActivity.openNextPageAfterPermission()
                }
            }
            else -> {
                val mTask = this.mCallable as RunnableDisposable
                val d1: Disposable = (this.mHandler as ExecutorWorker).schedule(this.mConsumer as Runnable)
                // replace() sets the new disposable without disposing the one it displaces.
                DisposableHelper.replace(mTask, d1)
            }
        }
    }
}
