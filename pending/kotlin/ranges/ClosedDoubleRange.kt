@file:JvmName("AppClosedDoubleRange")

package kotlin.ranges

import android.app.AppOpsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.AssetFileDescriptor
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.Process
import android.text.TextUtils
import android.view.View
import android.widget.EdgeEffect
import androidx.collection.internal.Lock
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.lazy.grid.LazyGridMeasuredItem
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.collection.MutableVector
import androidx.compose.runtime.saveable.AutoSaver
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.SaveableHolder
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.AndroidCanvas
import androidx.compose.ui.graphics.AndroidImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.node.DelegatingNode
import androidx.compose.ui.node.HitTestResultKt
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.node.SemanticsModifierNode
import androidx.compose.ui.node.UiApplier
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.unit.DensityWithConverter
import androidx.compose.ui.unit.LinearFontScaleConverter
import androidx.compose.ui.unit.fontscaling.FontScaleConverterFactory
import androidx.core.app.AppOpsManagerCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.os.HandlerCompat
import androidx.core.view.MenuHostHelper
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.widget.EdgeEffectCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.room.InvalidationTracker
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.asm.ByteVector
import com.alibaba.fastjson.util.`TypeUtils$1`
import com.bumptech.glide.Glide
import com.bumptech.glide.`GlideBuilder$1`
import com.bumptech.glide.Registry
import com.bumptech.glide.gifdecoder.StandardGifDecoder
import com.bumptech.glide.integration.okhttp3.OkHttpGlideModule
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.data.`DataRewinderRegistry$1`
import com.bumptech.glide.load.data.InputStreamRewinder
import com.bumptech.glide.load.model.AssetUriLoader
import com.bumptech.glide.load.model.ByteBufferEncoder
import com.bumptech.glide.load.model.DataUrlLoader
import com.bumptech.glide.load.model.FileLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.MediaStoreFileLoader
import com.bumptech.glide.load.model.ResourceLoader
import com.bumptech.glide.load.model.UnitModelLoader
import com.bumptech.glide.load.model.UriLoader
import com.bumptech.glide.load.model.stream.QMediaStoreUriLoader
import com.bumptech.glide.load.model.stream.UrlLoader
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder
import com.bumptech.glide.load.resource.bitmap.ByteBufferBitmapDecoder
import com.bumptech.glide.load.resource.bitmap.ByteBufferBitmapImageDecoderResourceDecoder
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser
import com.bumptech.glide.load.resource.bitmap.Downsampler
import com.bumptech.glide.load.resource.bitmap.ExifInterfaceImageHeaderParser
import com.bumptech.glide.load.resource.bitmap.StreamBitmapDecoder
import com.bumptech.glide.load.resource.bitmap.VideoDecoder
import com.bumptech.glide.load.resource.drawable.AnimatedImageDecoder
import com.bumptech.glide.load.resource.drawable.ResourceDrawableDecoder
import com.bumptech.glide.load.resource.file.FileDecoder
import com.bumptech.glide.load.resource.gif.ByteBufferGifDecoder
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.load.resource.gif.GifFrameResourceDecoder
import com.bumptech.glide.load.resource.gif.StreamGifDecoder
import com.bumptech.glide.load.resource.transcode.UnitTranscoder
import com.elvishew.xlog.Logger
import com.selvero.xyxpos.ad.ui.AdRuntimePlaylistCache
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.goods.GoodsInfoCacheSnapshot
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryMode
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportItem
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.member.MemUserEntity
import com.selvero.xyxpos.core.data.member.MemberProfileRequestStore
import com.selvero.xyxpos.core.data.member.MemberRemoteRepository
import com.selvero.xyxpos.core.data.order.AutoTableClearTask
import com.selvero.xyxpos.core.data.order.MutationSqlPlan
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.order.OrderCurrentPricingItems
import com.selvero.xyxpos.core.data.order.OrderFlowConfigEntity
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.order.OrderMoneyCalculationContext
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.payment.OrderPaymentChannelSnapshot
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.payment.QrisPendingSession
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.core.data.payment.RoomPaymentCreationIntentPersistence
import com.selvero.xyxpos.core.data.payment.ScanPaymentQueryStatus
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore
import com.selvero.xyxpos.core.device.CoreLocalDeviceBindingInfo
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.ordersystem.PosApplication
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.ordersystem.device.toBackendDeviceType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import java.io.File
import java.io.InputStream
import java.math.BigDecimal
import java.net.URL
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import kotlin.math.MathKt
import org.json.JSONArray

@JvmField
var _error: ImageVector? = null

@JvmField
var _folder: ImageVector? = null

@Volatile
@JvmField
var cachedPlaylist: AdRuntimePlaylistCache.ScopedPlaylist? = null

@JvmField
var canvas: AndroidCanvas? = null

@JvmField
var canvasDrawScope: CanvasDrawScope? = null

@JvmField
var imageBitmap: AndroidImageBitmap? = null

fun Density(context: Context): DensityWithConverter {
    val fontScale = context.resources.configuration.fontScale
    val converter = FontScaleConverterFactory.forScale(fontScale)
    return DensityWithConverter(
        context.resources.displayMetrics.density,
        fontScale,
        converter ?: LinearFontScaleConverter(fontScale)
    )
}

fun SemanticsNode(layoutNode: LayoutNode, mergingEnabled: Boolean): SemanticsNode {
    val first: Modifier.Node = layoutNode.nodes.head
    var head: Modifier.Node? = first
    var outerSemantics: Modifier.Node? = null
    // 8 is the node kind mask of semantics modifiers
    if ((first.aggregateChildKindSet and 8) != 0) {
        search@ while (head != null) {
            if ((head.kindSet and 8) != 0) {
                var node: Modifier.Node? = head
                var stack: MutableVector<Modifier.Node>? = null
                while (node != null) {
                    if (node is SemanticsModifierNode) {
                        outerSemantics = node
                        break@search
                    }
                    // A delegate chain with exactly one semantics delegate is entered directly.
                    // With several, all of them go on a stack, which is allocated only then.
                    if ((node.kindSet and 8) != 0 && node is DelegatingNode) {
                        var delegate = node.delegate
                        var count = 0
                        while (delegate != null) {
                            if ((delegate.kindSet and 8) != 0) {
                                count++
                                if (count == 1) {
                                    node = delegate
                                } else {
                                    if (stack == null) {
                                        stack = MutableVector(16)
                                    }
                                    if (node != null) {
                                        stack.add(node)
                                        node = null
                                    }
                                    stack.add(delegate)
                                }
                            }
                            delegate = delegate.child
                        }
                        // Continuing skips the stack step, since node already holds the single
                        // delegate.
                        if (count == 1) {
                            continue
                        }
                    }
                    node = HitTestResultKt.`_access$pop`(stack)
                }
            }
            if ((head.aggregateChildKindSet and 8) == 0) {
                break
            }
            head = head.child
        }
    }
    // This cast throws when the layout node has no SemanticsModifierNode, so callers must only
    // pass nodes that carry semantics.
    val semanticsNode = (outerSemantics as SemanticsModifierNode).node
    return SemanticsNode(
        semanticsNode,
        mergingEnabled,
        layoutNode,
        layoutNode.semanticsConfiguration ?: SemanticsConfiguration()
    )
}

/**
 * Packs width into the high 32 bits and height into the low 32 bits of one Long. Size(1f, 2f)
 * gives 0x3F800000_40000000. The mask on height keeps a negative value's sign extension from
 * overwriting the width half: -1f has bits 0xBF800000, which unmasked would widen to
 * 0xFFFFFFFF_BF800000.
 */
fun Size(width: Float, height: Float): Size =
    Size((width.toRawBits().toLong() shl 32) or (height.toRawBits().toLong() and 0xFFFFFFFFL))

fun acceptedVersion(
    database: CoreRoomDatabase,
    shopId: Long,
    type: String,
    targetId: Long,
    specId: Long,
    authority: GoodsInventoryWriteAuthority,
): Int {
    ShopDataScope.requireUnchanged(shopId)
    require(authority is GoodsInventoryWriteAuthority.ServingMaster && authority.shopId == shopId)
    // This must build the same key as row(), from the same shop, target, spec and type, or the
    // version is never found.
    val raw = database.coreKeyValueDao().getByKey(key(shopId, targetId, specId, type))
        ?.value ?: return 0
    val node = JSON.parseObject(raw)
        ?: return 0
    // A stored version counts only while the same leader, epoch and lease still hold it. A row
    // written under any other authority reads as 0, as does a missing row or a null parse.
    return if (node.getString("leaderSn") == authority.leaderSn &&
        node.getLongValue("epoch") == authority.revision &&
        node.getString("leaseId") == authority.proofDigest
    ) {
        node.getIntValue("version")
    } else {
        0
    }
}

fun boolean(value: Any?, field: String): Boolean? {
    // Null is allowed and returned as null. Any non-Boolean, such as the string "true", throws.
    require(value == null || value is Boolean) { "Invalid sync boolean field=$field value=$value" }
    return value as Boolean?
}

fun captureResetIndexedRecords(
    preferences: SharedPreferences,
    indexKey: String?,
    prefixes: List<String>,
): LinkedHashMap<String, String> {
    val all = preferences.all
    val ids = preferences.getStringSet(indexKey, emptySet()) ?: emptySet()
    // The LinkedHashMap keeps the index set's iteration order, so clearing visits ids in capture
    // order.
    return ids.associateWithTo(LinkedHashMap()) { id -> encodeResetIndexedRecord(all, id, prefixes) }
}

fun checkSelfPermission(context: Context, permission: String?): Int {
    if (permission == null) {
        throw NullPointerException("permission must be non-null")
    }
    // Below API 33 POST_NOTIFICATIONS is not a runtime permission, so the answer is whether
    // notifications are enabled. 0 means granted and -1 denied.
    if (Build.VERSION.SDK_INT < 33 && TextUtils.equals("android.permission.POST_NOTIFICATIONS", permission)) {
        return if (NotificationManagerCompat.Api24Impl.areNotificationsEnabled(
                NotificationManagerCompat(context).mNotificationManager
            )
        ) 0 else -1
    }
    return context.checkPermission(permission, Process.myPid(), Process.myUid())
}

/**
 * Clears the indexed records whose stored values are gone or still equal the captured snapshot.
 */
fun clearResetIndexedRecords(
    preferences: SharedPreferences,
    snapshots: LinkedHashMap<String, String>,
    indexKey: String?,
    prefixes: List<String>,
): Boolean {
    val all = preferences.all
    val clearable = LinkedHashMap<String, String>()
    entries@ for ((id, snapshot) in snapshots) {
        // When no prefixed key remains for an id, its record is already gone and the id is cleared
        // from the index without any comparison.
        if (prefixes.any { prefix -> all.containsKey(prefix + id) }) {
            val array = JSONArray(snapshot)
            val fields = (0 until array.length()).map { index -> array.getJSONArray(index).getString(0) }
            // A snapshot with repeated fields, or with a field outside prefixes, throws
            // IllegalStateException before any edit is made, so nothing is committed.
            check(fields.distinct().size == fields.size && fields.all { field -> field in prefixes }) {
                "\u8865\u62a5\u6e05\u7406\u5feb\u7167\u5b57\u6bb5\u7ec4\u65e0\u6548 id=$id snapshot=$snapshot"
            }
            // a value written after the snapshot keeps the record
            if ((prefixes - fields.toSet()).any { prefix -> all.containsKey(prefix + id) }) {
                continue@entries
            }
            // The current values are re-encoded in the snapshot's own field order. Any changed
            // value, type or presence keeps the record.
            if (encodeResetIndexedRecord(all, id, fields) != snapshot) {
                continue@entries
            }
        }
        clearable[id] = snapshot
    }
    val cleared = clearable.keys
    val editor = preferences.edit()
        .putStringSet(indexKey, (preferences.getStringSet(indexKey, emptySet()) ?: emptySet()) - cleared)
    for (id in cleared) {
        for (prefix in prefixes) {
            editor.remove(prefix + id)
        }
    }
    // commit writes synchronously and returns whether the write succeeded. With no snapshots, the
    // index is rewritten unchanged.
    return editor.commit()
}

fun computeScrollExtent(
    state: RecyclerView.State,
    orientation: InvalidationTracker.Observer,
    startChild: View?,
    endChild: View?,
    layoutManager: RecyclerView.LayoutManager,
    smoothScrollbarEnabled: Boolean,
): Int {
    // With no children, no items or a missing edge child, the scrollbar reports 0.
    if (layoutManager.childCount == 0 || state.itemCount == 0 || startChild == null || endChild == null) {
        return 0
    }
    if (!smoothScrollbarEnabled) {
        return Math.abs(
            RecyclerView.LayoutManager.getPosition(startChild) - RecyclerView.LayoutManager.getPosition(endChild)
        ) + 1
    }
    val extend = orientation.getDecoratedEnd(endChild) - orientation.getDecoratedStart(startChild)
    // The extent is capped at the visible space. Without smooth scrolling it counts items instead:
    // positions 10 and 12 give 3.
    return Math.min(orientation.totalSpace, extend)
}

fun computeScrollOffset(
    state: RecyclerView.State,
    orientation: InvalidationTracker.Observer,
    startChild: View?,
    endChild: View?,
    layoutManager: RecyclerView.LayoutManager,
    smoothScrollbarEnabled: Boolean,
    reverseLayout: Boolean,
): Int {
    if (layoutManager.childCount == 0 || state.itemCount == 0 || startChild == null || endChild == null) {
        return 0
    }
    val minPosition = Math.min(
        RecyclerView.LayoutManager.getPosition(startChild),
        RecyclerView.LayoutManager.getPosition(endChild)
    )
    val maxPosition = Math.max(
        RecyclerView.LayoutManager.getPosition(startChild),
        RecyclerView.LayoutManager.getPosition(endChild)
    )
    val itemsBefore = if (reverseLayout) {
        // In reverse layout the items counted are those after the last visible position. With
        // itemCount 30 and maxPosition 12, that is 30 - 12 - 1 = 17.
        Math.max(0, state.itemCount - maxPosition - 1)
    } else {
        Math.max(0, minPosition)
    }
    if (!smoothScrollbarEnabled) {
        return itemsBefore
    }
    val laidOutArea = Math.abs(orientation.getDecoratedEnd(endChild) - orientation.getDecoratedStart(startChild))
    val itemRange = Math.abs(
        RecyclerView.LayoutManager.getPosition(startChild) - RecyclerView.LayoutManager.getPosition(endChild)
    ) + 1
    // The offset is the items before the first visible one times the average item size, plus how
    // far that item has scrolled past the start padding. With 10 items before, 100 px per item,
    // padding 0 and a start at -20, this gives 1000 + 20 = 1020.
    return Math.round(
        itemsBefore * (laidOutArea.toFloat() / itemRange) +
            (orientation.startAfterPadding - orientation.getDecoratedStart(startChild))
    )
}

fun computeScrollRange(
    state: RecyclerView.State,
    orientation: InvalidationTracker.Observer,
    startChild: View?,
    endChild: View?,
    layoutManager: RecyclerView.LayoutManager,
    smoothScrollbarEnabled: Boolean,
): Int {
    if (layoutManager.childCount == 0 || state.itemCount == 0 || startChild == null || endChild == null) {
        return 0
    }
    if (!smoothScrollbarEnabled) {
        return state.itemCount
    }
    val laidOutArea = orientation.getDecoratedEnd(endChild) - orientation.getDecoratedStart(startChild)
    val laidOutRange = Math.abs(
        RecyclerView.LayoutManager.getPosition(startChild) - RecyclerView.LayoutManager.getPosition(endChild)
    ) + 1
    // The range scales the visible average to all items. 300 px over 3 visible items with 30 items
    // in total gives 3000.
    return (laidOutArea.toFloat() / laidOutRange * state.itemCount).toInt()
}

fun createAndInitRegistry(
    glide: Glide,
    manifestModules: List<OkHttpGlideModule>,
    annotationGeneratedModule: HandlerCompat?,
): Registry {
    val bitmapPool = glide.bitmapPool
    val arrayPool = glide.arrayPool
    val glideContext = glide.glideContext
    val context = glideContext.applicationContext
    val glideExperiments = glideContext.experiments
    val registry = Registry()
    val defaultParser = DefaultImageHeaderParser()
    val parserRegistry = registry.imageHeaderParserRegistry
    // Parsers are added in order and tried in that order, so the default parser comes before the
    // EXIF parser added on API 27 and up.
    synchronized(parserRegistry) {
        parserRegistry.namesAndValues.add(defaultParser)
    }
    if (Build.VERSION.SDK_INT >= 27) {
        val exifParser = ExifInterfaceImageHeaderParser()
        val exifParserRegistry = registry.imageHeaderParserRegistry
        synchronized(exifParserRegistry) {
            exifParserRegistry.namesAndValues.add(exifParser)
        }
    }

    val resources = context.resources
    val imageHeaderParsers = registry.imageHeaderParsers
    val byteBufferGifDecoder =
        ByteBufferGifDecoder(
            context,
            imageHeaderParsers,
            bitmapPool,
            arrayPool
        )
    val videoDecoder = VideoDecoder(
        bitmapPool,
        `GlideBuilder$1`(15)
    )
    val downsampler =
        Downsampler(
            registry.imageHeaderParsers,
            resources.displayMetrics,
            bitmapPool,
            arrayPool
        )
    val byteBufferBitmapDecoder: ResourceDecoder<ByteBuffer, Bitmap>
    val streamBitmapDecoder: ResourceDecoder<InputStream, Bitmap>
    // Bitmap decoding uses the branch below only on API 28 and up when the experiment set contains
    // this key. Otherwise both inputs share one downsampler.
    if (Build.VERSION.SDK_INT >= 28 &&
        (glideExperiments.mMenuProviders as Map<*, *>).containsKey(HandlerCompat::class.java)
    ) {
        streamBitmapDecoder =
            ByteBufferBitmapImageDecoderResourceDecoder(1)
        byteBufferBitmapDecoder =
            ByteBufferBitmapImageDecoderResourceDecoder(0)
    } else {
        byteBufferBitmapDecoder =
            ByteBufferBitmapDecoder(downsampler, 0)
        streamBitmapDecoder =
            StreamBitmapDecoder(
                downsampler,
                0,
                arrayPool
            )
    }
    if (Build.VERSION.SDK_INT >= 28) {
        registry.append(
            "Animation",
            InputStream::class.java,
            Drawable::class.java,
            AnimatedImageDecoder.StreamAnimatedImageDecoder(
                Logger(
                    imageHeaderParsers,
                    21,
                    arrayPool
                ),
                0
            )
        )
        registry.append(
            "Animation",
            ByteBuffer::class.java,
            Drawable::class.java,
            AnimatedImageDecoder.StreamAnimatedImageDecoder(
                Logger(
                    imageHeaderParsers,
                    21,
                    arrayPool
                ),
                1
            )
        )
    }
    val resourceDrawableDecoder =
        ResourceDrawableDecoder(context)
    val bitmapEncoder =
        BitmapEncoder(
            arrayPool
        )
    val bitmapBytesTranscoder = ByteVector(9)
    val gifDrawableBytesTranscoder =
        UnitTranscoder(1)
    val contentResolver = context.contentResolver
    registry.append(ByteBuffer::class.java, ByteBufferEncoder(0))
    registry.append(InputStream::class.java, MenuHostHelper(arrayPool, 21))
    // Within a bucket, entries appended earlier are tried first for the same source and result
    // types, so moving these lines changes which decoder wins.
    registry.append("Bitmap", ByteBuffer::class.java, Bitmap::class.java, byteBufferBitmapDecoder)
    registry.append("Bitmap", InputStream::class.java, Bitmap::class.java, streamBitmapDecoder)
    val fingerprint = Build.FINGERPRINT
    if ("robolectric" != fingerprint) {
        registry.append(
            "Bitmap",
            ParcelFileDescriptor::class.java,
            Bitmap::class.java,
            ByteBufferBitmapDecoder(downsampler, 1)
        )
    }
    registry.append(
        "Bitmap",
        AssetFileDescriptor::class.java,
        Bitmap::class.java,
        VideoDecoder(bitmapPool, Lock())
    )
    registry.append(
        "Bitmap",
        ParcelFileDescriptor::class.java,
        Bitmap::class.java,
        videoDecoder
    )
    val unitFactory = UnitModelLoader.Factory.FACTORY
    registry.append(Bitmap::class.java, Bitmap::class.java, unitFactory)
    registry.append("Bitmap", Bitmap::class.java, Bitmap::class.java, FileDecoder(1))
    registry.append(Bitmap::class.java, bitmapEncoder)
    registry.append(
        "BitmapDrawable", ByteBuffer::class.java, BitmapDrawable::class.java,
        StreamBitmapDecoder(resources, byteBufferBitmapDecoder)
    )
    registry.append(
        "BitmapDrawable", InputStream::class.java, BitmapDrawable::class.java,
        StreamBitmapDecoder(resources, streamBitmapDecoder)
    )
    registry.append(
        "BitmapDrawable", ParcelFileDescriptor::class.java, BitmapDrawable::class.java,
        StreamBitmapDecoder(resources, videoDecoder)
    )
    registry.append(BitmapDrawable::class.java, Logger(bitmapPool, 20, bitmapEncoder))
    registry.append(
        "Animation",
        InputStream::class.java,
        GifDrawable::class.java,
        StreamGifDecoder(
            imageHeaderParsers,
            byteBufferGifDecoder,
            arrayPool
        )
    )
    registry.append("Animation", ByteBuffer::class.java, GifDrawable::class.java, byteBufferGifDecoder)
    registry.append(GifDrawable::class.java, Lock())
    registry.append(StandardGifDecoder::class.java, StandardGifDecoder::class.java, unitFactory)
    registry.append(
        "Bitmap",
        StandardGifDecoder::class.java,
        Bitmap::class.java,
        GifFrameResourceDecoder(bitmapPool)
    )
    registry.append("legacy_append", Uri::class.java, Drawable::class.java, resourceDrawableDecoder)
    registry.append(
        "legacy_append", Uri::class.java, Bitmap::class.java,
        StreamBitmapDecoder(resourceDrawableDecoder, 2, bitmapPool)
    )
    registry.register(`DataRewinderRegistry$1`(2))
    registry.append(File::class.java, ByteBuffer::class.java, UnitModelLoader.Factory(3))
    registry.append(File::class.java, InputStream::class.java, FileLoader.StreamFactory(ByteBufferEncoder(5)))
    registry.append("legacy_append", File::class.java, File::class.java, FileDecoder(0))
    registry.append(
        File::class.java, ParcelFileDescriptor::class.java,
        FileLoader.StreamFactory(ByteBufferEncoder(4))
    )
    registry.append(File::class.java, File::class.java, unitFactory)
    registry.register(InputStreamRewinder.Factory(arrayPool))
    if ("robolectric" != fingerprint) {
        registry.register(`DataRewinderRegistry$1`(1))
    }
    val resourceStreamFactory = MediaStoreFileLoader.Factory(context, 3)
    val resourceFileDescriptorFactory = MediaStoreFileLoader.Factory(context, 1)
    val resourceDrawableFactory = MediaStoreFileLoader.Factory(context, 2)
    // Both int.class and Integer.class are registered, because a resource id model may arrive as
    // either a primitive or a boxed int.
    registry.append(Int::class.java, InputStream::class.java, resourceStreamFactory)
    registry.append(Int::class.javaObjectType, InputStream::class.java, resourceStreamFactory)
    registry.append(Int::class.java, AssetFileDescriptor::class.java, resourceFileDescriptorFactory)
    registry.append(Int::class.javaObjectType, AssetFileDescriptor::class.java, resourceFileDescriptorFactory)
    registry.append(Int::class.java, Drawable::class.java, resourceDrawableFactory)
    registry.append(Int::class.javaObjectType, Drawable::class.java, resourceDrawableFactory)
    registry.append(Uri::class.java, InputStream::class.java, MediaStoreFileLoader.Factory(context, 5))
    registry.append(Uri::class.java, AssetFileDescriptor::class.java, MediaStoreFileLoader.Factory(context, 4))
    val uriStreamFactory = ResourceLoader.UriFactory(resources, 0)
    val uriFileDescriptorFactory = ResourceLoader.UriFactory(resources, 1)
    val uriInputStreamFactory = ResourceLoader.UriFactory(resources, 2)
    registry.append(Int::class.javaObjectType, Uri::class.java, uriStreamFactory)
    registry.append(Int::class.java, Uri::class.java, uriStreamFactory)
    registry.append(Int::class.javaObjectType, AssetFileDescriptor::class.java, uriFileDescriptorFactory)
    registry.append(Int::class.java, AssetFileDescriptor::class.java, uriFileDescriptorFactory)
    registry.append(Int::class.javaObjectType, InputStream::class.java, uriInputStreamFactory)
    registry.append(Int::class.java, InputStream::class.java, uriInputStreamFactory)
    registry.append(String::class.java, InputStream::class.java, DataUrlLoader.StreamFactory(0))
    registry.append(Uri::class.java, InputStream::class.java, DataUrlLoader.StreamFactory(0))
    registry.append(String::class.java, InputStream::class.java, UnitModelLoader.Factory(6))
    registry.append(String::class.java, ParcelFileDescriptor::class.java, UnitModelLoader.Factory(5))
    registry.append(String::class.java, AssetFileDescriptor::class.java, UnitModelLoader.Factory(4))
    registry.append(Uri::class.java, InputStream::class.java, AssetUriLoader.StreamFactory(context.assets, 0))
    registry.append(
        Uri::class.java,
        AssetFileDescriptor::class.java,
        AssetUriLoader.StreamFactory(context.assets, 1)
    )
    registry.append(Uri::class.java, InputStream::class.java, MediaStoreFileLoader.Factory(context, 6))
    registry.append(Uri::class.java, InputStream::class.java, MediaStoreFileLoader.Factory(context, 7))
    if (Build.VERSION.SDK_INT >= 29) {
        registry.append(
            Uri::class.java, InputStream::class.java,
            QMediaStoreUriLoader.InputStreamFactory(
                context,
                InputStream::class.java
            )
        )
        registry.append(
            Uri::class.java, ParcelFileDescriptor::class.java,
            QMediaStoreUriLoader.InputStreamFactory(
                context,
                ParcelFileDescriptor::class.java
            )
        )
    }
    registry.append(Uri::class.java, InputStream::class.java, UriLoader.StreamFactory(contentResolver, 0))
    registry.append(Uri::class.java, ParcelFileDescriptor::class.java, UriLoader.StreamFactory(contentResolver, 2))
    registry.append(Uri::class.java, AssetFileDescriptor::class.java, UriLoader.StreamFactory(contentResolver, 1))
    registry.append(Uri::class.java, InputStream::class.java, UnitModelLoader.Factory(7))
    registry.append(URL::class.java, InputStream::class.java, UrlLoader.StreamFactory(0))
    registry.append(Uri::class.java, File::class.java, MediaStoreFileLoader.Factory(context, 0))
    registry.append(GlideUrl::class.java, InputStream::class.java, DataUrlLoader.StreamFactory(2))
    registry.append(ByteArray::class.java, ByteBuffer::class.java, UnitModelLoader.Factory(1))
    registry.append(ByteArray::class.java, InputStream::class.java, UnitModelLoader.Factory(2))
    registry.append(Uri::class.java, Uri::class.java, unitFactory)
    registry.append(Drawable::class.java, Drawable::class.java, unitFactory)
    registry.append("legacy_append", Drawable::class.java, Drawable::class.java, FileDecoder(2))
    registry.register(Bitmap::class.java, BitmapDrawable::class.java, MenuHostHelper(resources, 23))
    registry.register(Bitmap::class.java, ByteArray::class.java, bitmapBytesTranscoder)
    registry.register(
        Drawable::class.java, ByteArray::class.java,
        UiApplier(bitmapPool, bitmapBytesTranscoder, gifDrawableBytesTranscoder, 25)
    )
    registry.register(GifDrawable::class.java, ByteArray::class.java, gifDrawableBytesTranscoder)
    val byteBufferVideoDecoder = VideoDecoder(bitmapPool, `TypeUtils$1`(14))
    registry.append("legacy_append", ByteBuffer::class.java, Bitmap::class.java, byteBufferVideoDecoder)
    registry.append(
        "legacy_append",
        ByteBuffer::class.java,
        BitmapDrawable::class.java,
        StreamBitmapDecoder(resources, byteBufferVideoDecoder)
    )
    for (module in manifestModules) {
        try {
            registry.replace(DataUrlLoader.StreamFactory(1))
        } catch (error: AbstractMethodError) {
            // AbstractMethodError is rethrown with the module class name so an incompatible module
            // fails clearly at startup.
            throw IllegalStateException(
                "Attempting to register a Glide v3 module. If you see this, you or one of"
                        + " your dependencies may be including Glide v3 even though you're using Glide v4."
                        + " You'll need to find and remove (or update) the offending dependency."
                        + " The v3 module name is: " + module.javaClass.name,
                error
            )
        }
    }
    // The generated module runs last, so its components are added after every default above.
    annotationGeneratedModule?.registerComponents(context, glide, registry)
    return registry
}

fun decodeAutoTableClearTasks(
    shopId: Long,
    stored: Set<String>,
    onInvalid: (String, Exception) -> Unit,
): Map<String, AutoTableClearTask> {
    // A non-positive shopId throws to the caller instead of going to onInvalid.
    require(shopId > 0L)
    return stored.mapNotNull { raw ->
        try {
            // A shop mismatch is reported through onInvalid like any decode error, and the entry
            // is dropped.
            val task = requireAutoTableClearTask(raw)
            require(task.shopId == shopId) {
                "\u81ea\u52a8\u6e05\u53f0\u4efb\u52a1\u5b58\u50a8\u5e97\u94fa\u4e0d\u5339\u914d expected=$shopId actual=${task.shopId}"
            }
            raw to task
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onInvalid(raw, e)
            null
        }
    }.toMap()
}

fun encodeResetIndexedRecord(values: Map<String, *>, id: String, prefixes: List<String>): String {
    val array = JSONArray()
    for (prefix in prefixes) {
        val value = values[prefix + id]
        // Only values SharedPreferences can hold as scalars are accepted. A Float or a string set
        // throws IllegalStateException.
        check(value == null || value is String || value is Long || value is Int || value is Boolean) {
            "\u8865\u62a5\u6e05\u7406\u5feb\u7167\u5b57\u6bb5\u7c7b\u578b\u65e0\u6548 key=$prefix$id value=$value"
        }
        // each field is stored as [prefix, value class, value]
        array.put(JSONArray().put(prefix).put(value?.javaClass?.name).put(value))
    }
    return array.toString()
}

fun fromOrder(
    order: OrderInfoEntity,
): OrderMoneyCalculationContext {
    return OrderMoneyCalculationContext(
        precision = order.currencyPoint,
        calculation = ShopCurrencyCalculation.Companion.resolve(order.currencyCalculation),
    )
}

fun generateCannotBeSavedErrorMessage(value: Any?): String =
    "$value cannot be saved using the current SaveableStateRegistry. " +
            "The default implementation only supports types which can be stored " +
            "inside the Bundle. Please consider implementing a custom Saver for this " +
            "class and pass it to rememberSaveable()."

val Size.center: Offset get() = Offset(width / 2f, height / 2f)

fun EdgeEffect.getDistance(): Float {
    return if (Build.VERSION.SDK_INT >= 31) {
        // Below API 31 an edge effect reports no stretch distance.
        EdgeEffectCompat.Api31Impl.getDistance(this)
    } else 0f
}

fun LayoutNode.getOuterMergingSemantics(): SemanticsModifierNode? {
    val first: Modifier.Node = nodes.head
    var head: Modifier.Node? = first
    var outerSemantics: Modifier.Node? = null
    // 8 is the node kind mask of semantics modifiers
    if ((first.aggregateChildKindSet and 8) != 0) {
        search@ while (head != null) {
            if ((head.kindSet and 8) != 0) {
                var node: Modifier.Node? = head
                var stack: MutableVector<Modifier.Node>? = null
                while (node != null) {
                    if (node is SemanticsModifierNode) {
                        // A semantics node that does not merge descendants ends the search of its
                        // branch. Its delegates are not searched.
                        if (node.shouldMergeDescendantSemantics) {
                            outerSemantics = node
                            break@search
                        }
                    } else if ((node.kindSet and 8) != 0 && node is DelegatingNode) {
                        var delegate = node.delegate
                        var count = 0
                        while (delegate != null) {
                            if ((delegate.kindSet and 8) != 0) {
                                count++
                                if (count == 1) {
                                    node = delegate
                                } else {
                                    if (stack == null) {
                                        stack = MutableVector(16)
                                    }
                                    if (node != null) {
                                        stack.add(node)
                                        node = null
                                    }
                                    stack.add(delegate)
                                }
                            }
                            delegate = delegate.child
                        }
                        if (count == 1) {
                            continue
                        }
                    }
                    node = HitTestResultKt.`_access$pop`(stack)
                }
            }
            if ((head.aggregateChildKindSet and 8) == 0) {
                break
            }
            head = head.child
        }
    }
    // Returns null when no merging semantics node is found.
    return outerSemantics as SemanticsModifierNode?
}

fun hasConfirmedDeskRemainder(requests: ArrayList<JSONObject>, index: Int, shopId: Long): Boolean {
    val request = requests.getOrNull(index)
    if (request == null || request.getString("kind") != "DESK") {
        return false
    }
    // Only orders before index count as settled, so a settlement that appears later in the list
    // does not confirm this desk request. An index out of range returns false.
    return isDerivedDeskRequest(request, settledOrders(shopId, requests.take(index)), shopId)
}

fun invalid(field: String, value: Any?, cause: RuntimeException?): IllegalArgumentException {
    return IllegalArgumentException("Invalid sync number field=$field value=$value", cause)
}

fun isDerivedDeskRequest(request: JSONObject, settledOrders: ArrayList<JSONObject>, shopId: Long): Boolean {
    if (request.getString("kind") != "DESK") {
        return false
    }
    val body = request.getJSONObject("body") ?: return false
    val desk = body.getJSONObject("desk") ?: return false
    val record = body.getJSONObject("record") ?: return false
    // A desk still dining counts only while its record's flow status is INIT or PAY. Otherwise it
    // must be waiting to be cleaned.
    val diningUnpaid = body.getString("status") == "DINING" &&
        setOf("INIT", "PAY").contains(record.getString("orderFlowStatus"))
    if (body.getString("status") != "TO_BE_CLEANED" && !diningUnpaid) {
        return false
    }
    val recordId = record.getLongValue("id")
    val deskId = desk.getLongValue("id")
    if (recordId <= 0L || deskId <= 0L ||
        record.getLongValue("deptId") != shopId ||
        desk.getLongValue("deptId") != shopId ||
        record.getLongValue("deskId") != deskId
    ) {
        return false
    }
    // The request is derived only when a settled order of the same shop points at this exact desk
    // record and desk.
    return settledOrders.any { order ->
        order.getLongValue("deptId") == shopId &&
            order.getString("orderStatus") == "SETTLE" &&
            order.getLongValue("deskRecordId") == recordId &&
            order.getLongValue("deskId") == deskId
    }
}

fun isSelfService(token: ShopDataScopeToken): Boolean {
    // The scope is checked before and after loading the binding, so a shop switch during the load
    // throws rather than returning an answer for the old shop.
    ShopDataScope.requireUnchanged(token)
    val provider = CoreDeviceOnlineStore.provider
    val info: CoreLocalDeviceBindingInfo? = if (provider != null) {
        val snapshot = DeviceBindingStore.loadStrictFieldSnapshot(provider.delegate as PosApplication)
        if (snapshot != null) {
            val localDeviceType = OrderSyncTaskService.currentLocalDeviceType()
            CoreLocalDeviceBindingInfo(
                snapshot.deviceId,
                snapshot.sn,
                snapshot.name,
                localDeviceType?.toBackendDeviceType(),
                snapshot.bind,
                OrderSyncTaskService.currentLocalIsHost(),
                snapshot.shopId,
                snapshot.isLocal,
            )
        } else {
            null
        }
    } else {
        null
    }
    ShopDataScope.requireUnchanged(token)
    // Binding info for another shop, no provider, or no stored snapshot all yield false.
    val localDeviceTypeCode = info?.takeIf { it.shopId == token.shopId }?.localDeviceTypeCode
    val type = localDeviceTypeCode?.let { BackendDeviceType.fromValue(it) }
    return type == BackendDeviceType.SELF_SERVICE
}

/**
 * Field order in the key is shop, type, target, spec, while the parameters are ordered shop,
 * target, spec, type.
 */
fun key(shopId: Long, targetId: Long, specId: Long, type: String): String =
    "inventory_replica_version:$shopId:$type:$targetId:$specId"

fun long(value: Any?, field: String): Long? {
    if (value == null) {
        return null
    }
    if (value is Long) {
        return value
    }
    // Double and Float are rejected even when integral, so 3.0 fails. Other Number types must
    // convert exactly: BigDecimal 12.0 gives 12, while 12.5, or anything above Long.MAX_VALUE,
    // throws through invalid().
    if (value is Int || value is Short || value is Byte) {
        return (value as Number).toLong()
    }
    if (value is Double || value is Float) {
        throw invalid(field, value, null)
    }
    if (value !is Number) {
        throw invalid(field, value, null)
    }
    return try {
        BigDecimal(value.toString()).longValueExact()
    } catch (e: ArithmeticException) {
        throw invalid(field, value, e)
    } catch (e: NumberFormatException) {
        throw invalid(field, value, e)
    }
}

fun marker(entity: GoodsInventoryEntity): CoreKeyValueEntity {
    val deptId = entity.deptId
    val request = GoodsInventoryMode.create(deptId, "confirmed_inventory", listOf(entity))
    // single() throws unless the request holds exactly one item. The key's require() rejects
    // targetId <= 0, specId < 0 or version <= 0.
    return CoreKeyValueEntity(key(deptId, request.items.single()), request.idempotencyKey)
}

fun mergePendingOrderIds(
    snapshot: String?,
    currentIds: List<Long>,
    shopId: Long,
    onInvalid: (String, Exception) -> Unit,
): List<Long> {
    return try {
        // Any failure is reported and falls back to the current ids alone. That covers unparsable
        // JSON, a snapshot for another shop, or a non-numeric id.
        require(snapshot == null || JSON.parseObject(snapshot).getLongValue("shopId") == shopId)
        pendingOrderIds(snapshot, currentIds)
    } catch (e: Exception) {
        onInvalid(snapshot ?: "", e)
        currentIds.distinct()
    }
}

fun obtainAndCheckReceiverPermission(context: Context): String {
    // The permission name is built from the package name, so the manifest must declare it under
    // that exact name.
    val permission =
        context.packageName + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION"
    val pid = Process.myPid()
    val uid = Process.myUid()
    var packageName: String? = context.packageName
    var result = -1
    // The permission must be granted to this app, and its app op, if it has one, must not be
    // denied. -2 marks a denied op, and any non-zero result throws.
    if (context.checkPermission(permission, pid, uid) != -1) {
        val op = AppOpsManagerCompat.Api23Impl.permissionToOp(permission)
        if (op == null) {
            result = 0
        } else {
            if (packageName == null) {
                val packages = context.packageManager.getPackagesForUid(uid)
                packageName = if (packages != null && packages.isNotEmpty()) packages[0] else null
            }
            if (packageName != null) {
                val opResult = if (Process.myUid() == uid && context.packageName == packageName) {
                    if (Build.VERSION.SDK_INT >= 29) {
                        val appOps = AppOpsManagerCompat.Api29Impl.getSystemService(context)
                        var checked = AppOpsManagerCompat.Api29Impl.checkOpNoThrow(
                            appOps, op, Binder.getCallingUid(), packageName
                        )
                        if (checked == 0) {
                            checked = AppOpsManagerCompat.Api29Impl.checkOpNoThrow(
                                appOps, op, uid, AppOpsManagerCompat.Api29Impl.getOpPackageName(context)
                            )
                        }
                        checked
                    } else {
                        AppOpsManagerCompat.Api23Impl.noteProxyOpNoThrow(
                            AppOpsManagerCompat.Api23Impl.getSystemService(context, AppOpsManager::class.java),
                            op,
                            packageName
                        )
                    }
                } else {
                    AppOpsManagerCompat.Api23Impl.noteProxyOpNoThrow(
                        AppOpsManagerCompat.Api23Impl.getSystemService(context, AppOpsManager::class.java),
                        op,
                        packageName
                    )
                }
                result = if (opResult != 0) -2 else 0
            }
        }
    }
    if (result != 0) {
        throw RuntimeException(
            "Permission $permission is required by your application" +
                " to receive broadcasts, please add it to your manifest"
        )
    }
    return permission
}

fun LazyGridMeasuredItem.offsetOnMainAxis(orientation: Orientation): Int {
    return if (orientation == Orientation.Vertical) offset.y else offset.x
}

fun EdgeEffect.onPullDistance(deltaDistance: Float, displacement: Float): Float {
    return if (Build.VERSION.SDK_INT >= 31) {
        EdgeEffectCompat.Api31Impl.onPullDistance(this, deltaDistance, displacement)
    } else {
        // Below API 31 the pull is applied and the whole delta is reported as consumed.
        EdgeEffectCompat.Api21Impl.onPull(this, deltaDistance, displacement)
        deltaDistance
    }
}

/**
 * True when a row that [pending] guards is also guarded by [candidate] and either side changes it.
 */
fun overlaps(candidate: MutationSqlPlan, pending: MutationSqlPlan): Boolean {
    val pendingByQuery = pending.guards.associateBy { it.query }
    return candidate.guards.any { guard ->
        val other = pendingByQuery[guard.query]
        // Only queries guarded by both plans count, and at least one side must change its row. Two
        // guards on the same query with before == after on both sides do not overlap.
        other != null && (guard.before != guard.after || other.before != other.after)
    }
}

fun pendingOrderIds(snapshot: String?, currentIds: List<Long>): List<Long> {
    val pending = snapshot
        ?.let { JSON.parseObject(it).getJSONArray("settlementDeskOrderIds") }
        ?.map { it.toString().toLong() }
    // Snapshot ids come first, then current ids, and duplicates keep their first position.
    // Snapshot [3,5] with current [5,7] gives [3,5,7].
    return (pending.orEmpty() + currentIds).distinct()
}

/**
 * Reprices the items of an open order from the current catalog, keeping stored amounts that are still equal.
 */
fun project(
    order: OrderInfoEntity,
    items: List<OrderGoodsItemEntity>,
    packages: List<OrderPackageItemEntity>,
    catalog: GoodsInfoCacheSnapshot,
): OrderCurrentPricingItems {
    val deptId = order.deptId
    val status = OrderLifecycleStatus.requireFromStorageValue(order.orderStatus)
    if (status in OrderLifecycleStatus.terminalStatuses) {
        // Finished orders are never repriced. The stored lists fill both the original and the
        // priced slots.
        return OrderCurrentPricingItems(items, packages, items, packages)
    }
    val currencyPoint = order.currencyPoint
    val calculation = ShopCurrencyCalculation.Companion.resolve(order.currencyCalculation)
    // Precision is checked only for open orders, so a terminal order with any currencyPoint still
    // returns.
    require(currencyPoint in 0..3) {
        "\u8ba2\u5355\u91d1\u989d\u7cbe\u5ea6\u5fc5\u987b\u5728 0 \u5230 3 \u4f4d\u4e4b\u95f4"
    }
    // Items whose price was changed by hand, whose goods or spec is missing or belongs to another
    // shop, or whose price is null or negative are returned as stored.
    val pricedItems = items.map { item ->
        val specId = item.specId
        val goodsId = item.goodsId
        if (item.tempPriceChange == true) {
            return@map item
        }
        val goods = catalog.goodsById[goodsId]?.takeIf { it.deptId == deptId } ?: return@map item
        val spec = catalog.specificationRelationsById[specId]
            ?.takeIf { it.deptId == deptId && it.goodsId == goodsId }
        // A positive specId with no matching spec keeps the item. A null or 0 specId prices from
        // the goods alone.
        if ((specId ?: 0L) > 0L && spec == null) {
            return@map item
        }
        val price = (spec?.price ?: goods.price)?.takeIf { it.signum() >= 0 } ?: return@map item
        // specification discount settings override the goods' ones
        val discountStatus = spec?.discountStatus ?: goods.discountStatus
        val rate = spec?.discountRate ?: goods.discountRate
        val basePrice = CoreMoneyFormatter.round(price.max(BigDecimal.ZERO), currencyPoint, calculation)
        // Rates outside 1 to 100 count as no discount.
        val discountRate = rate?.takeIf { it in 1..100 }
        val discountedPrice = if (discountStatus == true && discountRate != null) {
            // Dividing by 100 always terminates, so the unscaled divide cannot throw. A base of
            // 10.00 at rate 15 gives 10.00 × 85 / 100 = 8.50 and a discount amount of 1.50.
            basePrice.multiply(BigDecimal.valueOf((100 - discountRate).toLong()))
                .divide(BigDecimal.valueOf(100L))
                .setScale(currencyPoint, calculation.roundingMode)
        } else {
            basePrice
        }
        val discountAmount = CoreMoneyFormatter.subtractRounded(basePrice, discountedPrice, currencyPoint, calculation)
            .max(BigDecimal.ZERO)
        val hasDiscount = discountAmount.signum() > 0
        // The vip price falls back to the rounded base price and is not rounded itself.
        val vipPrice = spec?.vipPrice ?: goods.vipPrice ?: basePrice
        item.copy(
            price = retainAmount(item.price, basePrice),
            discountPrice = retainAmount(item.discountPrice, discountedPrice),
            vipPrice = retainAmount(item.vipPrice, vipPrice),
            discountStatus = hasDiscount,
            discountRate = discountRate,
            isDiscount = hasDiscount,
        )
    }
    val pricedPackages = packages.map { item ->
        val goodsPackage = catalog.packagesById[item.packageId]?.takeIf { it.deptId == deptId } ?: return@map item
        val price = goodsPackage.price?.takeIf { it.signum() >= 0 } ?: return@map item
        item.copy(price = retainAmount(item.price, CoreMoneyFormatter.round(price, currencyPoint, calculation)))
    }
    return OrderCurrentPricingItems(items, packages, pricedItems, pricedPackages)
}

fun record(
    payment: RemotePaymentResult,
    channel: OrderPaymentChannelSnapshot,
    token: ShopDataScopeToken,
    database: CoreRoomDatabase,
) {
    requireMaster(token)
    val shopId = token.shopId
    require(payment.shopId == shopId)
    val paymentId = requireNotNull(payment.id)
    require(paymentId > 0L)
    // This key format is shared with recordQuery and requireReceipt. All three must stay
    // identical.
    val receiptKey = "master_payment_receipt:v1:$shopId:$paymentId"
    // The master check runs again inside the transaction, so the write happens only if this device
    // is still the local authority at that point.
    val guard = { requireMaster(token) }
    val write = {
        val receipt = org.json.JSONObject()
            .put("paymentId", paymentId)
            .put("payment", PayStatus.encodeResult(payment))
            .put("channelCode", channel.channelCode)
        database.coreKeyValueDao().insertOrReplace(CoreKeyValueEntity(0L, receiptKey, receipt.toString()))
    }
    CoreAppUpdateBusinessWork.track("shop-transaction token=$token database=${System.identityHashCode(database)}") {
        database.runInTransaction(Runnable {
            ShopDataScope.requireUnchanged(token)
            guard()
            write()
        })
    }
}

fun recordInTransaction(
    db: CoreRoomDatabase,
    entity: GoodsInventoryEntity,
    authority: GoodsInventoryWriteAuthority,
) {
    ShopDataScope.requireUnchanged(entity.deptId)
    // The caller must already hold a database transaction, otherwise this throws
    // IllegalStateException.
    check(db.inTransaction())
    db.coreKeyValueDao().insertOrReplace(row(entity, authority))
}

fun recordQuery(
    paymentId: Long,
    status: ScanPaymentQueryStatus,
    token: ShopDataScopeToken,
    database: CoreRoomDatabase,
) {
    requireMaster(token)
    val guard = { requireMaster(token) }
    val write = {
        val receipt = requireReceipt(paymentId, database, token)
        receipt.put("queryStatus", status.toString())
        database.coreKeyValueDao().insertOrReplace(
            CoreKeyValueEntity(0L, "master_payment_receipt:v1:${token.shopId}:$paymentId", receipt.toString())
        )
    }
    CoreAppUpdateBusinessWork.track("shop-transaction token=$token database=${System.identityHashCode(database)}") {
        database.runInTransaction(Runnable {
            ShopDataScope.requireUnchanged(token)
            guard()
            write()
        })
    }
}

fun registerReceiver(
    context: Context,
    receiver: BroadcastReceiver,
    filter: IntentFilter,
    @ContextCompat.RegisterReceiverFlags flags: Int
) {
    val hasExported = (flags and Context.RECEIVER_EXPORTED) != 0
    val hasNotExported = (flags and Context.RECEIVER_NOT_EXPORTED) != 0

    // Exactly one of RECEIVER_EXPORTED and RECEIVER_NOT_EXPORTED must be set. Neither or both
    // throws before any registration.
    if (!hasExported && !hasNotExported) {
        throw IllegalArgumentException(
            "One of either RECEIVER_EXPORTED or RECEIVER_NOT_EXPORTED is required"
        )
    }
    if (hasExported && hasNotExported) {
        throw IllegalArgumentException(
            "Cannot specify both RECEIVER_EXPORTED and RECEIVER_NOT_EXPORTED"
        )
    }
    if (Build.VERSION.SDK_INT >= 33) {
        ContextCompat.Api33Impl.registerReceiver(context, receiver, filter,
            /* broadcastPermission= */ null, /* scheduler= */ null, flags)
    } else if (Build.VERSION.SDK_INT >= 26) {
        ContextCompat.Api26Impl.registerReceiver(context, receiver, filter,
            /* broadcastPermission= */ null, /* scheduler= */ null, flags)
    } else if (hasNotExported) {
        // Without a non-exported flag, a permission that only this app holds keeps other apps
        // from sending broadcasts to the receiver.
        context.registerReceiver(
            receiver, filter,
            obtainAndCheckReceiverPermission(context),
            /* scheduler= */ null
        )
    } else {
        context.registerReceiver(receiver, filter, /* broadcastPermission= */ null,
            /* scheduler= */ null)
    }
}

fun rememberSaveable(
    inputs: Array<out Any?>,
    saver: Saver<*, *>?,
    init: () -> Any?,
    composer: ComposerImpl,
    changed: Int,
    defaults: Int,
): Any? {
    @Suppress("UNCHECKED_CAST")
    val finalSaver = (if ((defaults and 2) != 0) AutoSaver else saver) as Saver<Any?, Any>
    // The key is the composition position hash in base 36, so it stays stable for a call site
    // across recreation.
    val finalKey = composer.compoundKeyHash.toString(36)
    val registry = composer.consume(LocalSaveableStateRegistry)
    // Two remembered slots are read in a fixed order, the holder first and then the update lambda.
    // Reordering or adding reads between them would hand each slot the other's value.
    var remembered = composer.rememberedValue()
    if (remembered === Composer.Empty) {
        // Restored state is consumed only when the holder is first created. Later recompositions
        // never read the registry again.
        val restored = registry?.consumeRestored(finalKey)?.let { finalSaver.restore(it) }
        val created = SaveableHolder(finalSaver, registry, finalKey, restored ?: init(), inputs)
        composer.updateRememberedValue(created)
        remembered = created
    }
    val holder = remembered as SaveableHolder<*>

    // the stored value is reused only while the inputs stay the same
    val finalValue = (if (inputs.contentEquals(holder.inputs)) holder.value else null) ?: init()

    // Each input that can change the saved state is compared. If any differs, or on first
    // composition, a new update lambda is stored, so the holder always receives the latest saver,
    // registry, key, value and inputs.
    val invalid = composer.changedInstance(holder) or
        composer.changedInstance(finalSaver) or
        composer.changedInstance(registry) or
        composer.changed(finalKey) or
        composer.changedInstance(finalValue) or
        composer.changedInstance(inputs)
    var effect = composer.rememberedValue()
    if (invalid || effect === Composer.Empty) {
        effect = { holder.update(finalSaver, registry, finalKey, finalValue, inputs) }
        composer.updateRememberedValue(effect)
    }
    @Suppress("UNCHECKED_CAST")
    AnchoredGroupPath.SideEffect(effect as () -> Unit, composer)
    return finalValue
}

fun requireAutoTableClearTask(raw: String): AutoTableClearTask {
    val json = org.json.JSONObject(raw)
    // getLong throws JSONException when a field is missing or not numeric. Zero or negative values
    // pass parsing and are rejected by the require below.
    val shopId = json.getLong("shopId")
    val deskId = json.getLong("deskId")
    val deskRecordId = json.getLong("deskRecordId")
    val executeAtMillis = json.getLong("executeAtMillis")
    val task = AutoTableClearTask(shopId, deskId, deskRecordId, executeAtMillis)
    require(shopId > 0L && deskId > 0L && deskRecordId > 0L && executeAtMillis > 0L) {
        "\u81ea\u52a8\u6e05\u53f0\u4efb\u52a1\u5185\u5bb9\u6216\u8eab\u4efd\u635f\u574f"
    }
    return task
}

fun requireMaster(token: ShopDataScopeToken) {
    ShopDataScope.requireUnchanged(token)
    check(OrderSyncBridge.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
        "MASTER_CHANGED"
    }
}

/**
 * Loads the stored payment receipt, recording it first from the persisted payment attempt when it is missing.
 */
internal fun requireReceipt(
    paymentId: Long,
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
): org.json.JSONObject {
    ShopDataScope.requirePublishedBinding(token)
    val dao = database.coreKeyValueDao()
    val shopId = token.shopId
    val receiptKey = "master_payment_receipt:v1:$shopId:$paymentId"
    // A missing receipt is rebuilt from the persisted creation attempt and then read back. With no
    // attempt, requireNotNull throws IllegalArgumentException "PAYMENT_RECEIPT_MISSING".
    val value = dao.getByKey(receiptKey)?.value ?: run {
        val attempt = RoomPaymentCreationIntentPersistence(database, token).loadByRemotePayment(shopId, paymentId)
        val persisted = attempt?.let {
            val intent = it.intent
            // An attempt stored for a different shop or remote payment id throws instead of being
            // recorded.
            require(intent.shopId == shopId && intent.remotePaymentId == paymentId)
            Pair(
                WindowInsetsControllerCompat.Impl23.`_access$requirePersistedRemotePayment`(it),
                it.operation.channelSnapshot
            )
        }
        requireNotNull(persisted) { "PAYMENT_RECEIPT_MISSING" }
        record(persisted.first, persisted.second, token, database)
        requireNotNull(dao.getByKey(receiptKey)).value
    }
    // The binding is checked again after the possible write, so a binding change during the
    // rebuild is not hidden.
    ShopDataScope.requirePublishedBinding(token)
    return org.json.JSONObject(value)
}

fun requireScanIdentity(
    paymentId: Long,
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    transactionId: String,
    channelCode: String,
) {
    requireMaster(token)
    require(paymentId > 0L && !transactionId.isBlank() && !channelCode.isBlank())
    val receipt = requireReceipt(paymentId, database, token)
    val payment = PayStatus.decodeResult(receipt.getJSONObject("payment"))
    // Id, shop, transaction id and channel code must all match the stored receipt. Matching on one
    // alone is not enough.
    require(
        payment.id == paymentId &&
            payment.shopId == token.shopId &&
            payment.transactionId == transactionId &&
            receipt.getString("channelCode") == channelCode
    ) { "PAYMENT_SCAN_IDENTITY_MISMATCH" }
}

fun requiredArray(json: JSONObject, field: String): com.alibaba.fastjson.JSONArray {
    val value = json[field]
    // The whole source object is included in the error to show what was received.
    require(value is com.alibaba.fastjson.JSONArray) {
        "\u5e7f\u544a\u5fc5\u9700\u6570\u7ec4\u7f3a\u5931\u6216\u7c7b\u578b\u9519\u8bef field=$field raw=${JSON.toJSONString(json)}"
    }
    return value
}

fun resolve(database: CoreRoomDatabase, token: ShopDataScopeToken, memberId: Long?): Pair<Long, String?>? {
    ShopDataScope.requireUnchanged(token)
    val identity = if (!isSelfService(token)) {
        PosStaffSession.loadCurrentStaffIdentitySnapshot(database, token)
    } else {
        // On a self-service device the identity comes from the cached member profile. A null or
        // non-positive memberId gives null, and a blank or missing name gives a null name with the
        // id kept.
        memberId?.takeIf { it > 0L }?.let { id ->
            val shopId = token.shopId
            ShopDataScope.requireUnchanged(shopId)
            val member = (MemberRemoteRepository.memberProfileRequests.session as Map<*, *>)[
                MemberProfileRequestStore.CacheKey(shopId, id)
            ] as MemUserEntity?
            val name = member?.takeIf { it.id == id }?.name?.trim()?.takeIf { it.isNotBlank() }
            Pair(id, name)
        }
    }
    ShopDataScope.requireUnchanged(token)
    return identity
}

fun QrisPendingSession.resolveRemotePayment(paymentId: Long?, transactionId: String?): RemotePaymentResult? {
    val payment = remotePayment
    // A given paymentId takes precedence and transactionId is ignored. A non-positive id matches
    // nothing.
    if (paymentId != null) {
        if (paymentId <= 0L) {
            return null
        }
        return if (payment.id == paymentId) payment else null
    }
    // Transaction ids are compared after trimming both sides. A blank id matches nothing.
    val normalized = transactionId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return if (payment.transactionId?.trim() == normalized) payment else null
}

fun retainAmount(current: BigDecimal?, resolved: BigDecimal): BigDecimal {
    // compareTo ignores scale, so a stored 8.5 is kept over a resolved 8.50. equals would treat
    // them as different.
    return current?.takeIf { it.compareTo(resolved) == 0 } ?: resolved
}

internal fun row(entity: GoodsInventoryEntity, authority: GoodsInventoryWriteAuthority): CoreKeyValueEntity {
    val version = requireNotNull(entity.version)
    require(version > 0)
    require(authority is GoodsInventoryWriteAuthority.ServingMaster && authority.shopId == entity.deptId)
    val rowKey = key(entity.deptId, entity.targetId, entity.specId, entity.targetType)
    val json = JSONObject()
    json.put("leaderSn", authority.leaderSn)
    json.put("epoch", authority.revision)
    json.put("leaseId", authority.proofDigest)
    // the version is appended after the authority fields
    val value = json.toJSONString().dropLast(1) + ",\"version\":" + version + "}"
    return CoreKeyValueEntity(0L, rowKey, value)
}

fun settledOrders(shopId: Long, requests: List<JSONObject>): ArrayList<JSONObject> {
    return requests
        .filter { it.getString("kind") == "ORDER" }
        .map { JSON.parseObject(it.getString("body")).getJSONObject("orderInfo") }
        .filterTo(ArrayList()) { it.getLongValue("deptId") == shopId && it.getString("orderStatus") == "SETTLE" }
}

fun shouldApprove(
    order: OrderInfoEntity,
    detail: OrderInfoDetailEntity,
    flowConfig: OrderFlowConfigEntity?,
    details: List<*>,
    shopId: Long,
): Boolean {
    if (flowConfig?.autoReceiving != true) {
        return false
    }
    val orderId = order.id ?: return false
    if (order.deptId != shopId || detail.deptId != shopId || detail.orderId != orderId) {
        return false
    }
    val payModel = flowConfig.payModel
    // The flow config is matched by its id against the order id, and also by shop.
    if (flowConfig.deptId != shopId || flowConfig.id != orderId) {
        return false
    }
    // Only scan orders with a blank sourceSn and an approval status still at INIT qualify.
    val fromScan = ShopScanConfigSource.fromValue(detail.source) == ShopScanConfigSource.SCAN &&
        detail.sourceSn.isNullOrBlank()
    if (!fromScan || detail.approveStatus != "INIT") {
        return false
    }
    val status = OrderLifecycleStatus.requireFromStorageValue(order.orderStatus)
    if (status in OrderLifecycleStatus.terminalStatuses) {
        return false
    }
    // Pay-after orders, or orders paid at reception, approve without further checks. Pay-before
    // orders defer to canPass. Any other payModel never auto-approves.
    if (payModel == "AFTER" || order.receptionPay == true) {
        return true
    }
    if (payModel == "BEFORE") {
        return MathKt.canPass(order, flowConfig, details)
    }
    return false
}

fun strategyName(value: Int): String {
    return when (value) {
        0 -> "Blocking"
        1 -> "Optional"
        2 -> "Async"
        else -> "Invalid(value=$value)"
    }
}

/**
 * This key is distinct from the replica version key above. It uses a different prefix and
 * validates its inputs.
 */
fun key(shopId: Long, item: GoodsInventoryReportItem): String {
    require(shopId > 0L && item.targetId > 0L && item.specId >= 0L && item.version > 0)
    return "goods.inventory.backend.confirmed.v1:$shopId:${item.targetType}:${item.targetId}:${item.specId}"
}

fun resolve(
    details: List<OrderInfoDetailEntity>,
    detailIds: Set<Long>,
    orderId: Long,
    shopId: Long,
    source: PaymentRequestSource,
    approve: Boolean,
    approverId: String,
    approverName: String,
): List<OrderInfoDetailEntity> {
    if (source != PaymentRequestSource.POS || !approve) {
        return emptyList()
    }
    require(orderId > 0L && shopId > 0L && !approverName.isBlank())
    // Every detail passed in must belong to this order and shop, including ones not in detailIds,
    // or the whole call throws.
    require(details.all { it.orderId == orderId && it.deptId == shopId }) {
        "\u652f\u4ed8\u5ba1\u6838\u6279\u6b21\u4e0e\u8ba2\u5355\u6216\u5e97\u94fa\u4e0d\u5339\u914d"
    }
    return details
        .filter { it.id in detailIds && OrderApprovalStatus.fromValue(it.approveStatus) == OrderApprovalStatus.INIT }
        .map {
            it.copy(
                approveStatus = "PASS",
                approveUser = approverId,
                approveUserName = approverName,
                updateBy = approverId.takeIf { id -> !id.isBlank() },
                updateByName = approverName,
            )
        }
}
