@file:JvmName("AppTableInfoKt")

package androidx.room.util

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.os.Build
import android.util.Log
import android.view.DragEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.TextView
import androidx.appcompat.widget.`Toolbar$1`
import androidx.compose.foundation.OverscrollEffect
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridSlotCache
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridSlots
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberOverscrollEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.changelist.Operations
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.coreshims.ViewCompatShims
import androidx.compose.ui.text.DefaultBackgroundColor
import androidx.compose.ui.text.DefaultColorForegroundStyle
import androidx.compose.ui.text.DefaultFontSize
import androidx.compose.ui.text.DefaultLetterSpacing
import androidx.compose.ui.text.DefaultLineHeight
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextForegroundStyle
import androidx.compose.ui.text.style.TextGeometricTransform
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.text.style.TextMotion
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isUnspecified
import androidx.emoji2.text.DefaultEmojiCompatConfig
import androidx.emoji2.text.FontRequestEmojiCompatConfig
import androidx.sqlite.db.framework.FrameworkSQLiteDatabase
import com.bumptech.glide.`GlideBuilder$1`
import com.bumptech.glide.integration.okhttp3.OkHttpGlideModule
import com.selvero.xyxpos.core.util.XLogMergedLibraryCode
import com.hjq.permissions.PermissionFragmentFactoryByApp
import retrofit2.Retrofit
import java.lang.reflect.InvocationTargetException
import java.util.Collections
import java.util.TreeMap
import java.util.concurrent.CancellationException

/**
 * Fixed-column vertical lazy grid. Column widths and x offsets are computed once per change of
 * columns, horizontal arrangement or padding. They are then passed, as slotCache, with the other
 * parameters to XLogMergedLibraryCode.LazyGrid.
 */
@Composable
fun LazyVerticalGrid(
    columns: GridCells.Fixed,
    modifier: Modifier,
    state: LazyGridState = rememberLazyGridState(),
    contentPadding: PaddingValues = PaddingValues(0.dp),
    verticalArrangement: Arrangement.Vertical,
    horizontalArrangement: Arrangement.Horizontal,
    flingBehavior: FlingBehavior = ScrollableDefaults.flingBehavior(),
    userScrollEnabled: Boolean = true,
    overscrollEffect: OverscrollEffect? = rememberOverscrollEffect(),
    content: LazyGridScope.() -> Unit
) {
    // Recomputed only when the columns, the horizontal arrangement or the content padding change.
    // Example: Fixed(3), width 300, spacing 0 and Arrangement.Start give sizes [100,100,100] at [0,100,200].
    val slotCache = remember(columns, horizontalArrangement, contentPadding) {
        // Splits the available width into the column cells and their start positions.
        GridSlotCache { constraints ->
            val gridWidth = constraints.maxWidth -
                contentPadding.calculateStartPadding(LayoutDirection.Ltr).roundToPx() -
                contentPadding.calculateEndPadding(LayoutDirection.Ltr).roundToPx()
            // Column gap in pixels. calculateCrossAxisCellSizes takes it out before dividing:
            // Fixed(3), width 300 and spacing 12 leave 276, giving cells of 92.
            val spacing = horizontalArrangement.spacing.roundToPx()
            // toIntArray turns the returned list into the array form that arrange and
            // LazyGridSlots take.
            val sizes = with(columns) { calculateCrossAxisCellSizes(gridWidth, spacing) }.toIntArray()
            // Needs one slot per column; arrange fills it in place.
            val positions = IntArray(sizes.size)
            // The arrangement decides where spare width and gaps go; like the padding above,
            // positions are computed as Ltr.
            with(horizontalArrangement) { arrange(gridWidth, sizes, LayoutDirection.Ltr, positions) }
            // Sizes and positions pair by index, so column i spans positions[i] to positions[i] +
            // sizes[i].
            LazyGridSlots(sizes, positions)
        }
    }
    // slotCache stands in for the columns argument; every other parameter passes through
    // unchanged.
    XLogMergedLibraryCode.LazyGrid(
        modifier,
        state,
        slotCache,
        contentPadding,
        flingBehavior,
        userScrollEnabled,
        overscrollEffect,
        verticalArrangement,
        horizontalArrangement,
        content
    )
}

/**
 * Overlays all children at the origin and sizes itself to the largest of them, never below the
 * incoming minimum.
 */
@Composable
fun SimpleLayout(
    modifier: Modifier,
    content: @Composable () -> Unit
) {
    // Every child gets the same constraints. Example: minimum 0 with children of 40x10 and 20x30
    // gives a 40x30 layout.
    Layout(content = content, modifier = modifier) { measurables, constraints ->
        // Children are stacked at the top-start corner; the layout wraps the largest one.
        val placeables = measurables.map { it.measure(constraints) }
        // The fold starts at minWidth, so with no children the layout is exactly minWidth by
        // minHeight.
        val width = placeables.fold(constraints.minWidth) { size, placeable -> maxOf(size, placeable.width) }
        // Height is folded separately from width, so the two can come from different children.
        val height = placeables.fold(constraints.minHeight) { size, placeable -> maxOf(size, placeable.height) }
        layout(width, height) {
            // With x 0, placeRelative puts each child at the start edge in either direction, and
            // later children are placed over earlier ones.
            placeables.forEach { it.placeRelative(0, 0) }
        }
    }
}

/**
 * 24dp check-mark icon drawn as one black-filled path on a 24 by 24 viewport and cached in _check.
 */
val Check: ImageVector
    get() {
        // Built on the first access and reused afterwards.
        _check?.let { return it }
        // The viewport matches the default size, so one path unit is one dp at default size.
        // autoMirror false keeps the tick unflipped under Rtl.
        val builder = ImageVector.Builder(
            name = "Outlined.Check",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
            autoMirror = false
        )
        // The tick outline starts at the inner corner (9,16.17) and goes to (4.83,12). A relative
        // step of (-1.42,1.41) reaches (3.41,13.41). It then runs down to (9,19), up to (21,7),
        // and a relative step of (-1.41,-1.41) reaches (19.59,5.59) before returning to the start.
        val pathData = listOf(
            PathNode.MoveTo(9f, 16.17f),
            PathNode.LineTo(4.83f, 12f),
            PathNode.RelativeLineTo(-1.42f, 1.41f),
            PathNode.LineTo(9f, 19f),
            PathNode.LineTo(21f, 7f),
            PathNode.RelativeLineTo(-1.41f, -1.41f),
            PathNode.LineTo(9f, 16.17f),
            PathNode.Close
        )
        builder.addPath(pathData, fill = SolidColor(Color.Black))
        val vector = builder.build()
        // Storing before returning is what makes later reads take the early return above.
        _check = vector
        return vector
    }

/**
 * Public and mutable: setting it to null makes Check rebuild on its next access, and any value
 * stored here is returned by Check as is.
 */
var _check: ImageVector? = null

/**
 * The class needs an accessible no-argument constructor. Reflection failures are wrapped in
 * RuntimeException with the cause kept, and an unknown class name gives IllegalArgumentException.
 */
fun parseModule(className: String): OkHttpGlideModule {
    // Class.forName loads and initializes the named class.
    val clazz = try {
        Class.forName(className)
    } catch (e: ClassNotFoundException) {
        throw IllegalArgumentException("Unable to find GlideModule implementation", e)
    }
    val module = try {
        // getDeclaredConstructor finds a no-argument constructor of any visibility, but
        // newInstance still enforces access. An exception thrown inside the constructor arrives as
        // InvocationTargetException.
        clazz.getDeclaredConstructor().newInstance()
    } catch (e: InstantiationException) {
        // Every catch branch calls the same helper, whose Nothing return type lets this try
        // expression still produce the instance.
        throwInstantiateGlideModuleException(clazz, e)
    } catch (e: IllegalAccessException) {
        throwInstantiateGlideModuleException(clazz, e)
    } catch (e: NoSuchMethodException) {
        throwInstantiateGlideModuleException(clazz, e)
    } catch (e: InvocationTargetException) {
        throwInstantiateGlideModuleException(clazz, e)
    }
    // The type is checked only after construction, so a class of the wrong type is still
    // instantiated once before this throws.
    if (module !is OkHttpGlideModule) {
        throw RuntimeException("Expected instanceof GlideModule, but found: $module")
    }
    return module
}

/**
 * Wraps a reflection failure and names the class in the message. Declared as Nothing so callers
 * can use it where a value is expected.
 */
fun throwInstantiateGlideModuleException(
    clazz: Class<*>,
    e: ReflectiveOperationException
): Nothing = throw RuntimeException("Unable to instantiate GlideModule implementation for $clazz", e)

/**
 * Shifts a range to account for deleted text. Example: target [5,10) and deleted [2,4) give [3,8).
 * A deletion covering the target collapses it to deleted.min.
 */
fun updateRangeAfterDelete(target: TextRange, deleted: TextRange): TextRange {
    var targetMin = target.min
    var targetMax = target.max
    // Overlap test on half-open ranges: touching ranges such as [5,10) and [10,12) do not overlap
    // and fall to the shift branch.
    if ((deleted.min < target.max) and (target.min < deleted.max)) {
        // Deletion covers the whole target. Example: target [5,10) and deleted [3,12) give [3,3).
        if ((deleted.min <= target.min) and (target.max <= deleted.max)) {
            targetMin = deleted.min
            targetMax = targetMin
        } else if ((target.min <= deleted.min) and (deleted.max <= target.max)) {
            targetMax -= deleted.length
        } else if (targetMin < deleted.max && deleted.min <= targetMin) {
            targetMin = deleted.min
            targetMax -= deleted.length
        } else {
            // Deletion overlaps the end: target [5,10) and deleted [8,12) give [5,8).
            targetMax = deleted.min
        }
    } else if (targetMax > deleted.min) {
        // Reached only without overlap and with the deletion before the target, so both ends shift
        // left by its length. A deletion after the target leaves it unchanged.
        targetMin -= deleted.length
        targetMax -= deleted.length
    }
    // Built from min and max, so a reversed input range comes back in forward order.
    return TextRange(targetMin, targetMax)
}

/**
 * Throws NullPointerException and returns Unit. It declares no contract, so callers get no smart
 * cast from it.
 */
fun checkNotNull(value: Any?, message: String) {
    if (value == null) {
        throw NullPointerException(message)
    }
}

/**
 * The message comes first and the condition second.
 */
fun checkArgument(message: String, condition: Boolean) {
    if (!condition) {
        throw IllegalArgumentException(message)
    }
}

/**
 * Zero passes. The exception thrown for a negative value carries no message.
 */
fun checkArgumentNonnegative(n: Int) {
    if (n < 0) {
        throw IllegalArgumentException()
    }
}

/**
 * Only the first provider from a system app is used, and non-system providers are skipped. With no
 * such provider, or when its package vanishes, the result is null.
 */
fun create(context: Context): FontRequestEmojiCompatConfig? {
    // On API 28 and later the DefaultEmojiCompatConfigHelper_API28 variant is used. It is typed as
    // `GlideBuilder$1` so either branch fits the same variable.
    val packageProviderInfoFinder: `GlideBuilder$1` = if (Build.VERSION.SDK_INT >= 28) {
        DefaultEmojiCompatConfig.DefaultEmojiCompatConfigHelper_API28(6)
    } else {
        `GlideBuilder$1`(6)
    }
    val packageManager = context.packageManager
    // A null package manager throws NullPointerException here rather than failing on the query
    // below.
    checkNotNull(packageManager, "Package manager required to locate emoji font provider")
    val emojiProviderIntent = Intent("androidx.content.action.LOAD_EMOJI_FONT")
    // Flags 0 adds no extra filtering. An empty result leaves providerInfo null, and null is
    // returned.
    val providers = packageManager.queryIntentContentProviders(emojiProviderIntent, 0)
    var providerInfo: ProviderInfo? = null
    for (resolveInfo in providers) {
        // Entries without providerInfo are skipped, and the search goes on.
        val candidate = resolveInfo.providerInfo ?: continue
        val candidateAppInfo = candidate.applicationInfo
        // FLAG_SYSTEM is tested as a bitmask on the candidate's application flags. Query order
        // decides which system provider is taken first.
        if (candidateAppInfo != null && (candidateAppInfo.flags and ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
            providerInfo = candidate
            break
        }
    }
    var fontRequest: Retrofit.Builder? = null
    if (providerInfo != null) {
        try {
            // Signatures are read for the provider's package, not for the calling app.
            val signatureList = packageProviderInfoFinder.getSigningSignatures(
                packageManager, providerInfo.packageName
            )
            // Each Signature becomes its raw bytes, in the order returned.
            val signatureBytes = ArrayList<ByteArray>()
            for (sig in signatureList) {
                signatureBytes.add(sig.toByteArray())
            }
            // All signatures go into one inner list, forming a single certificate set.
            val signatures = Collections.singletonList(signatureBytes)
            // Arguments are, in order: authority, package name, the fixed query string and the
            // certificate list.
            fontRequest = Retrofit.Builder(
                providerInfo.authority,
                providerInfo.packageName,
                "emojicompat-emoji-font",
                signatures
            )
        } catch (e: PackageManager.NameNotFoundException) {
            // The package vanished between the query and the signature lookup. fontRequest stays
            // null, so create returns null.
            Log.wtf("emoji2.text.DefaultEmojiConfig", e)
        }
    }
    // A config is built only when a request exists; otherwise the result is null.
    return fontRequest?.let {
        FontRequestEmojiCompatConfig(FontRequestEmojiCompatConfig.FontRequestMetadataLoader(context, it))
    }
}

/**
 * Below API 26 this returns null. Otherwise the id from the API 26 shim is wrapped in
 * PermissionFragmentFactoryByApp.
 */
fun getAutofillId(view: View): PermissionFragmentFactoryByApp? {
    if (Build.VERSION.SDK_INT >= 26) {
        return PermissionFragmentFactoryByApp(ViewCompatShims.Api26Impl.getAutofillId(view))
    }
    return null
}

/**
 * Reads x and y from the DragEvent held in `this$0`. The cast throws ClassCastException if that
 * field holds another type.
 */
val `Toolbar$1`.positionInRoot: Offset
    get() {
        val event = `this$0` as DragEvent
        return Offset(event.x, event.y)
    }

/**
 * The loop runs only when a connection is given and info has no hint text. It stops at the first
 * parent that is not a View, such as a non-View ViewParent or null.
 */
fun onCreateInputConnection(connection: InputConnection?, info: EditorInfo, view: TextView) {
    if (connection != null && info.hintText == null) {
        var parent = view.parent
        while (parent is View) {
            parent = parent.parent
        }
    }
}

fun readForeignKeyFieldMappings(cursor: Cursor): List<TableInfo.ForeignKeyWithSequence> {
    // Columns are looked up by name once, so the reads below do not depend on column order.
    val idColumnIndex = cursor.getColumnIndex("id")
    val seqColumnIndex = cursor.getColumnIndex("seq")
    val fromColumnIndex = cursor.getColumnIndex("from")
    val toColumnIndex = cursor.getColumnIndex("to")
    // Sorted so the result does not depend on the order in which SQLite returns rows.
    return buildList {
        // A cursor already past its last row gives an empty list.
        while (cursor.moveToNext()) {
            add(
                TableInfo.ForeignKeyWithSequence(
                    cursor.getInt(idColumnIndex),
                    cursor.getInt(seqColumnIndex),
                    cursor.getString(fromColumnIndex),
                    cursor.getString(toColumnIndex)
                )
            )
        }
    }.sorted()
}

fun readIndex(database: FrameworkSQLiteDatabase, name: String, unique: Boolean): TableInfo.Index? {
    return database.query("PRAGMA index_xinfo(`$name`)").use { cursor ->
        val seqnoColumnIndex = cursor.getColumnIndex("seqno")
        val cidColumnIndex = cursor.getColumnIndex("cid")
        val nameColumnIndex = cursor.getColumnIndex("name")
        val descColumnIndex = cursor.getColumnIndex("desc")
        // getColumnIndex gives -1 for a missing column. All four columns are required, so one
        // missing column makes the whole index null.
        if (seqnoColumnIndex == -1 || cidColumnIndex == -1 || nameColumnIndex == -1 || descColumnIndex == -1) {
            return@use null
        }
        // Keyed by seqno, so columns and orders come out in index key order whatever the row
        // order.
        val columnsMap = TreeMap<Int, String>()
        val ordersMap = TreeMap<Int, String>()
        while (cursor.moveToNext()) {
            // Negative cid marks the rowid / expression entries of the index.
            if (cursor.getInt(cidColumnIndex) < 0) {
                continue
            }
            val seq = cursor.getInt(seqnoColumnIndex)
            val columnName = cursor.getString(nameColumnIndex)
            // Any positive desc value counts as DESC, and zero as ASC.
            val order = if (cursor.getInt(descColumnIndex) > 0) "DESC" else "ASC"
            // A repeated seqno overwrites the earlier entry, so each key position keeps one column
            // and one order.
            columnsMap[seq] = columnName
            ordersMap[seq] = order
        }
        // Both lists come from maps with the same keys, so columns and orders line up by position.
        // use closes the cursor on return and on exception.
        TableInfo.Index(name, unique, columnsMap.values.toList(), ordersMap.values.toList())
    }
}

/**
 * Returns a copy of style with every unspecified span and paragraph attribute replaced by a
 * concrete default. Text direction is resolved against the given layout direction.
 */
fun resolveDefaults(style: TextStyle, direction: LayoutDirection): TextStyle {
    val spanStyle = style.spanStyle
    val foregroundStyle = spanStyle.textForegroundStyle
    // Null or unspecified fields fall back to defaults. For example, a null fontStyle becomes
    // FontStyle(0), which is Normal, and a null baselineShift becomes multiplier 0. platformStyle
    // is copied as is.
    val resolvedSpanStyle = SpanStyle(
        if (foregroundStyle == TextForegroundStyle.Unspecified) DefaultColorForegroundStyle else foregroundStyle,
        if (spanStyle.fontSize.isUnspecified) DefaultFontSize else spanStyle.fontSize,
        spanStyle.fontWeight ?: FontWeight.Normal,
        FontStyle(spanStyle.fontStyle?.value ?: 0),
        FontSynthesis(spanStyle.fontSynthesis?.value ?: 65535),
        spanStyle.fontFamily ?: FontFamily.Default,
        spanStyle.fontFeatureSettings ?: "",
        if (spanStyle.letterSpacing.isUnspecified) DefaultLetterSpacing else spanStyle.letterSpacing,
        BaselineShift(spanStyle.baselineShift?.multiplier ?: 0f),
        spanStyle.textGeometricTransform ?: TextGeometricTransform.None,
        spanStyle.localeList ?: LocaleList.current,
        spanStyle.background.takeOrElse { DefaultBackgroundColor },
        spanStyle.textDecoration ?: TextDecoration.None,
        spanStyle.shadow ?: Shadow.None,
        spanStyle.platformStyle,
        spanStyle.drawStyle ?: Fill
    )
    val paragraphStyle = style.paragraphStyle
    // Only Content and Unspecified depend on direction; Ltr, Rtl, ContentOrLtr and ContentOrRtl
    // pass through. Example: Unspecified under Rtl becomes Rtl.
    val textDirection = when (paragraphStyle.textDirection) {
        // Content direction is resolved against the layout direction; Content under Rtl becomes
        // ContentOrRtl.
        TextDirection.Content -> when (direction) {
            LayoutDirection.Ltr -> TextDirection.ContentOrLtr
            LayoutDirection.Rtl -> TextDirection.ContentOrRtl
        }
        TextDirection.Unspecified -> when (direction) {
            LayoutDirection.Ltr -> TextDirection.Ltr
            LayoutDirection.Rtl -> TextDirection.Rtl
        }
        else -> paragraphStyle.textDirection
    }
    // platformStyle and lineHeightStyle are copied even when null. The other fields get a default.
    val resolvedParagraphStyle = ParagraphStyle(
        textAlign = if (paragraphStyle.textAlign == TextAlign.Unspecified) TextAlign.Start else paragraphStyle.textAlign,
        textDirection = textDirection,
        lineHeight = if (paragraphStyle.lineHeight.isUnspecified) DefaultLineHeight else paragraphStyle.lineHeight,
        textIndent = paragraphStyle.textIndent ?: TextIndent.None,
        platformStyle = paragraphStyle.platformStyle,
        lineHeightStyle = paragraphStyle.lineHeightStyle,
        lineBreak = if (paragraphStyle.lineBreak == LineBreak.Unspecified) LineBreak.Simple else paragraphStyle.lineBreak,
        hyphens = if (paragraphStyle.hyphens == Hyphens.Unspecified) Hyphens.None else paragraphStyle.hyphens,
        textMotion = paragraphStyle.textMotion ?: TextMotion.Static
    )
    // The style's top-level platformStyle is carried over untouched.
    return TextStyle(resolvedSpanStyle, resolvedParagraphStyle, style.platformStyle)
}

/**
 * Math.round rounds each edge separately, with halves going up: left 1.5 gives 2 and left -1.5
 * gives -1.
 */
fun Rect.roundToIntRect(): IntRect =
    IntRect(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom))

/**
 * Writes into the object slots of the most recently pushed operation. Example: objectArgsSize 10
 * and a last operation with 3 objects give base 7, so parameter 1 lands at index 8. The parameter
 * must be below that operation's object count.
 */
fun setObject(operations: Operations, parameter: Int, value: Any?) {
    // With no operation pushed, opCodesSize - 1 is -1, so the lookup of the last operation fails.
    operations.objectArgs[operations.objectArgsSize - operations.opCodes[operations.opCodesSize - 1].objects + parameter] = value
}

/**
 * Both values go into the object slots of the most recently pushed operation, relative to the same
 * base.
 */
fun setObjects(operations: Operations, parameter: Int, value: Any?, otherParameter: Int, otherValue: Any?) {
    // Example: objectArgsSize 10 and a last operation with 3 objects give base 7, so parameters 0
    // and 2 land at indexes 7 and 9.
    val base = operations.objectArgsSize - operations.opCodes[operations.opCodesSize - 1].objects
    val objectArgs = operations.objectArgs
    objectArgs[parameter + base] = value
    // This is written after value, so if both parameters are equal, otherValue is the one kept.
    objectArgs[base + otherParameter] = otherValue
}
