/*
 * Packs three unrelated callbacks into one Function1. Whichever constructor is called fixes the
 * mode and what each untyped slot holds, and invoke casts the slots back to those types. The
 * reference-check mode issues one existence query per child table and then hands the record to a
 * database action. The authorization mode either runs the action at once or defers it to a
 * dispatcher. The image mode returns the dispose result that Compose keeps for the effect.
 */
package com.selvero.xyxpos.core.data.goods

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.selvero.xyxpos.ad.ui.AdBannerContentOnDispose
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedActionDispatcher
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperation
import com.selvero.xyxpos.core.ui.image.CoreGlideDrawableImageTarget
import com.selvero.xyxpos.core.ui.image.CoreTransferredImages
import com.selvero.xyxpos.core.ui.image.GlideDrawableDrawingState

/**
 * Shared function object for three callbacks, selected by [kind]:
 * 0 - checks that no goods still reference a parent record before running a database action,
 * 1 - runs an action directly when allowed, otherwise through the authorization dispatcher,
 * 2 - starts a Glide load for a drawable image inside a DisposableEffect.
 */
@Suppress("UNCHECKED_CAST")
class GoodsInfoManagerExternalSyntheticLambda76 : Function1<Any?, Any?> {
    /**
     * Set only by the constructors: 0 for the reference check, 1 for the authorized action and 2
     * for the image load; invoke treats any value other than 0 or 1 as the image mode.
     */
    private val kind: Int
    /**
     * first, second, third and fourth hold different objects in each mode, so reordering a
     * constructor's assignments must be matched by the casts in invoke.
     */
    private val first: Any?
    private val flag: Boolean
    private val second: Any?
    private val key: String
    private val third: Any?
    private val fourth: Any?

    constructor(
        canRun: Function0<Boolean>,
        flag: Boolean,
        operation: CoreAuthorizedOperation?,
        key: String,
        action: Function1<Any?, Any?>,
        dispatcher: CoreAuthorizedActionDispatcher?
    ) {
        kind = 1
        first = canRun
        this.flag = flag
        second = operation
        this.key = key
        third = action
        fourth = dispatcher
    }

    /**
     * size is read when invoke runs rather than copied here, so the latest layout size is used;
     * key is the image reference passed to CoreTransferredImages.resolve.
     */
    constructor(
        flag: Boolean,
        context: Context,
        state: GlideDrawableDrawingState,
        registry: LifecycleRegistry,
        key: String,
        size: MutableState<IntSize>
    ) {
        kind = 2
        this.flag = flag
        first = context
        second = state
        third = registry
        this.key = key
        fourth = size
    }

    /**
     * When flag is true, key must name one of the parent tables listed in invoke, or invoke throws
     * IllegalStateException.
     */
    constructor(
        flag: Boolean,
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        key: String,
        idOf: Function1<Any?, Number>,
        action: Function2<CoreRoomDatabase, Any?, Any?>
    ) {
        kind = 0
        this.flag = flag
        first = database
        second = token
        this.key = key
        third = idOf
        fourth = action
    }

    override fun invoke(o: Any?): Any? {
        when (kind) {
            0 -> {
                val database = first as CoreRoomDatabase
                val token = second as ShopDataScopeToken
                val idOf = third as Function1<Any?, Number>
                val action = fourth as Function2<CoreRoomDatabase, Any?, Any?>
                // With flag false the check is skipped entirely and the action runs without any
                // query.
                if (flag) {
                    val shopId = token.shopId
                    // Going through Number.toLong binds Int and Long ids the same way.
                    val id = idOf.invoke(o).toLong()
                    // Child tables and columns that may still reference a record of this parent table
                    val references: List<Pair<String, String>> = when (key) {
                        "goods_category" -> listOf(Pair("goods_info", "category_id"), Pair("goods_package", "category_id"))
                        "goods_unit" -> listOf(Pair("goods_info", "unit_id"))
                        "goods_label" -> listOf(Pair("ass_goods_label", "label_id"))
                        "goods_specification" -> listOf(Pair("ass_goods_specification", "specification_id"))
                        "goods_ingredient" -> listOf(Pair("ass_goods_ingredient", "ingredient_id"))
                        "goods_ingredient_category" -> listOf(Pair("goods_ingredient", "category_id"))
                        "goods_practice" -> listOf(Pair("ass_goods_practice", "practice_id"))
                        "goods_practice_category" -> listOf(Pair("goods_practice", "category_id"))
                        else -> throw IllegalStateException(("未知商品父资料表 " + key).toString())
                    }
                    // Stops at the first child table that has a match; for example, key
                    // "goods_category" queries goods_info first and reaches goods_package only if
                    // goods_info has no row for this shop and id.
                    for ((childTable, childColumn) in references) {
                        // Table and column names come from the fixed list above, while shop id and
                        // record id are bound parameters; LIMIT 1 makes the query an existence
                        // test only.
                        val sql = "SELECT 1 FROM `" + childTable + "` WHERE dept_id = ? AND `" + childColumn + "` = ? LIMIT 1"
                        // use closes the cursor even when the throw below leaves the block.
                        database.openHelper.readableDatabase.query(sql, arrayOf<Any?>(shopId, id)).use { cursor ->
                            if (cursor.moveToFirst()) {
                                // Throwing here means the action below never runs for a record
                                // that is still referenced.
                                throw IllegalArgumentException(("保留的商品仍引用资料 table=" + key + " id=" + id + " child=" + childTable).toString())
                            }
                        }
                    }
                }
                action.invoke(database, o)
                return Unit
            }
            1 -> {
                val canRun = first as Function0<Boolean>
                val operation = second as CoreAuthorizedOperation?
                val action = third as Function1<Any?, Any?>
                val dispatcher = fourth as CoreAuthorizedActionDispatcher?
                val allowed = canRun.invoke()
                // Runs at once only when canRun returns true and, if flag requires validation,
                // operation exists and validates key; with flag true and a null operation, control
                // falls to the dispatcher.
                if (allowed && (!flag || operation != null && operation.validate(key, true))) {
                    action.invoke(o)
                } else if (dispatcher != null) {
                    // The dispatcher receives key, canRun and a closure that runs action on the
                    // same argument; when dispatcher is null, nothing runs.
                    dispatcher.run(key, canRun) { action.invoke(o) }
                }
                return Unit
            }
            else -> {
                val context = first as Context
                val state = second as GlideDrawableDrawingState
                val registry = third as LifecycleRegistry
                val size = fourth as MutableState<IntSize>
                val scope = o as DisposableEffectScope
                // Flag false or a zero width or height starts no load and registers only an empty
                // dispose handler.
                return if (flag && size.value.width > 0 && size.value.height > 0) {
                    val manager = Glide.with(context)
                    // Seeds the drawing state with whether the lifecycle is at least STARTED.
                    state.setStarted(registry.currentState >= Lifecycle.State.STARTED)
                    val width = size.value.width
                    val height = size.value.height
                    // The target is sized to the measured pixels, and centerCrop fills that box.
                    val target = CoreGlideDrawableImageTarget(state, width, height)
                    val options = RequestOptions()
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .encodeFormat(Bitmap.CompressFormat.PNG)
                    // DiskCacheStrategy.ALL stores both source and transformed data on disk, with
                    // encoded results written as PNG.
                    manager.load(CoreTransferredImages.resolve(key)).apply(options).into(target)
                    // Returned as the effect's dispose result in place of a scope.onDispose
                    // handler.
                    AdBannerContentOnDispose(state, manager, target, 4)
                } else {
                    // The no-op handler still gives DisposableEffect the result it requires.
                    scope.onDispose { }
                }
            }
        }
    }
}
