/*
 * Runs one of three deferred jobs chosen by kind, with the constructor's three values cast to
 * different types in each branch. Kind 0 asks the listener's manager to bind again, passing the
 * captured generation and the binding's original listener. Kind 1 runs four shared statements of a
 * printer config DAO for one shop, each in its own transaction, with a shop data scope check
 * before the first and after the last. Any other kind runs a LAN TCP frame router, then clears the
 * transport's accept loop flag if that transport generation and router are still installed. The
 * fields are set once in the constructor and only read in run.
 */
package com.selvero.xyxpos.core.sysapi;

import androidx.compose.material3.internal.AnchoredDraggableState;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.shop.ShopDataScope;
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken;
import com.selvero.xyxpos.core.log.CoreLogger;
import com.selvero.xyxpos.core.print.repository.RoomPrinterConfigRepository;
import com.selvero.xyxpos.sync.core.LanSyncTransport;
import com.selvero.xyxpos.sync.core.LanTcpFrameRouter;

/**
 * Spare copy of SysApiTask as the first commit merged it: besides the delayed SysApi reconnect
 * (kind 0, which SysApiTask keeps) it held a printer config reset for a shop (kind 1) and the end of
 * a LAN TCP accept loop (any other kind, a copy of LanSyncTransport.startTcpAcceptLoop). Nothing
 * constructs kinds 1 and 2.
 */
public final class SysApiTaskSpareBranches implements Runnable {
    /**
     * Selects the branch in run: 0, 1 or anything else, so 2 and -5 both take the LAN branch.
     */
    private final int kind;

    /**
     * Nothing is checked here; arguments that do not match the kind fail with ClassCastException
     * when run casts them.
     */
    public SysApiTaskSpareBranches(Object manager, Object binding, long expectedGeneration, int kind) {
        this.kind = kind;
        this.manager = manager;
        this.binding = binding;
        this.generation = expectedGeneration;
    }

    private final Object manager;
    private final Object binding;
    private final long generation;

    @Override
    public void run() {
        if (kind == 0) {
            SysApiListener listener = (SysApiListener) manager;
            SysApiManager.Binding oldBinding = (SysApiManager.Binding) binding;
            // bind returns at once unless the manager still stays bound, its generation equals
            // this captured one and no binding exists, so a reconnect that a later bind overtook
            // does nothing.
            listener.manager.bind(generation, oldBinding.original);
        } else if (kind == 1) {
            ShopDataScopeToken scopeToken = (ShopDataScopeToken) manager;
            RoomPrinterConfigRepository repository = (RoomPrinterConfigRepository) binding;
            // In this branch the long carries the shop id bound into every statement.
            long oldShopId = generation;
            // Called again after the fourth statement; nothing between the two calls rechecks the
            // scope.
            ShopDataScope.requireUnchanged(scopeToken);
            AnchoredDraggableState dao = (AnchoredDraggableState) repository.dao;
            CoreRoomDatabase_Impl database = (CoreRoomDatabase_Impl) dao.positionalThreshold;
            // Each of the four blocks repeats one pattern: assert, acquire a shared statement,
            // bind the shop id to argument 1 and -1 to argument 2, execute it in its own
            // transaction, release it. A failure leaves earlier blocks committed and skips the
            // later ones.
            database.assertNotSuspendingTransaction();
            SharedSQLiteStatement statement = (SharedSQLiteStatement) dao.closestValue$delegate;
            SupportSQLiteStatement statementValue = statement.acquire();
            statementValue.bindLong(1, oldShopId);
            statementValue.bindLong(2, -1);
            database.beginTransaction();
            try {
                statementValue.executeUpdateDelete();
                database.setTransactionSuccessful();
            } finally {
                // endTransaction runs before release on every exit, and without
                // setTransactionSuccessful it rolls the update back.
                database.endTransaction();
                statement.release(statementValue);
            }
            database.assertNotSuspendingTransaction();
            SharedSQLiteStatement statementValue2 = (SharedSQLiteStatement) dao.offset$delegate;
            SupportSQLiteStatement statementValue3 = statementValue2.acquire();
            statementValue3.bindLong(1, oldShopId);
            statementValue3.bindLong(2, -1);
            database.beginTransaction();
            try {
                statementValue3.executeUpdateDelete();
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
                statementValue2.release(statementValue3);
            }
            database.assertNotSuspendingTransaction();
            SharedSQLiteStatement statementValue4 = (SharedSQLiteStatement) dao.lastVelocity$delegate;
            SupportSQLiteStatement statementValue5 = statementValue4.acquire();
            statementValue5.bindLong(1, oldShopId);
            statementValue5.bindLong(2, -1);
            database.beginTransaction();
            try {
                statementValue5.executeUpdateDelete();
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
                statementValue4.release(statementValue5);
            }
            database.assertNotSuspendingTransaction();
            SharedSQLiteStatement statementValue6 = (SharedSQLiteStatement) dao.anchoredDragScope;
            SupportSQLiteStatement statementValue7 = statementValue6.acquire();
            statementValue7.bindLong(1, oldShopId);
            statementValue7.bindLong(2, -1);
            database.beginTransaction();
            try {
                statementValue7.executeUpdateDelete();
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
                statementValue6.release(statementValue7);
            }
            ShopDataScope.requireUnchanged(scopeToken);
        } else {
            LanTcpFrameRouter useCase = (LanTcpFrameRouter) manager;
            LanSyncTransport loop =
                    (LanSyncTransport) binding;
            // Here the long is the transport generation this accept loop was started for.
            long waitForTask = generation;
            try {
                // Any Exception ends the loop and is swallowed, logged only while the generation
                // is active; an Error propagates after the finally block.
                useCase.run();
            } catch (Exception e) {
                // Failures are only logged while this generation is still active.
                if (loop.isGenerationActive(waitForTask)) {
                    CoreLogger.INSTANCE.e("LanSyncTransport", "accept lan tcp client failed", e);
                }
            } finally {
                // The flag is cleared only when neither the generation nor the router has been
                // replaced, so a superseded loop leaves its successor's flag alone; both reads and
                // the write happen holding the transport's monitor.
                synchronized (loop) {
                    if (loop.transportGeneration.get() == waitForTask && loop.tcpFrameRouter == useCase) {
                        // Clear the accept loop flag.
                        loop.tcpAcceptLoopAlive.set(false);
                    }
                }
            }
        }
    }
}
