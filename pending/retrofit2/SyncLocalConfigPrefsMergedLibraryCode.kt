/*
 * Gathers several unrelated adapters behind two untyped fields, target and owner, whose contents
 * depend on the constructor used: a linked queue with separate consumer and producer node
 * references, two lists, a thread pool with a map, a handler with five per-index executors, or a
 * Retrofit call paired with its callback. Each method casts these fields to the type it needs, so
 * a method called on an instance built for another role throws ClassCastException. On the network
 * path, okhttp3 callbacks parse the response through the Retrofit call and report to the Retrofit
 * callback. On the queue path, poll and clear advance the consumer reference along linked nodes.
 */
package retrofit2

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import androidx.appcompat.widget.`Toolbar$2`
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.bumptech.glide.`GlideBuilder$1`
import com.bumptech.glide.load.engine.ResourceRecycler
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.sync.model.SyncChannelType
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.model.SyncMasterState
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.liulishuo.filedownloader.message.MessageSnapshotThreadPool.FlowSingleExecutor
import com.liulishuo.filedownloader.services.FDServiceSeparateHandler
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import io.reactivex.internal.disposables.DisposableHelper
import io.reactivex.internal.observers.ConsumerSingleObserver
import io.reactivex.internal.queue.MpscLinkedQueue.LinkedQueueNode
import java.io.IOException
import java.lang.reflect.Field
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicReference
import okio.Okio
import org.json.JSONObject

class SyncLocalConfigPrefsMergedLibraryCode : OnApplyWindowInsetsListener, SingleObserver<Any>, CallAdapter<Any?, Any?>, okhttp3.Callback {
    override fun adapt(call: Call<Any?>): Any? {
        // With no executor in owner, the call is returned unwrapped; otherwise Retrofit's
        // ExecutorCallbackCall delivers its callbacks through that executor.
        val executor = owner as Executor?
        if (executor == null) {
            return call
        }
        return DefaultCallAdapterFactory.ExecutorCallbackCall(executor, call)
    }

    override fun responseType(): Type = target as Type

    /**
     * Queues a Toolbar$2 task holding this instance and the event on the pool in target; execute
     * returns before the task runs.
     */
    fun asyncPublishInNewThread(event: `GlideBuilder$1`) {
        (target as ThreadPoolExecutor).execute(`Toolbar$2`(this, event))
    }

    // 持续取出元素，直到消费端节点追上生产端节点。
    fun clear() {
        // poll runs before each comparison, so one element is always taken before the positions
        // are checked; the loop also stops as soon as poll returns null.
        while (poll() != null &&
                (owner as AtomicReference<*>).get() !== (target as AtomicReference<*>).get()) {
        }
    }

    // 无锁队列：取出消费端下一个节点的值；生产端已前移但链接尚未可见时自旋等待。
    @Suppress("UNCHECKED_CAST")
    fun poll(): Any? {
        // The consumer reference points at a node whose value was already taken, and the next
        // element is in the node linked after it.
        val consumerRef = owner as AtomicReference<LinkedQueueNode<Any?>>
        val consumerNode = consumerRef.get()
        val nextNode = consumerNode.get()
        if (nextNode != null) {
            val value = nextNode.value
            // Clearing the value lets this node become the new consumed position without keeping
            // the element reachable.
            nextNode.value = null
            consumerRef.lazySet(nextNode)
            return value
        }
        // When the consumer equals the producer the queue is empty and null is returned; otherwise
        // a producer has moved ahead but its link is not yet visible.
        if (consumerNode !== (target as AtomicReference<*>).get()) {
            while (true) {
                // Busy-waits with no timeout, re-reading the link until it becomes visible.
                val node = consumerNode.get() ?: continue
                val value = node.value
                node.value = null
                consumerRef.lazySet(node)
                return value
            }
        }
        return null
    }

    override fun onApplyWindowInsets(view: View, compat: WindowInsetsCompat): WindowInsetsCompat {
        val impl = compat.mImpl
        val recycler = target as ResourceRecycler
        val calculator = owner as MemorySizeCalculator
        val bitmapPoolSize = calculator.bitmapPoolSize
        val memoryCacheSize = calculator.memoryCacheSize
        val arrayPoolSize = calculator.arrayPoolSize
        val isRecycling = recycler.isRecycling
        // insetTop is updated on every call; the other handler fields change only when their flags
        // are set.
        val handler = recycler.handler as BottomSheetBehavior<*>
        handler.insetTop = compat.getSystemWindowInsetTop()
        val accessibilityDelegateField: Field? = ViewCompat.sAccessibilityDelegateField
        // Layout direction 1 is right-to-left, which swaps the extra amount added on the left and
        // right edges.
        val isRtl = view.layoutDirection == 1
        var paddingBottom = view.paddingBottom
        var paddingLeft = view.paddingLeft
        var paddingRight = view.paddingRight
        val paddingBottomSystemWindowInsets = handler.paddingBottomSystemWindowInsets
        // A side's padding is replaced only when its flag is set, and top padding is kept.
        // Example: left flag set, left-to-right, left inset 24 and bitmapPoolSize 8 give
        // paddingLeft 32.
        if (paddingBottomSystemWindowInsets) {
            val insetBottom = impl.getSystemWindowInsets().bottom
            handler.insetBottom = insetBottom
            paddingBottom = insetBottom + arrayPoolSize
        }
        if (handler.paddingLeftSystemWindowInsets) {
            val extra = if (isRtl) memoryCacheSize else bitmapPoolSize
            paddingLeft = impl.getSystemWindowInsets().left + extra
        }
        if (handler.paddingRightSystemWindowInsets) {
            val extra = if (isRtl) bitmapPoolSize else memoryCacheSize
            paddingRight = impl.getSystemWindowInsets().right + extra
        }
        view.setPadding(paddingLeft, view.paddingTop, paddingRight, paddingBottom)
        if (isRecycling) {
            handler.gestureInsetBottom = impl.getMandatorySystemGestureInsets().bottom
        }
        // The peek height is recomputed only when the bottom inset or the gesture inset was read;
        // either way the insets are returned as received.
        if (!paddingBottomSystemWindowInsets && !isRecycling) {
            return compat
        }
        handler.updatePeekHeight()
        return compat
    }

    @Suppress("UNCHECKED_CAST")
    override fun onError(e: Throwable) {
        (owner as SingleObserver<Any>).onError(e)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onFailure(call: okhttp3.Call, e: IOException) {
        // Exceptions thrown by the callback do not reach OkHttp: throwIfFatal rethrows fatal
        // errors and prints the rest.
        try {
            (target as Callback<Any?>).onFailure(owner as OkHttpCall<Any?>, e)
        } catch (t: Throwable) {
            Utils.throwIfFatal(t)
            t.printStackTrace()
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
        val callback = target as Callback<Any?>
        val retrofitCall = owner as OkHttpCall<Any?>
        // A parse failure goes to onFailure followed by an early return, so for a given response
        // the callback receives onFailure or onResponse but not both.
        val parsed = try {
            retrofitCall.parseResponse(response)
        } catch (e: Throwable) {
            Utils.throwIfFatal(e)
            try {
                callback.onFailure(retrofitCall, e)
            } catch (t: Throwable) {
                Utils.throwIfFatal(t)
                t.printStackTrace()
            }
            return
        }
        try {
            callback.onResponse(retrofitCall, parsed)
        } catch (t: Throwable) {
            Utils.throwIfFatal(t)
            t.printStackTrace()
        }
    }

    override fun onSubscribe(disposable: Disposable) {
        // DisposableHelper.replace stores the disposable in target's slot without disposing a
        // previous one.
        DisposableHelper.replace(target as ConsumerSingleObserver<*>, disposable)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onSuccess(value: Any) {
        (owner as SingleObserver<Any>).onSuccess(value)
    }

    @JvmField
    val target: Any?

    @JvmField
    val owner: Any?

    constructor(mode: Int) {
        // Mode 6 builds the queue for poll and clear, mode 7 two empty lists, and any other value
        // the pool used by asyncPublishInNewThread plus a map.
        when (mode) {
            6 -> {
                val producerRef = AtomicReference<LinkedQueueNode<Any?>>()
                target = producerRef
                val consumerRef = AtomicReference<LinkedQueueNode<Any?>>()
                owner = consumerRef
                val node = LinkedQueueNode<Any?>()
                // Both references start at one shared empty node, so poll returns null until a
                // node is linked after it.
                consumerRef.lazySet(node)
                producerRef.getAndSet(node)
            }
            7 -> {
                target = ArrayList<Any?>()
                owner = ArrayList<Any?>()
            }
            else -> {
                target = Okio.newDefaultThreadPool(10, "EventPool")
                owner = HashMap<Any?, Any?>()
            }
        }
    }

    constructor(handler: FDServiceSeparateHandler) {
        owner = handler
        val executors = ArrayList<Any?>()
        target = executors
        // Each executor is given this instance and its index, 0 to 4, so the list position matches
        // the index.
        for (i in 0 until 5) {
            executors.add(FlowSingleExecutor(this, i))
        }
    }

    /**
     * onFailure and onResponse cast owner and target back to these two types.
     */
    constructor(call: OkHttpCall<*>, callback: Callback<*>) {
        owner = call
        target = callback
    }

}
