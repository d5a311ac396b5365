/*
 * Gathers standalone helpers for several Android libraries: Compose density and semantics lookup,
 * Size packing, permission and broadcast-receiver setup, RecyclerView scrollbar metrics, the Glide
 * component registry, edge-effect compatibility and rememberSaveable. SemanticsNode and
 * getOuterMergingSemantics run the same walk over a layout node's modifier chain and differ only
 * in which semantics node ends the search and in what happens when none is found. The three
 * computeScroll functions take the same arguments and share the same empty-state guard, so a
 * scrollbar gets a consistent extent, offset and range from one call site. registerReceiver calls
 * obtainAndCheckReceiverPermission on devices below API 26 when the receiver must not be exported.
 * rememberSaveable depends on the composer handing back remembered slots in the same order on
 * every composition.
 */
@file:JvmName("AppClosedDoubleRange")

package kotlin.ranges

import android.app.AppOpsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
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
import androidx.core.widget.EdgeEffectCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.room.InvalidationTracker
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
import java.io.File
import java.io.InputStream
import java.net.URL
import java.nio.ByteBuffer

@JvmField
var _error: ImageVector? = null

@JvmField
var _folder: ImageVector? = null

/**
 * Mutable top-level drawing state that starts as null. As with the other fields here, nothing in
 * this file assigns or clears it.
 */
@JvmField
var canvas: AndroidCanvas? = null

@JvmField
var canvasDrawScope: CanvasDrawScope? = null

@JvmField
var imageBitmap: AndroidImageBitmap? = null

/**
 * Builds a Density from the context's current configuration, so it must be rebuilt after a
 * configuration change to reflect a new font scale. FontScaleConverterFactory.forScale may return
 * null, and in that case a linear converter is used, which scales sp by the plain font scale: at
 * 1.3, 10 sp becomes 13 dp.
 */
fun Density(context: Context): DensityWithConverter {
    val fontScale = context.resources.configuration.fontScale
    val converter = FontScaleConverterFactory.forScale(fontScale)
    return DensityWithConverter(
        context.resources.displayMetrics.density,
        fontScale,
        converter ?: LinearFontScaleConverter(fontScale)
    )
}

/**
 * Finds the first SemanticsModifierNode in the layout node's modifier chain, searching delegates
 * depth-first, and wraps it in a SemanticsNode. It throws when the chain has none.
 */
fun SemanticsNode(layoutNode: LayoutNode, mergingEnabled: Boolean): SemanticsNode {
    val first: Modifier.Node = layoutNode.nodes.head
    var head: Modifier.Node? = first
    var outerSemantics: Modifier.Node? = null
    // 8 is the node kind mask of semantics modifiers
    if ((first.aggregateChildKindSet and 8) != 0) {
        // Walks the chain from head toward the tail through child links. The first match ends the
        // whole search through the labelled break.
        search@ while (head != null) {
            // Only nodes whose own kind set includes semantics are expanded. Other nodes are
            // passed over, but the walk still continues to their children.
            if ((head.kindSet and 8) != 0) {
                var node: Modifier.Node? = head
                var stack: MutableVector<Modifier.Node>? = null
                // Depth-first search inside one chain entry. node is the entry being examined, and
                // stack holds delegates still waiting to be visited.
                while (node != null) {
                    if (node is SemanticsModifierNode) {
                        outerSemantics = node
                        break@search
                    }
                    // A delegate chain with exactly one semantics delegate is entered directly.
                    // With several, all of them go on a stack, which is allocated only then.
                    if ((node.kindSet and 8) != 0 && node is DelegatingNode) {
                        // count tracks how many semantics delegates this node has, which decides
                        // whether the stack is needed at all.
                        var delegate = node.delegate
                        var count = 0
                        while (delegate != null) {
                            if ((delegate.kindSet and 8) != 0) {
                                count++
                                if (count == 1) {
                                    node = delegate
                                } else {
                                    if (stack == null) {
                                        // The vector starts with room for 16 entries and grows if
                                        // more are pushed.
                                        stack = MutableVector(16)
                                    }
                                    // When a second semantics delegate appears, the first one is
                                    // still held in node, so it is moved onto the stack before
                                    // being cleared. With delegates A and B, A is pushed and then
                                    // B, and neither is lost.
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
                    // Takes the next pending node. A null result ends the inner loop, and the walk
                    // moves on to the next chain entry.
                    node = HitTestResultKt.`_access$pop`(stack)
                }
            }
            // aggregateChildKindSet covers this node and every node after it, so a missing
            // semantics bit here means nothing further down can match, and the walk stops early.
            if ((head.aggregateChildKindSet and 8) == 0) {
                break
            }
            head = head.child
        }
    }
    // This cast throws when the layout node has no SemanticsModifierNode, so callers must only
    // pass nodes that carry semantics.
    val semanticsNode = (outerSemantics as SemanticsModifierNode).node
    // The layout node's own configuration is used when present. Otherwise an empty
    // SemanticsConfiguration is supplied, so the result never holds a null configuration.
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

/**
 * Returns 0 for granted and -1 for denied, matching the values that Context.checkPermission uses.
 * A null permission throws right away instead of reaching the platform call.
 */
fun checkSelfPermission(context: Context, permission: String?): Int {
    if (permission == null) {
        throw NullPointerException("permission must be non-null")
    }
    // Below API 33 POST_NOTIFICATIONS is not a runtime permission, so the answer is whether
    // notifications are enabled. 0 means granted and -1 denied.
    if (Build.VERSION.SDK_INT < 33 && TextUtils.equals("android.permission.POST_NOTIFICATIONS", permission)) {
        // A new NotificationManagerCompat is built on every call and only its underlying platform
        // manager is queried. With notifications turned off, the result is -1 even though nothing
        // is declared in a permission sense.
        return if (NotificationManagerCompat.Api24Impl.areNotificationsEnabled(
                NotificationManagerCompat(context).mNotificationManager
            )
        ) 0 else -1
    }
    // Checks the permission against this process's own pid and uid, so the answer is whether this
    // app holds it.
    return context.checkPermission(permission, Process.myPid(), Process.myUid())
}

/**
 * Returns the scrollbar thumb size. It is measured in items when smooth scrolling is off and in
 * pixels when it is on, so it must be paired with an offset and range computed in the same mode.
 */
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
    // Counts the visible items inclusively and ignores their pixel sizes.
    if (!smoothScrollbarEnabled) {
        return Math.abs(
            RecyclerView.LayoutManager.getPosition(startChild) - RecyclerView.LayoutManager.getPosition(endChild)
        ) + 1
    }
    // Pixel span from the start child's decorated start to the end child's decorated end. A start
    // at -20 and an end at 280 give 300, which with a totalSpace of 250 is capped to 250.
    val extend = orientation.getDecoratedEnd(endChild) - orientation.getDecoratedStart(startChild)
    // The extent is capped at the visible space. Without smooth scrolling it counts items instead:
    // positions 10 and 12 give 3.
    return Math.min(orientation.totalSpace, extend)
}

/**
 * Returns the scrollbar thumb position in the same units as computeScrollExtent. The reverseLayout
 * flag decides whether items are counted from the top or the bottom of the adapter.
 */
fun computeScrollOffset(
    state: RecyclerView.State,
    orientation: InvalidationTracker.Observer,
    startChild: View?,
    endChild: View?,
    layoutManager: RecyclerView.LayoutManager,
    smoothScrollbarEnabled: Boolean,
    reverseLayout: Boolean,
): Int {
    // Same empty-state guard as the extent and range functions, so all three report 0 together.
    if (layoutManager.childCount == 0 || state.itemCount == 0 || startChild == null || endChild == null) {
        return 0
    }
    // startChild and endChild can arrive in either order, for example in a reversed layout, so min
    // and max are taken instead of assuming which one is first.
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
        // The lower bound of 0 keeps a negative position from producing a negative item count.
        Math.max(0, minPosition)
    }
    // In item mode the offset is simply the number of items ahead of the visible window.
    if (!smoothScrollbarEnabled) {
        return itemsBefore
    }
    // The absolute value keeps the area positive whichever child comes first on screen.
    val laidOutArea = Math.abs(orientation.getDecoratedEnd(endChild) - orientation.getDecoratedStart(startChild))
    // Visible item count, inclusive. Positions 12 and 10 give 3.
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

/**
 * Returns the total scrollable length in the same units as the extent and offset: the item count
 * when smooth scrolling is off, and an estimated pixel length when it is on.
 */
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
    // In item mode the range is simply the adapter's item count.
    if (!smoothScrollbarEnabled) {
        return state.itemCount
    }
    // Pixels covered by the visible children, including decorations.
    val laidOutArea = orientation.getDecoratedEnd(endChild) - orientation.getDecoratedStart(startChild)
    // The division happens in float and the product is truncated by toInt. 301 px over 3 items
    // with 10 items in total gives 100.33 × 10 = 1003.3, which becomes 1003.
    val laidOutRange = Math.abs(
        RecyclerView.LayoutManager.getPosition(startChild) - RecyclerView.LayoutManager.getPosition(endChild)
    ) + 1
    // The range scales the visible average to all items. 300 px over 3 visible items with 30 items
    // in total gives 3000.
    return (laidOutArea.toFloat() / laidOutRange * state.itemCount).toInt()
}

/**
 * Builds the Glide Registry in a fixed order: image header parsers, decoders, encoders, model
 * loaders, rewinders and transcoders. After that, each manifest module gets a pass, followed by
 * the optional generated module. Everything shares the bitmap pool and array pool taken from
 * glide.
 */
fun createAndInitRegistry(
    glide: Glide,
    manifestModules: List<OkHttpGlideModule>,
    annotationGeneratedModule: HandlerCompat?,
): Registry {
    // These pools are shared by every decoder and encoder built below, so bitmaps and byte arrays
    // are recycled across all of them.
    val bitmapPool = glide.bitmapPool
    val arrayPool = glide.arrayPool
    val glideContext = glide.glideContext
    val context = glideContext.applicationContext
    val glideExperiments = glideContext.experiments
    val registry = Registry()
    val defaultParser = DefaultImageHeaderParser()
    // Appends happen under a lock on the parser registry, so a reader holding the same lock never
    // sees a half-built list.
    val parserRegistry = registry.imageHeaderParserRegistry
    // Parsers are added in order and tried in that order, so the default parser comes before the
    // EXIF parser added on API 27 and up.
    synchronized(parserRegistry) {
        parserRegistry.namesAndValues.add(defaultParser)
    }
    // The EXIF-based parser is added only on API 27 and up, after the default parser.
    if (Build.VERSION.SDK_INT >= 27) {
        val exifParser = ExifInterfaceImageHeaderParser()
        val exifParserRegistry = registry.imageHeaderParserRegistry
        synchronized(exifParserRegistry) {
            exifParserRegistry.namesAndValues.add(exifParser)
        }
    }

    val resources = context.resources
    // Fetched only after the parsers are added, so the decoders built from it are created with
    // both parsers in place.
    val imageHeaderParsers = registry.imageHeaderParsers
    val byteBufferGifDecoder =
        ByteBufferGifDecoder(
            context,
            imageHeaderParsers,
            bitmapPool,
            arrayPool
        )
    // This decoder is used for ParcelFileDescriptor sources and again for the BitmapDrawable
    // wrapper below, so both share its configuration.
    val videoDecoder = VideoDecoder(
        bitmapPool,
        `GlideBuilder$1`(15)
    )
    // One downsampler serves every bitmap decoder in the fallback branch, as well as the
    // ParcelFileDescriptor bitmap decoder.
    val downsampler =
        Downsampler(
            registry.imageHeaderParsers,
            resources.displayMetrics,
            bitmapPool,
            arrayPool
        )
    // Declared without values so that each branch of the if assigns both exactly once. Kotlin
    // rejects a branch that leaves either unset.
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
    // On API 28 and up, animated-image decoders for InputStream and ByteBuffer sources producing
    // Drawable are added to the Animation bucket before anything else in that bucket.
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
    // Encoders keyed by data class: one for ByteBuffer data and one for InputStream data, the
    // second backed by the shared array pool.
    registry.append(ByteBuffer::class.java, ByteBufferEncoder(0))
    registry.append(InputStream::class.java, MenuHostHelper(arrayPool, 21))
    // Within a bucket, entries appended earlier are tried first for the same source and result
    // types, so moving these lines changes which decoder wins.
    registry.append("Bitmap", ByteBuffer::class.java, Bitmap::class.java, byteBufferBitmapDecoder)
    registry.append("Bitmap", InputStream::class.java, Bitmap::class.java, streamBitmapDecoder)
    // The fingerprint is read once and used by both Robolectric checks below.
    val fingerprint = Build.FINGERPRINT
    // Under Robolectric the device fingerprint is "robolectric", and this ParcelFileDescriptor
    // decoder is then skipped, leaving only the video decoder for that source.
    if ("robolectric" != fingerprint) {
        registry.append(
            "Bitmap",
            ParcelFileDescriptor::class.java,
            Bitmap::class.java,
            ByteBufferBitmapDecoder(downsampler, 1)
        )
    }
    // AssetFileDescriptor sources decode to Bitmap through a separate VideoDecoder instance, not
    // the shared videoDecoder.
    registry.append(
        "Bitmap",
        AssetFileDescriptor::class.java,
        Bitmap::class.java,
        VideoDecoder(bitmapPool, Lock())
    )
    // Appended after the downsampler-based ParcelFileDescriptor decoder, so on a real device that
    // one is tried first and this one second.
    registry.append(
        "Bitmap",
        ParcelFileDescriptor::class.java,
        Bitmap::class.java,
        videoDecoder
    )
    // A single unit factory instance is reused for every same-type pair below, passing the model
    // through as its own data.
    val unitFactory = UnitModelLoader.Factory.FACTORY
    registry.append(Bitmap::class.java, Bitmap::class.java, unitFactory)
    registry.append("Bitmap", Bitmap::class.java, Bitmap::class.java, FileDecoder(1))
    registry.append(Bitmap::class.java, bitmapEncoder)
    // The BitmapDrawable decoders wrap the same bitmap decoder instances chosen above, so the API
    // 28 choice applies to drawables as well.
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
    // BitmapDrawable results are encoded by delegating to the shared bitmapEncoder.
    registry.append(BitmapDrawable::class.java, Logger(bitmapPool, 20, bitmapEncoder))
    // The stream GIF decoder wraps byteBufferGifDecoder, so stream and buffer GIF sources end up
    // in the same decoding logic.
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
    // Lets a StandardGifDecoder act as its own model, so single GIF frames can be decoded into
    // Bitmaps by the entry that follows.
    registry.append(StandardGifDecoder::class.java, StandardGifDecoder::class.java, unitFactory)
    registry.append(
        "Bitmap",
        StandardGifDecoder::class.java,
        Bitmap::class.java,
        GifFrameResourceDecoder(bitmapPool)
    )
    // Entries in the legacy_append bucket are ordered after the named buckets registered above.
    registry.append("legacy_append", Uri::class.java, Drawable::class.java, resourceDrawableDecoder)
    registry.append(
        "legacy_append", Uri::class.java, Bitmap::class.java,
        StreamBitmapDecoder(resourceDrawableDecoder, 2, bitmapPool)
    )
    // Data rewinders let a decoder reset its input and try again, which matters when several
    // decoders are tried in sequence on the same data.
    registry.register(`DataRewinderRegistry$1`(2))
    registry.append(File::class.java, ByteBuffer::class.java, UnitModelLoader.Factory(3))
    registry.append(File::class.java, InputStream::class.java, FileLoader.StreamFactory(ByteBufferEncoder(5)))
    registry.append("legacy_append", File::class.java, File::class.java, FileDecoder(0))
    registry.append(
        File::class.java, ParcelFileDescriptor::class.java,
        FileLoader.StreamFactory(ByteBufferEncoder(4))
    )
    registry.append(File::class.java, File::class.java, unitFactory)
    // The InputStream rewinder takes the array pool for its buffering.
    registry.register(InputStreamRewinder.Factory(arrayPool))
    if ("robolectric" != fingerprint) {
        registry.register(`DataRewinderRegistry$1`(1))
    }
    // Three factories of the same class that differ only in their integer argument, each
    // registered for a different data class below.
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
    // The boxed and primitive int registrations come in pairs again, so both forms of a resource
    // id model can be resolved to a Uri, file descriptor or stream.
    registry.append(Int::class.javaObjectType, Uri::class.java, uriStreamFactory)
    registry.append(Int::class.java, Uri::class.java, uriStreamFactory)
    registry.append(Int::class.javaObjectType, AssetFileDescriptor::class.java, uriFileDescriptorFactory)
    registry.append(Int::class.java, AssetFileDescriptor::class.java, uriFileDescriptorFactory)
    registry.append(Int::class.javaObjectType, InputStream::class.java, uriInputStreamFactory)
    registry.append(Int::class.java, InputStream::class.java, uriInputStreamFactory)
    // String and Uri models that hold inline data get a stream loader ahead of the general string
    // and content loaders appended after them.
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
    // The QMediaStoreUriLoader factories are added only on API 29 and up, after the earlier Uri
    // stream loaders.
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
    // Content-resolver loaders give Uri models an InputStream, a ParcelFileDescriptor or an
    // AssetFileDescriptor.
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
    // register adds transcoders, which convert a decoded resource into another resource type, not
    // data into a resource.
    registry.register(Bitmap::class.java, BitmapDrawable::class.java, MenuHostHelper(resources, 23))
    registry.register(Bitmap::class.java, ByteArray::class.java, bitmapBytesTranscoder)
    // The Drawable-to-bytes transcoder is assembled from the bitmap and GIF transcoders, so it
    // reuses the same instances registered on their own lines.
    registry.register(
        Drawable::class.java, ByteArray::class.java,
        UiApplier(bitmapPool, bitmapBytesTranscoder, gifDrawableBytesTranscoder, 25)
    )
    registry.register(GifDrawable::class.java, ByteArray::class.java, gifDrawableBytesTranscoder)
    // A separate VideoDecoder for ByteBuffer sources, appended in legacy_append for Bitmap and for
    // BitmapDrawable through the wrapper.
    val byteBufferVideoDecoder = VideoDecoder(bitmapPool, `TypeUtils$1`(14))
    registry.append("legacy_append", ByteBuffer::class.java, Bitmap::class.java, byteBufferVideoDecoder)
    registry.append(
        "legacy_append",
        ByteBuffer::class.java,
        BitmapDrawable::class.java,
        StreamBitmapDecoder(resources, byteBufferVideoDecoder)
    )
    // With an empty manifest list this loop does nothing and control goes straight to the
    // generated module.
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
    // The registry is returned fully populated, and the generated module, when present, has made
    // the last changes.
    return registry
}

/**
 * Builds the error text by interpolating the value's toString(). A null value appears as the word
 * null at the start of the message.
 */
fun generateCannotBeSavedErrorMessage(value: Any?): String =
    "$value cannot be saved using the current SaveableStateRegistry. " +
            "The default implementation only supports types which can be stored " +
            "inside the Bundle. Please consider implementing a custom Saver for this " +
            "class and pass it to rememberSaveable()."

/**
 * Center point of the size, in the same units. Size(100f, 50f) gives Offset(50f, 25f).
 */
val Size.center: Offset get() = Offset(width / 2f, height / 2f)

/**
 * On API 31 and up the platform stretch distance is read through the compat wrapper.
 */
fun EdgeEffect.getDistance(): Float {
    return if (Build.VERSION.SDK_INT >= 31) {
        // Below API 31 an edge effect reports no stretch distance.
        EdgeEffectCompat.Api31Impl.getDistance(this)
    } else 0f
}

/**
 * Runs the same chain walk as SemanticsNode but accepts only a semantics node that merges its
 * descendants. When the search finds none, the result is null instead of an exception.
 */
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
                    // Takes the next pending delegate. A null result ends this chain entry's
                    // search.
                    node = HitTestResultKt.`_access$pop`(stack)
                }
            }
            // Stops once nothing after this node carries semantics, as in SemanticsNode.
            if ((head.aggregateChildKindSet and 8) == 0) {
                break
            }
            head = head.child
        }
    }
    // Returns null when no merging semantics node is found.
    return outerSemantics as SemanticsModifierNode?
}

/**
 * Returns the package-scoped permission name for an unexported receiver, after checking that this
 * app holds the permission and that its app op is allowed. Otherwise it throws.
 */
fun obtainAndCheckReceiverPermission(context: Context): String {
    // The permission name is built from the package name, so the manifest must declare it under
    // that exact name.
    val permission =
        context.packageName + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION"
    // Both ids describe this process, so the check is whether the app grants the permission to
    // itself.
    val pid = Process.myPid()
    val uid = Process.myUid()
    // Set from the context up front, so the lookup by uid below runs only when the package name is
    // null.
    var packageName: String? = context.packageName
    var result = -1
    // The permission must be granted to this app, and its app op, if it has one, must not be
    // denied. -2 marks a denied op, and any non-zero result throws.
    if (context.checkPermission(permission, pid, uid) != -1) {
        // A permission that has no app op needs nothing further: result becomes 0 and the op
        // checks are skipped.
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
                        // On API 29 and up the op is first checked for the calling uid and this
                        // package. Only if that allows it is a second check made for this uid and
                        // the context's op package name, and both must return 0.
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
                        // Before API 29 the op is noted as a proxy operation for the package. Any
                        // non-zero mode counts as denied.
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
    // result stays -1 when the permission itself is not held, so both a missing permission and a
    // denied op end up in this exception.
    if (result != 0) {
        throw RuntimeException(
            "Permission $permission is required by your application" +
                " to receive broadcasts, please add it to your manifest"
        )
    }
    return permission
}

/**
 * Picks the item's position along the scrolling axis: y for vertical grids, x for horizontal ones.
 * An offset of (30, 120) gives 120 when vertical and 30 when horizontal.
 */
fun LazyGridMeasuredItem.offsetOnMainAxis(orientation: Orientation): Int {
    return if (orientation == Orientation.Vertical) offset.y else offset.x
}

/**
 * Applies a pull to the edge effect and returns how much of deltaDistance was consumed. On API 31
 * and up the platform decides that amount.
 */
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
 * Registers a receiver with an explicit export choice on all API levels. The flags are validated
 * first, and the registration path then depends on the platform version.
 */
fun registerReceiver(
    context: Context,
    receiver: BroadcastReceiver,
    filter: IntentFilter,
    @ContextCompat.RegisterReceiverFlags flags: Int
) {
    // Each flag is tested with a bit mask, so other bits in flags do not affect the check.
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
    // On API 26 and up the flags are passed to the platform call, which enforces the export choice
    // itself.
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
        // The exported case below API 26 registers with no permission, so any app may send
        // broadcasts to this receiver.
        context.registerReceiver(receiver, filter, /* broadcastPermission= */ null,
            /* scheduler= */ null)
    }
}

/**
 * Returns a value that survives recreation. It is restored from the saveable registry on first
 * composition, recomputed by init when inputs change, and written back to the holder by a side
 * effect after each composition. When bit 2 of defaults is set, AutoSaver replaces the saver
 * passed in.
 */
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
    // The registry can be null when nothing provides one. The value is then never restored, and
    // init supplies it.
    val registry = composer.consume(LocalSaveableStateRegistry)
    // Two remembered slots are read in a fixed order, the holder first and then the update lambda.
    // Reordering or adding reads between them would hand each slot the other's value.
    var remembered = composer.rememberedValue()
    if (remembered === Composer.Empty) {
        // Restored state is consumed only when the holder is first created. Later recompositions
        // never read the registry again.
        val restored = registry?.consumeRestored(finalKey)?.let { finalSaver.restore(it) }
        // The holder starts with the restored value when one exists. Otherwise it starts with
        // init(), so init does not run on this path when restoration succeeds.
        val created = SaveableHolder(finalSaver, registry, finalKey, restored ?: init(), inputs)
        composer.updateRememberedValue(created)
        remembered = created
    }
    // If the inputs change, say from [1] to [2], init runs and its result is returned at once. The
    // holder keeps the old value until the side effect updates it.
    val holder = remembered as SaveableHolder<*>

    // the stored value is reused only while the inputs stay the same
    val finalValue = (if (inputs.contentEquals(holder.inputs)) holder.value else null) ?: init()

    // Each input that can change the saved state is compared. If any differs, or on first
    // composition, a new update lambda is stored, so the holder always receives the latest saver,
    // registry, key, value and inputs.
    val invalid = composer.changedInstance(holder) or
        // Kotlin's infix or evaluates every operand, so all six comparisons run on each
        // composition. Each one reads and updates its own remembered slot, and short-circuiting
        // with || would skip slots and shift the later ones.
        composer.changedInstance(finalSaver) or
        composer.changedInstance(registry) or
        composer.changed(finalKey) or
        composer.changedInstance(finalValue) or
        composer.changedInstance(inputs)
    var effect = composer.rememberedValue()
    if (invalid || effect === Composer.Empty) {
        // The lambda captures the values of this composition. A new one is stored only when
        // something changed, so an unchanged recomposition reuses the earlier lambda.
        effect = { holder.update(finalSaver, registry, finalKey, finalValue, inputs) }
        composer.updateRememberedValue(effect)
    }
    @Suppress("UNCHECKED_CAST")
    AnchoredGroupPath.SideEffect(effect as () -> Unit, composer)
    // Returned directly to the caller. This is the same value the side effect will store in the
    // holder.
    return finalValue
}
