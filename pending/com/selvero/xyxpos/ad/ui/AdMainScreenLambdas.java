/*
 * Implements one two-argument Kotlin function whose behaviour is chosen by kind: the ad screen's
 * full-screen content, preparing a goods status change as a local mutation, forwarding to three
 * setting dialogs, handling a failed master data refresh, and the table display area dialog
 * content. Each constructor stores its captured values in the six generic slots first to sixth,
 * and invoke casts them back in the same slot order for the matching kind. The typed constructors
 * fix kind themselves, while the generic one takes it as an argument and serves cases 1 and 3, so
 * callers must pair kind with the slot layout that case reads.
 */
package com.selvero.xyxpos.ad.ui;

import android.content.Context;
import android.database.Cursor;

import androidx.compose.foundation.ImageKt;
import androidx.compose.foundation.IndicationKt$indication$2;
import androidx.compose.foundation.layout.BoxKt;
import androidx.compose.foundation.layout.BoxScopeInstance;
import androidx.compose.foundation.layout.OffsetKt;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.runtime.Anchor$$ExternalSyntheticOutline0;
import androidx.compose.runtime.AnchoredGroupPath;
import androidx.compose.runtime.Composer$Companion;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.PersistentCompositionLocalMap;
import androidx.compose.runtime.State;
import androidx.compose.ui.Alignment$Companion;
import androidx.compose.ui.BiasAlignment;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.Modifier$Companion;
import androidx.compose.ui.Modifier_jvmKt;
import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.graphics.ColorKt;
import androidx.compose.ui.layout.MeasurePolicy;
import androidx.compose.ui.node.ComposeUiNode$Companion;
import androidx.core.view.WindowInsetsControllerCompat$Impl23;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.selvero.xyxpos.ad.bean.AdFileSyncUiState;
import com.selvero.xyxpos.ad.bean.AdScreenUiState;
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase;
import com.selvero.xyxpos.core.data.goods.GoodsInventoryMode$Companion;
import com.selvero.xyxpos.core.data.goods.GoodsStatusChangedItem;
import com.selvero.xyxpos.core.data.goods.GoodsStatusCommands;
import com.selvero.xyxpos.core.data.goods.GoodsStatusTargetType;
import com.selvero.xyxpos.core.data.order.KdsStateStore;
import com.selvero.xyxpos.core.data.order.PreparedLocalMutation;
import com.selvero.xyxpos.core.data.order.PreparedMutationRows;
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken;
import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeKt;
import com.selvero.xyxpos.core.ui.device.CoreDeviceTypeSwitchDialogUiState;
import com.selvero.xyxpos.core.ui.device.CoreMandatoryUpdatePanelKt;
import com.selvero.xyxpos.core.util.OrderUtilLambdas;
import com.selvero.xyxpos.ordersystem.realdata.MasterDataRefreshExecution;
import com.selvero.xyxpos.ordersystem.realdata.QueuedMasterDataRefresh;
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState;
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState;
import com.selvero.xyxpos.setting.dialog.PrinterConfigDialogKt;
import com.selvero.xyxpos.setting.dialog.RecoveryTasksDialogKt;
import com.selvero.xyxpos.setting.dialog.TableDisplayAreaDialogData;
import com.printer.sdk.utils.XLog;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineScope;

import okhttp3.internal.http2.ErrorCode$EnumUnboxingLocalUtility;

/**
 * Two-argument callbacks of several screens; {@link #kind} selects which one runs.
 */
public final class AdMainScreenLambdas implements Function2 {
    /**
     * Selects the branch in invoke; any value other than 0 to 5 runs the default branch, which
     * reads the layout stored by the scope and context constructor.
     */
    public final int kind;
    /**
     * The six slots hold whatever the chosen constructor stored; their meaning depends entirely on
     * kind, and invoke casts each to the type its branch expects.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;
    public final Object sixth;

    /**
     * Captures the ad screen state, the three corner actions and the file sync dialog inputs for
     * kind 0, in the slot order that case 0 reads them.
     */
    public AdMainScreenLambdas(AdScreenUiState state, Function0 onTopStartClick, Function0 topEndSecondAction,
            Function0 topEndFirstAction, AdFileSyncUiState syncState, Function0 syncDialogCallback) {
        this.kind = 0;
        this.first = state;
        this.second = onTopStartClick;
        this.third = topEndSecondAction;
        this.fourth = topEndFirstAction;
        this.fifth = syncState;
        this.sixth = syncDialogCallback;
    }

    /**
     * Stores callbacks for kind 5 in a non-sequential slot order (fourth, third, sixth, fifth)
     * that matches the argument order case 5 passes to the device type switch dialog.
     */
    public AdMainScreenLambdas(SettingShopDeviceUiState state, Function0 function, Function1 firstCallback,
            Function0 secondFunction, Function1 secondCallback, Function1 thirdCallback, int variant) {
        this.kind = 5;
        this.first = state;
        this.second = function;
        this.fourth = firstCallback;
        this.third = secondFunction;
        this.sixth = secondCallback;
        this.fifth = thirdCallback;
    }

    /**
     * Stores the printer config dialog state and callbacks for kind 4; the Function1 goes to fifth
     * because case 4 passes fifth as the dialog's third argument.
     */
    public AdMainScreenLambdas(PrinterConfigDialogUiState state, Function0 function, Function1 callback,
            Function0 secondFunction, Function0 thirdFunction, Function0 fourthFunction, int variant) {
        this.kind = 4;
        this.first = state;
        this.second = function;
        this.fifth = callback;
        this.third = secondFunction;
        this.fourth = thirdFunction;
        this.sixth = fourthFunction;
    }

    /**
     * Generic layout used by cases 1 and 3; for case 1 third is the command key, sixth the stored
     * command value and fifth the publication key suffix, while for case 3 third is the completion
     * text and fifth the completion key.
     */
    public AdMainScreenLambdas(Object first, Object second, String third, Object fourth, Object sixth, String fifth,
            int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.sixth = sixth;
        this.fifth = fifth;
    }

    /**
     * The two texts go to first and fourth and the dialog state to sixth, matching the order case
     * 2 hands them to the dialog content.
     */
    public AdMainScreenLambdas(String firstText, String secondText, CoreDeviceTypeSwitchDialogUiState state,
            Function1 callback, Function0 firstFunction, Function0 secondFunction, int variant) {
        this.kind = 2;
        this.first = firstText;
        this.fourth = secondText;
        this.sixth = state;
        this.fifth = callback;
        this.second = firstFunction;
        this.third = secondFunction;
    }

    /**
     * Builds kind 6, handled by the default branch; the scope sits in first and the function in
     * second, the reverse of the parameter order.
     */
    public AdMainScreenLambdas(Function0 function, CoroutineScope scope, Context context, Function1 onResult,
            MutableState dataState, MutableState flagState) {
        this.kind = 6;
        this.second = function;
        this.first = scope;
        this.third = context;
        this.fourth = onResult;
        this.sixth = dataState;
        this.fifth = flagState;
    }

    @Override
    public final Object invoke(Object arg1, Object arg2) {
        Unit unit = Unit.INSTANCE;
        switch (kind) {
            case 0: {
                AdScreenUiState state = (AdScreenUiState) first;
                Function0 onTopStartClick = (Function0) second;
                Function0 topEndSecondAction = (Function0) third;
                Function0 topEndFirstAction = (Function0) fourth;
                AdFileSyncUiState syncState = (AdFileSyncUiState) fifth;
                Function0 syncDialogCallback = (Function0) sixth;
                ComposerImpl composer = (ComposerImpl) arg1;
                int changed = (Integer) arg2;
                // When the low two bits of the changed flags equal 2 the caller reports no
                // parameter change, so the body may be skipped and skipToGroupEnd keeps the
                // previous output; for example changed 2 can skip, changed 0 or 3 runs.
                if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
                    Modifier modifier = ImageKt.background_bw27NRU(SizeKt.FillWholeMaxSize, Color.Black,
                            ColorKt.RectangleShape);
                    BiasAlignment alignment = Alignment$Companion.TopStart;
                    MeasurePolicy policy = BoxKt.maybeCachedBoxMeasurePolicy(alignment, false);
                    int compoundKeyHash = composer.compoundKeyHash;
                    PersistentCompositionLocalMap localMap = composer.currentCompositionLocalScope();
                    Modifier materialized = Modifier_jvmKt.materializeModifier(composer, modifier);
                    Function0 nodeConstructor = ComposeUiNode$Companion.Constructor;
                    // Opens the Box layout node: a new node is created while inserting, otherwise
                    // the existing one is reused, and composer.end(true) below closes it.
                    composer.startReusableNode();
                    if (composer.inserting) {
                        composer.createNode(nodeConstructor);
                    } else {
                        composer.useNode();
                    }
                    AnchoredGroupPath.set_impl(composer, policy, ComposeUiNode$Companion.SetMeasurePolicy);
                    AnchoredGroupPath.set_impl(composer, localMap,
                            ComposeUiNode$Companion.SetResolvedCompositionLocals);
                    Function2 setCompositeKeyHash = ComposeUiNode$Companion.SetCompositeKeyHash;
                    // The composite key hash is written only on insert or when it differs from the
                    // remembered one, sparing a node update on each recomposition.
                    if (composer.inserting || !Intrinsics.areEqual(composer.rememberedValue(), compoundKeyHash)) {
                        Anchor$$ExternalSyntheticOutline0.m(compoundKeyHash, composer, compoundKeyHash,
                                setCompositeKeyHash);
                    }
                    AnchoredGroupPath.set_impl(composer, materialized, ComposeUiNode$Companion.SetModifier);
                    // Banner content is emitted first so both corner touch areas and the sync
                    // dialog are drawn on top of it inside the black full-size box.
                    WindowInsetsControllerCompat$Impl23.AdBannerContent(state.items, null, false, composer, 0, 6);
                    BoxScopeInstance boxScope = BoxScopeInstance.INSTANCE;
                    Modifier$Companion modifierCompanion = Modifier$Companion.$$INSTANCE;
                    // Invisible touch area in the top start corner
                    BoxKt.Box(SizeKt.size_3ABfNKs(ImageKt.clickable_XHw0xAI$default(OffsetKt.padding_3ABfNKs(
                            boxScope.align(modifierCompanion, alignment), ComposeAutoSizeKt.sdp(12, composer)),
                            false, null, null, onTopStartClick, 7),
                            ComposeAutoSizeKt.sdpAtLeast(44.0F, 44, composer)), composer, 0);
                    // Invisible touch area in the top end corner
                    BoxKt.Box(SizeKt.size_3ABfNKs(Modifier_jvmKt.composed(OffsetKt.padding_3ABfNKs(
                            boxScope.align(modifierCompanion, Alignment$Companion.TopEnd),
                            ComposeAutoSizeKt.sdp(12, composer)),
                            new IndicationKt$indication$2(topEndFirstAction, 1, topEndSecondAction)),
                            ComposeAutoSizeKt.sdpAtLeast(44.0F, 44, composer)), composer, 0);
                    // A sync state that is null or not visible is treated the same, and no dialog
                    // is emitted.
                    AdFileSyncUiState visibleSyncState = syncState != null && syncState.visible ? syncState : null;
                    if (visibleSyncState == null) {
                        // The two branches use different group keys, so switching between showing
                        // and hiding the sync dialog replaces the group rather than reusing its
                        // slots.
                        composer.startReplaceGroup(54988733);
                        composer.end(false);
                    } else {
                        composer.startReplaceGroup(54988734);
                        Toaster.AdFileSyncDialog(visibleSyncState, syncDialogCallback, composer, 0);
                        composer.end(false);
                    }
                    // Closes the layout node opened by startReusableNode; it must follow the inner
                    // group's end so groups stay balanced.
                    composer.end(true);
                } else {
                    composer.skipToGroupEnd();
                }
                return unit;
            }
            case 1: {
                ShopDataScopeToken token = (ShopDataScopeToken) first;
                CoreRoomDatabase database = (CoreRoomDatabase) second;
                String commandKey = (String) third;
                GoodsStatusChangedItem item = (GoodsStatusChangedItem) fourth;
                GoodsStatusTargetType targetType = item.targetType;
                String commandValue = (String) sixth;
                String publicationKeySuffix = (String) fifth;
                ShopDataScopeToken scopeToken = (ShopDataScopeToken) arg1;
                PreparedMutationRows rows = (PreparedMutationRows) arg2;
                // The token passed in at call time must be the same one captured at construction,
                // otherwise the mutation is refused before anything is read.
                if (!Intrinsics.areEqual(scopeToken, token)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                GoodsStatusCommands.requireMaster(token);
                long shopId = token.shopId;
                // Looking up the command key first makes the operation idempotent: a replay of an
                // already recorded command adds no writes.
                CoreKeyValueEntity existing = database.coreKeyValueDao().getByKey(commandKey);
                PreparedLocalMutation mutation;
                if (existing != null) {
                    // The same command was already recorded; it must carry the same item
                    if (!GoodsInventoryMode$Companion.decode$default(existing.value).items
                            .equals(CollectionsKt.listOf(item))) {
                        throw new IllegalArgumentException("GOODS_STATUS_COMMAND_CONFLICT");
                    }
                    // A replay returns the rows as built so far with an empty event array, so
                    // nothing is published again.
                    mutation = new PreparedLocalMutation(rows.build(), new JSONArray(), unit, false, null, false,
                            null, null, 496);
                } else {
                    long targetId = item.targetId;
                    String tableName = targetType.tableName;
                    SupportSQLiteDatabase readableDatabase = ((FrameworkSQLiteOpenHelper) database.getOpenHelper())
                            .getReadableDatabase();
                    // The table name comes from the target type, while the row id is bound as a
                    // query argument.
                    String sql = Anchor$$ExternalSyntheticOutline0.m("SELECT dept_id FROM `", tableName,
                            "` WHERE id=?");
                    // The cursor is closed by try-with-resources even when the mismatch exception
                    // is thrown.
                    try (Cursor cursor = readableDatabase.query(sql, new Long[] {targetId})) {
                        // A missing row and a row whose dept_id differs from the shop id both
                        // fail; for example target 15 in shop 7 passes only if its dept_id is 7.
                        if (!cursor.moveToFirst() || cursor.getLong(0) != shopId) {
                            throw new IllegalArgumentException("GOODS_STATUS_SHOP_MISMATCH");
                        }
                    }
                    // Only the status column of the row with the target id is updated, to the
                    // item's enabled value.
                    rows.updateFields(tableName, MapsKt.mapOf(new Pair("id", targetId)),
                            MapsKt.mapOf(new Pair("status", item.enabled)));
                    // Two key-value rows are written with the same command value: one under the
                    // command key that replays are checked against, and one under a per-shop
                    // publication key, e.g. shop 7 and suffix "abc" give
                    // "goods_status_publication:7:abc".
                    KdsStateStore.put(rows, new CoreKeyValueEntity(commandKey, commandValue), null);
                    KdsStateStore.put(rows,
                            new CoreKeyValueEntity("goods_status_publication:" + shopId + ":" + publicationKeySuffix,
                                    commandValue), null);
                    JSONArray events = new JSONArray();
                    // Specification targets are updated locally but produce no GOODS_STATUS event,
                    // so events stays empty for them.
                    if (targetType != GoodsStatusTargetType.SPECIFICATION) {
                        JSONObject event = new JSONObject();
                        event.put("kind", "GOODS_STATUS");
                        event.put("shopId", Long.valueOf(shopId));
                        // The event body is the item serialized with the global fastjson config,
                        // next to the shop id.
                        event.put("body", JSON.toJSON(item, SerializeConfig.globalInstance));
                        events.add(event);
                    }
                    mutation = new PreparedLocalMutation(rows.build(), events, unit, false, null, false, null,
                            null, 496);
                }
                return mutation;
            }
            case 2: {
                ComposerImpl composer = (ComposerImpl) arg1;
                CoreMandatoryUpdatePanelKt.CoreDeviceTypeSwitchDialogContent((String) first, (String) fourth,
                        (CoreDeviceTypeSwitchDialogUiState) sixth, (Function1) fifth, (Function0) second,
                        (Function0) third, composer, AnchoredGroupPath.updateChangedFlags(1));
                return unit;
            }
            case 3: {
                QueuedMasterDataRefresh refresh = (QueuedMasterDataRefresh) first;
                String tag = (String) second;
                String completionText = (String) third;
                AtomicBoolean completed = (AtomicBoolean) fourth;
                Context context = (Context) sixth;
                String completionKey = (String) fifth;
                // arg1 is the refresh source text, used at the start of the log message, and arg2
                // the exception, which is also passed to the logger.
                Exception failure = (Exception) arg2;
                com.selvero.xyxpos.core.data.order.Toaster.logSyncFailure("RealDataSyncService",
                        ErrorCode$EnumUnboxingLocalUtility.m((String) arg1, "<unused var>", failure, "failure",
                                "主数据独立执行登记失败 source=")
                                .append(refresh).toString(), tag, failure);
                // After logging, the refresh is completed with false, sharing the completed flag,
                // context, completion key and completion text held by this instance.
                MasterDataRefreshExecution.submit$complete(completed, context, refresh, completionKey, false,
                        completionText);
                return unit;
            }
            case 4: {
                ComposerImpl composer = (ComposerImpl) arg1;
                // arg2 is ignored here and in cases 2 and 5; the changed flags passed on are
                // always derived from 1.
                PrinterConfigDialogKt.PrinterConfigDialog((PrinterConfigDialogUiState) first, (Function0) second,
                        (Function1) fifth, (Function0) third, (Function0) fourth, (Function0) sixth, composer,
                        AnchoredGroupPath.updateChangedFlags(1));
                return unit;
            }
            case 5: {
                ComposerImpl composer = (ComposerImpl) arg1;
                RecoveryTasksDialogKt.SettingDeviceTypeSwitchDialog((SettingShopDeviceUiState) first,
                        (Function0) second, (Function1) fourth, (Function0) third, (Function1) sixth,
                        (Function1) fifth, composer, AnchoredGroupPath.updateChangedFlags(1));
                return unit;
            }
            default: {
                Function0 function = (Function0) second;
                CoroutineScope scope = (CoroutineScope) first;
                Context context = (Context) third;
                Function1 onResult = (Function1) fourth;
                State dataState = (State) sixth;
                // The flag state is kept as a MutableState because the remembered callback
                // receives it.
                State flagState = (MutableState) fifth;
                ComposerImpl composer = (ComposerImpl) arg1;
                int changed = (Integer) arg2;
                if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
                    // Both state values are read during composition, so a change to either
                    // recomposes this content.
                    TableDisplayAreaDialogData data = (TableDisplayAreaDialogData) dataState.getValue();
                    boolean flag = (Boolean) flagState.getValue();
                    // The non-short-circuit | makes every changed check run, so each of the three
                    // inputs is compared and recorded on every pass.
                    boolean invalid = composer.changedInstance(scope) | composer.changedInstance(context)
                            | composer.changed(onResult);
                    Object callback = composer.rememberedValue();
                    // The callback is rebuilt when the scope or context instance or onResult
                    // changed, or when nothing has been remembered yet; otherwise the stored one
                    // is reused.
                    if (invalid || callback == Composer$Companion.Empty) {
                        callback = new OrderUtilLambdas(scope, flagState, context, onResult, 8);
                        composer.updateRememberedValue(callback);
                    }
                    // The remembered callback reaches the dialog content only after being wrapped
                    // by XLog.authorizedCallback with the "pos_settings_business" key.
                    RecoveryTasksDialogKt.TableDisplayAreaDialogContent(data, flag, function,
                            XLog.authorizedCallback("pos_settings_business", null, (Function1) callback, composer, 6,
                                    2),
                            composer, 0);
                } else {
                    composer.skipToGroupEnd();
                }
                return unit;
            }
        }
    }
}
