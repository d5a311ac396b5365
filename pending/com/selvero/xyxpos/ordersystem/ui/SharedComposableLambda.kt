/*
 * Packs the inputs of four different composables into three untyped values and three flags, and
 * uses variant to pick which one runs. Variants 0, 2 and 3 only forward their stored values to
 * PermissionActions, DiningQueueTicketRow or RecoveryTaskRow with updateChangedFlags(1). Variant 1
 * builds a clickable pickup-layout choice with a preview, a label and a description. Each
 * constructor sets the variant and fills the fields in the layout its branch of invoke casts back,
 * so a field's meaning depends on which constructor ran.
 */
package com.selvero.xyxpos.ordersystem.ui

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.`Anchor$$ExternalSyntheticOutline0`
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.Utils_jvmKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.Modifier_jvmKt
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.CompositionLocalsKt
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.view.WindowInsetsControllerCompat
import com.selvero.xyxpos.core.ui.Impl23
import androidx.startup.StartupException
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import com.selvero.xyxpos.core.pickup.PickupLayout
import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeKt
import com.selvero.xyxpos.core.ui.diningqueue.DiningQueueTextStyleKt
import com.selvero.xyxpos.core.ui.pickup.PickupButtonKt
import com.selvero.xyxpos.core.ui.pickup.PickupLayoutChoicePreview
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.pos.diningqueue.DiningQueueButtonKt
import com.selvero.xyxpos.pos.diningqueue.DiningQueuePageState
import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskRowUiState
import com.selvero.xyxpos.setting.dialog.RecoveryTasksDialogKt
import kotlin.text.HexFormatKt
import okhttp3.internal.http2.`ErrorCode$EnumUnboxingLocalUtility`

/** 多个可组合函数共用的 lambda，由 [variant] 决定执行哪一个。 */
class SharedComposableLambda : Function2<ComposerImpl, Int, Unit> {
  /**
   * The values are 0 for permission actions, 1 for the pickup choice and 2 for the dining queue
   * ticket row; any other value gives the recovery task row. It is fixed by the constructor used.
   */
  val variant: Int

  /**
   * Holds a callback in variants 0, 1 and 3, and the ticket in variant 2.
   */
  val firstValue: Any?

  val secondValue: Any?

  val firstFlag: Boolean

  /**
   * In variant 1, firstFlag enables the click, secondFlag selects the dining-queue style and
   * thirdFlag the highlight. The other variants pass all three flags on in order.
   */
  val secondFlag: Boolean

  /**
   * Holds the third callback in variant 0, the action in variant 2, an optional description
   * resource id in variant 1 and the row state in variant 3.
   */
  val thirdValue: Any?

  val thirdFlag: Boolean

  /**
   * Variant 2. The changed argument is not kept.
   */
  constructor(
      ticket: DiningQueueTicket,
      state: DiningQueuePageState,
      firstFlag: Boolean,
      secondFlag: Boolean,
      action: Function1<Any?, Unit>,
      thirdFlag: Boolean,
      changed: Int,
  ) {
    this.variant = 2
    this.firstValue = ticket
    this.secondValue = state
    this.firstFlag = firstFlag
    this.secondFlag = secondFlag
    this.thirdValue = action
    this.thirdFlag = thirdFlag
  }

  @Suppress("UNCHECKED_CAST")
  override fun invoke(p1: ComposerImpl, p2: Int) {
    val composer = p1
    val changed = p2
    when (variant) {
      0 -> {
        // These casts hold because only the variant-0 constructor sets variant 0, and it stores
        // three callbacks in these fields.
        val onFirst = firstValue as Function0<Unit>
        val onSecond = secondValue as Function0<Unit>
        val onThird = thirdValue as Function0<Unit>
        val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
        PermissionCardKt.PermissionActions(
            firstFlag,
            secondFlag,
            thirdFlag,
            onFirst,
            onSecond,
            onThird,
            composer,
            updateChangedFlags,
        )
      }
      1 -> {
        val onClick = firstValue as Function0<Unit>
        val layout = secondValue as PickupLayout
        // Null here means the layout's default description is used further down.
        val descriptionRes = thirdValue as Int?
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
          // The whole choice is clickable when firstFlag is true. It is padded horizontally by
          // sdp(12) and vertically by sdp(16).
          val modifier =
              OffsetKt.padding_VpY3zN4(
                  ImageKt.`clickable_XHw0xAI$default`(Modifier.Companion, firstFlag, null, null, onClick, 6),
                  ComposeAutoSizeKt.sdp(12, composer),
                  ComposeAutoSizeKt.sdp(16, composer),
              )
          val horizontal = Alignment.Companion.CenterHorizontally
          val arrangement = Arrangement.Start
          // Children are centred horizontally in the column this policy measures.
          val policy = `ErrorCode$EnumUnboxingLocalUtility`.m(6, composer, horizontal, composer, 48)
          val compoundKeyHash = composer.compoundKeyHash
          val map = composer.currentCompositionLocalScope()
          val materialized = Modifier_jvmKt.materializeModifier(composer, modifier)
          val constructor = ComposeUiNode.Companion.Constructor
          // Uses the same manual node setup as the permission page column: create when inserting,
          // otherwise reuse, then set the policy, locals, key hash and modifier.
          composer.startReusableNode()
          if (composer.inserting) {
            composer.createNode(constructor)
          } else {
            composer.useNode()
          }
          AnchoredGroupPath.set_impl(composer, policy, ComposeUiNode.Companion.SetMeasurePolicy)
          AnchoredGroupPath.set_impl(composer, map, ComposeUiNode.Companion.SetResolvedCompositionLocals)
          val setCompositeKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
          if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
            `Anchor$$ExternalSyntheticOutline0`.m(compoundKeyHash, composer, compoundKeyHash, setCompositeKeyHash)
          }
          AnchoredGroupPath.set_impl(composer, materialized, ComposeUiNode.Companion.SetModifier)
          val local = CompositionLocalsKt.LocalLayoutDirection
          val useDiningQueueStyle = secondFlag
          val direction: LayoutDirection
          // 使用叫号样式时固定从左到右排版
          if (useDiningQueueStyle) {
            // Each branch opens its own replace group. The Ltr branch closes its empty group at
            // once, so both branches leave the group structure balanced.
            composer.startReplaceGroup(2133801529)
            composer.end(false)
            direction = LayoutDirection.Ltr
          } else {
            composer.startReplaceGroup(2133802493)
            direction = composer.consume(local) as LayoutDirection
            composer.end(false)
          }
          // Only the preview sees the chosen direction; the label and description after this call
          // still use the surrounding LocalLayoutDirection.
          AnchoredGroupPath.CompositionLocalProvider(
              local.`defaultProvidedValue$runtime_release`(direction),
              Utils_jvmKt.rememberComposableLambda(
                  1278027318,
                  PickupLayoutChoicePreview(useDiningQueueStyle, layout, 0),
                  composer,
              ),
              composer,
              56,
          )
          val style = if (useDiningQueueStyle) DiningQueueTextStyleKt.DiningQueueTextStyle else TextStyle.Default
          // Maps the enum position to a label: 0 is full, 1 is left and 2 is right. Any other
          // ordinal throws StartupException.
          val labelRes =
              when (layout.ordinal) {
                0 -> R.string.pickup_full
                1 -> R.string.pickup_left
                2 -> R.string.pickup_right
                else -> throw StartupException(false)
              }
          val label = Impl23.stringResource(labelRes, composer)
          val labelSize = ComposeAutoSizeKt.ssp(24, composer)
          // The label is orange only when the dining-queue style and the highlight are both on, so
          // a highlighted choice in the default style keeps the fixed colour. Medium weight
          // applies only in the dining-queue style.
          HexFormatKt.CoreEqualWidthSelectionText_T45lG20(
              label,
              null,
              if (useDiningQueueStyle && thirdFlag) PickupButtonKt.PickupOrange else ColorKt.Color(4279834908L),
              labelSize,
              0L,
              if (useDiningQueueStyle) FontWeight.Medium else null,
              0,
              0,
              style,
              composer,
              0,
              210,
          )
          // An explicit descriptionRes wins. Without one, FULL gets the full description and every
          // other layout gets the half description.
          val description =
              Impl23.stringResource(
                  descriptionRes
                      ?: if (layout == PickupLayout.FULL) R.string.pickup_full_description
                      else R.string.pickup_half_description,
                  composer,
              )
          val descriptionSize = ComposeAutoSizeKt.ssp(20, composer)
          HexFormatKt.CoreEqualWidthSelectionText_T45lG20(
              description,
              null,
              ColorKt.Color(4286743687L),
              descriptionSize,
              0L,
              null,
              0,
              0,
              style,
              composer,
              384,
              242,
          )
          // Closes the column node after both texts, so they stay inside it.
          composer.end(true)
        } else {
          composer.skipToGroupEnd()
        }
      }
      2 -> {
        val ticket = firstValue as DiningQueueTicket
        val state = secondValue as DiningQueuePageState
        val action = thirdValue as Function1<Any?, Unit>
        // Like variants 0 and 3, this calls the row again with flag 1 instead of any changed value
        // given to a constructor.
        val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
        DiningQueueButtonKt.DiningQueueTicketRow(
            ticket,
            state,
            firstFlag,
            secondFlag,
            action,
            thirdFlag,
            composer,
            updateChangedFlags,
        )
      }
      else -> {
        // Variant 3 keeps its state in thirdValue and its two callbacks in the first two values,
        // which is a different order from its constructor's arguments.
        val state = thirdValue as RecoveryTaskRowUiState
        val onFirst = firstValue as Function0<Unit>
        val onSecond = secondValue as Function0<Unit>
        val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
        RecoveryTasksDialogKt.RecoveryTaskRow(
            state,
            firstFlag,
            secondFlag,
            thirdFlag,
            onFirst,
            onSecond,
            composer,
            updateChangedFlags,
        )
      }
    }
  }

  /**
   * Variant 3. The changed argument is not kept.
   */
  constructor(
      state: RecoveryTaskRowUiState,
      firstFlag: Boolean,
      secondFlag: Boolean,
      thirdFlag: Boolean,
      onFirst: Function0<Unit>,
      onSecond: Function0<Unit>,
      changed: Int,
  ) {
    this.variant = 3
    this.thirdValue = state
    this.firstFlag = firstFlag
    this.secondFlag = secondFlag
    this.thirdFlag = thirdFlag
    this.firstValue = onFirst
    this.secondValue = onSecond
  }

  /**
   * Variant 1 is the only one built without a changed argument. highlighted and descriptionRes
   * affect only its label colour and its description.
   */
  constructor(
      enabled: Boolean,
      onClick: Function0<Unit>,
      useDiningQueueStyle: Boolean,
      layout: PickupLayout,
      highlighted: Boolean,
      descriptionRes: Int?,
  ) {
    this.variant = 1
    this.firstFlag = enabled
    this.firstValue = onClick
    this.secondFlag = useDiningQueueStyle
    this.secondValue = layout
    this.thirdFlag = highlighted
    this.thirdValue = descriptionRes
  }

  /**
   * Variant 0. Stores the three callbacks in order in the three values.
   */
  constructor(
      firstFlag: Boolean,
      secondFlag: Boolean,
      thirdFlag: Boolean,
      onFirst: Function0<Unit>,
      onSecond: Function0<Unit>,
      onThird: Function0<Unit>,
      changed: Int,
  ) {
    this.variant = 0
    this.firstFlag = firstFlag
    this.secondFlag = secondFlag
    this.thirdFlag = thirdFlag
    this.firstValue = onFirst
    this.secondValue = onSecond
    this.thirdValue = onThird
  }
}
