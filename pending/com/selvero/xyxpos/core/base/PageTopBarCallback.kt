/*
 * Routes one Function1 call to one of many bound operations, picked by classId: forwarding a
 * top-bar action, Compose focus-change, key-input and focus-search handlers, opening the approval
 * dialog, turning JSON into desk entities, and DAO insert or delete calls. Each instance gets its
 * receiver from FunctionReferenceImpl and one classId. invoke casts both the receiver and the
 * argument to the types its branch expects, so a receiver or argument of another type throws
 * ClassCastException. Most branches return Unit; branches 2 and 4 return a Boolean, and 6 and 9
 * return an entity or null.
 */
package com.selvero.xyxpos.core.base

import android.view.FocusFinder
import android.view.KeyCharacterMap
import android.view.KeyEvent
import androidx.compose.foundation.AbstractClickableNode
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.text.TextFieldKeyInput
import androidx.compose.foundation.text.selection.TextFieldPreparedSelection
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.requestInteropFocus
import androidx.compose.ui.focus.toAndroidFocusDirection
import androidx.compose.ui.graphics.toAndroidRect
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.AndroidComposeView
import androidx.compose.ui.text.input.CommitTextCommand
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.desk.DeskAreaEntity
import com.selvero.xyxpos.core.data.desk.DeskModelEntity
import com.selvero.xyxpos.core.data.desk.DeskPayloadParser
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsIngredientDao
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsLabelDao
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsPracticeDao
import com.selvero.xyxpos.core.data.generated.dao.AssGoodsSpecificationDao
import com.selvero.xyxpos.core.data.generated.dao.AssPackageGoodsDao
import com.selvero.xyxpos.core.data.generated.dao.DeskAreaDao
import com.selvero.xyxpos.core.data.generated.dao.DeskModelDao
import com.selvero.xyxpos.core.data.generated.dao.GoodsInfoDao
import com.selvero.xyxpos.core.data.generated.dao.GoodsIngredientCategoryDao
import com.selvero.xyxpos.core.data.generated.dao.GoodsIngredientDao
import com.selvero.xyxpos.core.data.generated.dao.GoodsPackageDao
import com.selvero.xyxpos.core.data.generated.dao.GoodsPracticeCategoryDao
import com.selvero.xyxpos.core.data.generated.dao.GoodsPracticeDao
import com.selvero.xyxpos.core.data.generated.dao.GoodsSpecificationDao
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDetailDao
import com.selvero.xyxpos.core.data.goods.AssGoodsIngredientEntity
import com.selvero.xyxpos.core.data.goods.AssGoodsLabelEntity
import com.selvero.xyxpos.core.data.goods.AssGoodsPracticeEntity
import com.selvero.xyxpos.core.data.goods.AssGoodsSpecificationEntity
import com.selvero.xyxpos.core.data.goods.AssPackageGoodsEntity
import com.selvero.xyxpos.core.ui.battery.CoreBatteryState
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.topbar.PosTopBarAction
import com.selvero.xyxpos.core.ui.topbar.PosTopBarStatusFeedback
import com.selvero.xyxpos.ordersystem.advertisement.R
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * classId is the only state this class reads itself; the other constructor arguments go to
 * FunctionReferenceImpl, which holds the receiver that every branch casts.
 */
class PageTopBarCallback(
    arity: Int,
    boundReceiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val classId: Int,
) : FunctionReferenceImpl(arity, boundReceiver, owner, name, signature, flags), Function1<Any?, Any?> {

    // The bound receiver's list parameter decides the element type.
    @Suppress("UNCHECKED_CAST")
    private fun <T> listArg(arg: Any?): List<T> = arg as List<T>

    /**
     * The result type depends on the branch: Unit for actions and DAO writes, a Boolean for key
     * handling (consumed or not) and focus search (moved or not), and an entity or null for the
     * JSON mappers.
     */
    override fun invoke(arg: Any?): Any? {
        // Any classId with no branch of its own, including negative values and values above 28,
        // falls to the last branch, which writes to OrderInfoDetailDao.
        return when (classId) {
            0 -> {
                // The bound reference `BasePosActivity::dispatchTopBarAction`.
                (receiver as BasePosActivity).dispatchTopBarAction(arg as PosTopBarAction)
                Unit
            }
            1 -> {
                val focused = arg as Boolean
                val node = receiver as AbstractClickableNode
                val currentKeyPressInteractions = node.currentKeyPressInteractions
                // Gaining focus only sets up indication and the interaction source if they are
                // missing; it never touches presses already held.
                if (focused) {
                    node.initializeIndicationAndInteractionSourceIfNeeded()
                } else {
                    // Losing focus cancels every press still held by a key
                    if (node.interactionSource != null) {
                        // Each held press gets its own coroutine on the node's scope, so the
                        // Cancel emissions run later; the press is captured by the lambda, which
                        // is why the map can be cleared straight after.
                        currentKeyPressInteractions.forEachValue { press ->
                            node.coroutineScope.launch {
                                node.interactionSource?.emit(PressInteraction.Cancel(press))
                            }
                        }
                    }
                    // The map is cleared even when there is no interaction source, so presses from
                    // before focus was lost can never be cancelled twice or leak into the next
                    // focus.
                    currentKeyPressInteractions.clear()
                    node.onCancelKeyInput()
                }
                Unit
            }
            2 -> {
                val keyEvent = arg as androidx.compose.ui.input.key.KeyEvent
                val nativeKeyEvent = keyEvent.nativeKeyEvent
                val input = receiver as TextFieldKeyInput
                val preparedSelectionState = input.preparedSelectionState
                val editable = input.editable
                // A typed character becomes a text commit, combined with a pending dead key if any
                val command = if (nativeKeyEvent.action == KeyEvent.ACTION_DOWN && !Character.isISOControl(nativeKeyEvent.unicodeChar)) {
                    val keyCombiner = input.keyCombiner
                    val unicodeChar = nativeKeyEvent.unicodeChar
                    // A dead-key press stores its accent, with the flag bits masked off, and
                    // commits nothing; the next printable key is combined with it.
                    val codePoint: Int? = if (unicodeChar and KeyCharacterMap.COMBINING_ACCENT != 0) {
                        keyCombiner.deadKeyCode = unicodeChar and KeyCharacterMap.COMBINING_ACCENT_MASK
                        null
                    } else {
                        val deadKeyCode = keyCombiner.deadKeyCode
                        if (deadKeyCode != null) {
                            keyCombiner.deadKeyCode = null
                            // getDeadChar returns 0 when the accent and the letter have no
                            // combined form; the typed character is then committed alone and the
                            // accent is dropped, because deadKeyCode was already reset.
                            KeyCharacterMap.getDeadChar(deadKeyCode, unicodeChar).takeIf { it != 0 } ?: unicodeChar
                        } else {
                            unicodeChar
                        }
                    }
                    // appendCodePoint writes two chars for a code point outside the Basic
                    // Multilingual Plane, so such characters are committed whole; the cursor
                    // position of 1 puts the cursor after the inserted text.
                    codePoint?.let { CommitTextCommand(StringBuilder().appendCodePoint(it).toString(), 1) }
                } else {
                    null
                }
                if (command != null) {
                    // On a read-only field the typed character is not consumed, but any dead key
                    // has still been stored or used up above.
                    if (editable) {
                        input.apply(listOf(command))
                        // Clearing cachedX makes the next up or down move measure its column again
                        // from the new cursor position.
                        preparedSelectionState.cachedX = null
                        true
                    } else {
                        false
                    }
                } else if (keyEvent.type == KeyEventType.KeyDown) {
                    val keyCommand = input.keyMapping.map(keyEvent)
                    // Commands that do not edit text, such as cursor movement, still run on
                    // read-only fields; editing commands need editable.
                    if (keyCommand != null && (!keyCommand.editsText || editable)) {
                        // consumed starts as true, and executeCommand may set it to false; its
                        // final value is what this branch returns.
                        val consumed = Ref.BooleanRef()
                        consumed.element = true
                        val value = input.value
                        val selection = TextFieldPreparedSelection(
                            value,
                            input.offsetMapping,
                            input.state.layoutResult,
                            preparedSelectionState,
                        )
                        input.executeCommand(keyCommand, selection, consumed)
                        // onValueChange fires only when the command changed the text or the
                        // selection, so pure no-op commands send no update.
                        if (selection.selection != value.selection || selection.annotatedString != value.annotatedString) {
                            input.onValueChange(value.copy(selection.annotatedString, selection.selection))
                        }
                        // This runs after every command that was carried out, whether or not the
                        // value changed.
                        input.undoManager?.forceNextSnapshot = true
                        consumed.element
                    } else {
                        false
                    }
                } else {
                    false
                }
            }
            3 -> {
                @Suppress("UNCHECKED_CAST")
                val listener = arg as () -> Unit
                val endApplyChangesListeners = (receiver as AndroidComposeView).endApplyChangesListeners
                // indexOf compares by equality, so registering the same listener twice leaves a
                // single entry.
                if (endApplyChangesListeners.indexOf(listener) < 0) {
                    endApplyChangesListeners.add(listener)
                }
                Unit
            }
            4 -> {
                val direction = arg as FocusDirection
                val view = receiver as AndroidComposeView
                // Enter and Exit are not searched for here and return false at once.
                if (direction != FocusDirection.Enter && direction != FocusDirection.Exit) {
                    // A direction with no Android counterpart throws instead of returning false.
                    val androidDirection = toAndroidFocusDirection(direction)
                        ?: throw IllegalStateException("Invalid focus direction")
                    val focusedRect = view.onFetchFocusRect()?.toAndroidRect()
                    val finder = FocusFinder.getInstance()
                    // With no focused rectangle, the search starts from the Android view that
                    // currently has focus; otherwise it starts from that rectangle.
                    val next = if (focusedRect == null) {
                        finder.findNextFocus(view, view.findFocus(), androidDirection)
                    } else {
                        finder.findNextFocusFromRect(view, focusedRect, androidDirection)
                    }
                    if (next != null) {
                        // The rectangle, or null, is passed on so the target can place its focus
                        // next to where focus came from.
                        next.requestInteropFocus(androidDirection, focusedRect)
                    } else {
                        false
                    }
                } else {
                    false
                }
            }
            5 -> {
                val pendingCount = (arg as Number).toLong()
                val activity = receiver as BasePosActivity
                // A count of 3 opens the dialog; a count of 0 or less leaves the flag as it was,
                // so this branch never hides the dialog.
                if (pendingCount > 0L) {
                    activity.approvalDialogVisible = true
                }
                Unit
            }
            6 -> {
                // An argument that is not already a JSONObject is serialized and parsed back into
                // one; if parsing yields null, invoke returns null and no entity is made.
                val json = arg as? JSONObject ?: JSON.parseObject(JSON.toJSONString(arg)) ?: return null
                // With fastjson, getLongValue gives 0 for a missing id, while getString gives null
                // for a missing name or remark.
                val id = json.getLongValue("id")
                val name = json.getString("name")
                val remark = json.getString("remark")
                val shopId = DeskPayloadParser.incomingShopId(json)
                DeskAreaEntity(id, shopId, name, remark)
            }
            7 -> {
                (receiver as DeskAreaDao).insert(arg as DeskAreaEntity)
                Unit
            }
            8 -> {
                (receiver as DeskAreaDao).delete(arg as DeskAreaEntity)
                Unit
            }
            9 -> {
                val json = arg as? JSONObject ?: JSON.parseObject(JSON.toJSONString(arg)) ?: return null
                val id = json.getLongValue("id")
                val name = json.getString("name")
                // Unlike the id, getInteger keeps a missing standard as null.
                val standard = json.getInteger("standard")
                val shopId = DeskPayloadParser.incomingShopId(json)
                val remark = json.getString("remark")
                DeskModelEntity(id, name, standard, shopId, remark)
            }
            10 -> {
                (receiver as DeskModelDao).insert(arg as DeskModelEntity)
                Unit
            }
            11 -> {
                (receiver as DeskModelDao).delete(arg as DeskModelEntity)
                Unit
            }
            12 -> {
                (receiver as GoodsPracticeDao).insertAll(listArg(arg))
                Unit
            }
            13 -> {
                (receiver as GoodsIngredientCategoryDao).insertAll(listArg(arg))
                Unit
            }
            14 -> {
                (receiver as GoodsIngredientDao).insertAll(listArg(arg))
                Unit
            }
            15 -> {
                (receiver as GoodsInfoDao).insertAll(listArg(arg))
                Unit
            }
            16 -> {
                (receiver as AssGoodsSpecificationDao).insertAll(listArg(arg))
                Unit
            }
            17 -> {
                (receiver as AssGoodsSpecificationDao).delete(arg as AssGoodsSpecificationEntity)
                Unit
            }
            18 -> {
                (receiver as AssGoodsPracticeDao).insertAll(listArg(arg))
                Unit
            }
            19 -> {
                (receiver as AssGoodsPracticeDao).delete(arg as AssGoodsPracticeEntity)
                Unit
            }
            20 -> {
                (receiver as AssGoodsIngredientDao).insertAll(listArg(arg))
                Unit
            }
            21 -> {
                (receiver as AssGoodsIngredientDao).delete(arg as AssGoodsIngredientEntity)
                Unit
            }
            22 -> {
                (receiver as AssGoodsLabelDao).insertAll(listArg(arg))
                Unit
            }
            23 -> {
                (receiver as AssGoodsLabelDao).delete(arg as AssGoodsLabelEntity)
                Unit
            }
            24 -> {
                (receiver as GoodsSpecificationDao).insertAll(listArg(arg))
                Unit
            }
            25 -> {
                (receiver as GoodsPracticeCategoryDao).insertAll(listArg(arg))
                Unit
            }
            26 -> {
                (receiver as GoodsPackageDao).insertAll(listArg(arg))
                Unit
            }
            27 -> {
                (receiver as AssPackageGoodsDao).insertAll(listArg(arg))
                Unit
            }
            28 -> {
                (receiver as AssPackageGoodsDao).delete(arg as AssPackageGoodsEntity)
                Unit
            }
            else -> {
                (receiver as OrderInfoDetailDao).insertAll(listArg(arg))
                Unit
            }
        }
    }
}
