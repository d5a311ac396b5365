/*
 * Supplies three Compose bodies for the activity, picked by classId. The first is the themed root:
 * it collects the storage warning state, starts a launched effect keyed on the view, and passes
 * the state into the theme content. The second is the screen content alone. The third is a root
 * layout node padded by the activity's visible insets. A disposable effect tied to the decor view
 * keeps that inset state current. Every branch skips to its group end when the composer allows
 * skipping.
 */
package com.selvero.xyxpos.core.base

import android.view.View
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.FillWholeMaxSize
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.material3.`SliderState$drag$2`
import com.selvero.xyxpos.core.ui.AnchoredGroupPath
import androidx.compose.runtime.`Anchor$$ExternalSyntheticOutline0`
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.storage.CoreStorageSpaceMonitor
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.sync.pickup.PickupSyncLambda9
import com.google.common.base.Preconditions
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * BaseActivity 的 Compose 内容回调：
 * classId 0 渲染主题根内容，1 渲染页面内容，其余渲染按可见区域内边距布局的根容器。
 */
class BaseActivityLambda1(
    private val activity: BaseActivity,
    private val classId: Int
) : Function2<Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) {
        when (classId) {
            0 -> {
                val impl = composer as ComposerImpl
                // The low two bits of changed equal 2 only when the caller reports no changes, and
                // only then may shouldExecute let the body be skipped.
                if (impl.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // Collection follows the lifecycle, and the resulting State is handed on to
                    // the theme content lambda below.
                    val state = CoreStorageSpaceMonitor.warningState.collectAsStateWithLifecycle()
                    val keys = arrayOfNulls<Any>(1)
                    val view = impl.consume(LocalView) as View
                    keys[0] = view
                    val invalid = impl.changedInstance(view) or impl.changedInstance(activity)
                    var effect = impl.rememberedValue()
                    // The effect object is rebuilt on first composition, when the slot is
                    // Composer.Empty, or when the view or activity instance changed; otherwise the
                    // stored one is reused.
                    if (invalid || effect === Composer.Empty) {
                        effect = `SliderState$drag$2`(view, activity, null, 28)
                        impl.updateRememberedValue(effect)
                    }
                    // Keyed by the view alone, so the launched effect restarts only when LocalView
                    // yields a different view.
                    Preconditions.CoreLaunchedEffect(keys, effect as Function2<Any?, Any?, Any?>, impl, 0)
                    // The theme gets the activity's design width and a page lambda that
                    // rememberComposableLambda keeps stable across recompositions.
                    OrderSystemTheme(
                        activity.designWidthDp,
                        rememberComposableLambda(-765607927, BaseActivityLambda6(activity, 0, state), impl),
                        impl,
                        48,
                        0
                    )
                } else {
                    impl.skipToGroupEnd()
                }
            }
            1 -> {
                val impl = composer as ComposerImpl
                if (impl.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // Two nested replace groups wrap ScreenContent, and both end calls must stay
                    // paired with these starts to keep the slot table groups aligned.
                    impl.startReplaceGroup(-58250562)
                    val active = CoreFlowTrace.active
                    impl.startReplaceGroup(-175571780)
                    activity.ScreenContent(0, impl)
                    impl.end(false)
                    impl.end(false)
                } else {
                    impl.skipToGroupEnd()
                }
            }
            else -> {
                val impl = composer as ComposerImpl
                if (impl.shouldExecute((changed and 3) != 2, changed and 1)) {
                    val decorView = activity.window.decorView
                    val viewChanged = impl.changed(decorView)
                    var insetsState = impl.rememberedValue()
                    if (viewChanged || insetsState === Composer.Empty) {
                        // Insets are remembered per decor view and seeded with the current
                        // resolved values, so the first frame already has its padding.
                        insetsState = AnchoredGroupPath.`mutableStateOf$default`(BaseActivity.resolveActivityVisibleInsets(decorView))
                        impl.updateRememberedValue(insetsState)
                    }
                    val state = insetsState as MutableState<ActivityVisibleInsets>
                    val invalid = impl.changedInstance(activity) or impl.changedInstance(decorView) or impl.changed(state)
                    var listenerEffect = impl.rememberedValue()
                    // Rebuilt when the activity, decor view or state object changes, so the effect
                    // never holds an outdated view or state.
                    if (invalid || listenerEffect === Composer.Empty) {
                        listenerEffect = PickupSyncLambda9(decorView, activity, state, 1)
                        impl.updateRememberedValue(listenerEffect)
                    }
                    // Keyed on the decor view: a new view disposes the old effect before the new
                    // one runs.
                    AnchoredGroupPath.DisposableEffect(decorView, listenerEffect as Function1<Any?, Any?>, impl)
                    val value = state.value
                    val density = impl.consume(LocalDensity)
                    val element = FillWholeMaxSize
                    // Pixel insets become Dp through the current density; at density 2.0, a bottom
                    // inset of 96 px gives 48 dp of padding.
                    val modifier = with(density) {
                        element.absolutePadding(
                            value.left.toDp(),
                            value.top.toDp(),
                            value.right.toDp(),
                            value.bottom.toDp()
                        )
                    }
                    val measurePolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
                    val compoundKeyHash = impl.compoundKeyHash
                    val localMap = impl.currentCompositionLocalScope()
                    val materialized = impl.materializeModifier(modifier)
                    val constructor = ComposeUiNode.Constructor
                    // The node is created on insertion and reused otherwise, then its measure
                    // policy, locals, key hash and modifier are set in that order.
                    impl.startReusableNode()
                    if (impl.inserting) {
                        impl.createNode(constructor)
                    } else {
                        impl.useNode()
                    }
                    AnchoredGroupPath.set_impl(impl, measurePolicy, ComposeUiNode.SetMeasurePolicy)
                    AnchoredGroupPath.set_impl(impl, localMap, ComposeUiNode.SetResolvedCompositionLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    // The key hash is written only on insertion or when it differs from the
                    // remembered value.
                    if (impl.inserting || impl.rememberedValue() != compoundKeyHash) {
                        `Anchor$$ExternalSyntheticOutline0`.m(compoundKeyHash, impl, compoundKeyHash, setKeyHash)
                    }
                    AnchoredGroupPath.set_impl(impl, materialized, ComposeUiNode.SetModifier)
                    val flowTrace = activity.getFlowTrace()
                    val local = LocalFlowTrace
                    if (flowTrace != null) {
                        val active = CoreFlowTrace.active
                    }
                    // The inner BoxWithConstraints takes the unpadded full-size modifier, so it
                    // fills the space inside the padded outer node.
                    BoxWithConstraints(
                        element,
                        null,
                        rememberComposableLambda(2102669284, BaseActivityLambda9SpareBranches(activity, 0), impl),
                        impl,
                        3072,
                        6
                    )
                    // Closes the reusable node started above; true marks it as a node group.
                    impl.end(true)
                } else {
                    impl.skipToGroupEnd()
                }
            }
        }
    }

}
