/*
 * Serves two jobs through shared untyped fields: a Room-backed DiningQueueDao that maps
 * dining_queue_ticket rows into DiningQueueTicket objects and writes counters and tickets inside
 * transactions, and a lazy holder for download components whose database is built and then cleaned
 * by maintainDatabase. Static helpers also add or remove text-action menu items chosen by an
 * option's ordinal. In database mode each DAO method calls Room's transaction guard, runs its
 * query or statement, and closes cursors and releases queries or statements in finally blocks. In
 * holder mode each getter, when it creates its component, first forces
 * getDownloadMgrInitialParams, so the Lock in mContext exists before anything else is made.
 */
package androidx.appcompat.widget;

import android.database.Cursor;
import android.os.Build;
import android.util.SparseArray;
import android.view.Menu;

import androidx.collection.internal.Lock;
import androidx.compose.ui.platform.actionmodecallback.MenuItemOption;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.startup.StartupException;

import com.alibaba.fastjson.util.TypeUtils$1;
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase_Impl;
import com.selvero.xyxpos.core.data.sync.SyncLedgerDao_Impl$1;
import com.selvero.xyxpos.core.data.sync.SyncLedgerDao_Impl$3;
import com.selvero.xyxpos.core.diningqueue.DiningQueueCounter;
import com.selvero.xyxpos.core.diningqueue.DiningQueueDao;
import com.selvero.xyxpos.core.diningqueue.DiningQueueDao_Impl$2;
import com.selvero.xyxpos.core.diningqueue.DiningQueueDao_Impl$4;
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket;
import com.selvero.xyxpos.ordersystem.advertisement.R;
import com.liulishuo.filedownloader.database.FileDownloadDatabase;
import com.liulishuo.filedownloader.database.NoDatabaseImpl;
import com.liulishuo.filedownloader.database.RemitDatabase;
import com.liulishuo.filedownloader.database.SqliteDatabaseImpl$Maintainer;
import com.liulishuo.filedownloader.download.CustomComponentHolder$LazyLoader;
import com.liulishuo.filedownloader.model.FileDownloadModel;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.io.AppCloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.time.Duration$Companion;

import okhttp3.ConnectionPool;

import retrofit2.adapter.rxjava2.AppResult;

/**
 * One instance plays one of two roles, fixed by the constructor used. With the database
 * constructor the fields hold the database and its statements, and the download getters must not
 * be called: their casts to Lock, AppResult and the rest would throw ClassCastException. With the
 * no-arg constructor the fields start null and are filled lazily by the getters, and the ticket
 * and counter methods fail because mContext is not a database.
 */
public final class AppTooltipPopup implements DiningQueueDao {
   /**
    * Database mode: the CoreRoomDatabase_Impl that every DAO method casts and queries. Holder
    * mode: the lazily created Lock from getDownloadMgrInitialParams; once it is non-null that
    * getter returns it without locking.
    */
   public Object mContext;
   /**
    * Set only by the database constructor, to a SyncLedgerDao_Impl$1 built with the database and
    * 29.
    */
   public Object mContentView;
   /**
    * Database mode holds a DiningQueueDao_Impl$2 built with argument 0; holder mode holds the
    * AppResult that createConnection creates on first use.
    */
   public Object mMessageView;
   /**
    * Database mode holds the DiningQueueDao_Impl$2 built with argument 1, whose insert saveCounter
    * calls; holder mode holds the TypeUtils$1 from getOutputStreamCreator.
    */
   public Object mLayoutParams;
   /**
    * Database mode holds the DiningQueueDao_Impl$4 whose handle update calls; holder mode holds
    * the RemitDatabase from getDatabaseInstance.
    */
   public Object mTmpDisplayFrame;
   /**
    * Database mode holds the SyncLedgerDao_Impl$3 built with 15 that resetCounters acquires;
    * holder mode holds the Duration$Companion from getIdGeneratorInstance.
    */
   public Object mTmpAnchorPos;
   /**
    * Set only by the database constructor, to a SyncLedgerDao_Impl$3 built with the database and
    * 16.
    */
   public Object mTmpAppPos;

   /**
    * Builds every statement helper eagerly from the same database, so each DAO method can cast its
    * field and use it without a null check.
    */
   public AppTooltipPopup(CoreRoomDatabase_Impl database) {
      this.mContext = database;
      this.mContentView = new SyncLedgerDao_Impl$1(database, 29);
      this.mMessageView = new DiningQueueDao_Impl$2(database, 0);
      this.mLayoutParams = new DiningQueueDao_Impl$2(database, 1);
      this.mTmpDisplayFrame = new DiningQueueDao_Impl$4(database, 0);
      this.mTmpAnchorPos = new SyncLedgerDao_Impl$3(database, 15);
      this.mTmpAppPos = new SyncLedgerDao_Impl$3(database, 16);
   }

   /**
    * Leaves all seven fields null; the lazy getters fill the ones they own on first call.
    */
   public AppTooltipPopup() {
   }

   /**
    * Maps the option's enum ordinal to a title string and adds the item in group 0 at
    * option.order, keyed by option.id. Ordinals 0 to 4 give copy, paste, cut, select all and
    * autofill; any other ordinal throws StartupException before the menu is touched.
    */
   public static void addMenuItem$ui_release(Menu menu, MenuItemOption option) {
      int itemId = option.id;
      int order = option.order;
      int ordinal = option.ordinal();
      int titleRes;
      if (ordinal != 0) {
         if (ordinal != 1) {
            if (ordinal != 2) {
               if (ordinal != 3) {
                  if (ordinal != 4) {
                     throw new StartupException(false);
                  }

                  // At SDK 26 and below the autofill title id is R.string.autofill as imported
                  // here; above 26 it is the framework's android.R.string.autofill.
                  if (Build.VERSION.SDK_INT <= 26) {
                     titleRes = R.string.autofill;
                  } else {
                     titleRes = android.R.string.autofill;
                  }
               } else {
                  titleRes = android.R.string.selectAll;
               }
            } else {
               titleRes = android.R.string.cut;
            }
         } else {
            titleRes = android.R.string.paste;
         }
      } else {
         titleRes = android.R.string.copy;
      }

      // setShowAsAction(1) passes the platform's SHOW_AS_ACTION_IF_ROOM value, so the item shows
      // as an action when space allows.
      menu.add(0, itemId, order, titleRes).setShowAsAction(1);
   }

   /**
    * Keeps the menu in step with whether a callback exists: a non-null callback adds the item only
    * when its id is absent, and a null callback removes it only when present. Example: with a
    * callback set and the item already present, the first test fails, the else branch's null test
    * also fails, and the menu is left unchanged, so repeated calls never add a duplicate.
    */
   public static void addOrRemoveMenuItem(Menu menu, MenuItemOption option, Function0 callback) {
      int itemId = option.id;
      if (callback != null && menu.findItem(itemId) == null) {
         addMenuItem$ui_release(menu, option);
      } else {
         if (callback == null && menu.findItem(itemId) != null) {
            menu.removeItem(itemId);
         }

      }
   }

   /**
    * Walks each stored FileDownloadModel once, normalizing its status and then keeping it only
    * when resumable temp data exists and the target file does not; every other model is removed
    * through the iterator. Kept models may receive a new id and are registered in the maintainer's
    * downloaderModelMap.
    */
   public static void maintainDatabase(SqliteDatabaseImpl$Maintainer maintainer) {
      Iterator iterator = maintainer.iterator();
      // The generator comes from the shared CustomComponentHolder$LazyLoader instance, not from
      // this object's getIdGeneratorInstance.
      Duration$Companion idGenerator = CustomComponentHolder$LazyLoader.INSTANCE.getIdGeneratorInstance();
      System.currentTimeMillis();

      try {
         while (iterator.hasNext()) {
            FileDownloadModel model = (FileDownloadModel) iterator.next();
            byte status = model.getStatus();
            AtomicLong soFar = model.soFar;
            // && binds tighter than ||, so status 1 becomes -2 only when soFar is positive, while
            // 3, 2 and -1 always become -2. Example: status 1 with soFar 0 stays 1 and later fails
            // the keep test; status 1 with soFar 100 becomes -2.
            if (status == 3 || model.getStatus() == 2 || model.getStatus() == -1 || model.getStatus() == 1 && soFar.get() > 0L) {
               model.setStatus((byte) -2);
            }

            String targetFilePath = model.getTargetFilePath();
            // A null target path skips every keep check below, so that model falls through to
            // removal.
            if (targetFilePath != null) {
               File targetFile = new File(targetFilePath);
               if (model.getStatus() == -2) {
                  // Only for a -2 model whose breakpoint check on model.path passes: when no temp
                  // file exists yet but the target does, the target is renamed to the temp path so
                  // the keep test below can find the partial data there.
                  if (FileDownloadUtils.isBreakpointAvailable(model, model.path)) {
                     File tempFile = new File(model.getTempFilePath());
                     if (!tempFile.exists() && targetFile.exists()) {
                        targetFile.renameTo(tempFile);
                     }
                  }
               }

               // After the normalization above, the only case failing here is status 1 with soFar
               // not positive, and such a model is removed.
               if (model.getStatus() != 1 || soFar.get() > 0L) {
                  boolean tempAvailable;
                  // A null temp path counts as unavailable instead of being passed to the
                  // breakpoint check.
                  if (model.getTempFilePath() == null) {
                     tempAvailable = false;
                  } else {
                     tempAvailable = FileDownloadUtils.isBreakpointAvailable(model, model.getTempFilePath());
                  }

                  // Keep rule: temp data is resumable and the finished target is absent. Example:
                  // temp available and target present fails this test, so the model is removed.
                  if (tempAvailable && !targetFile.exists()) {
                     int oldId = model.id;
                     String url = model.url;
                     String path = model.path;
                     boolean pathAsDirectory = model.pathAsDirectory;
                     // getClass() throws NullPointerException if the lazy loader gave no
                     // generator; the id itself comes from the static generateId over url, path
                     // and pathAsDirectory.
                     idGenerator.getClass();
                     // Re-key the model when its stored id no longer matches the generated one.
                     int newId = Duration$Companion.generateId(url, path, pathAsDirectory);
                     // needChangeIdList records the model under its old id, so the maintainer can
                     // relate the old key to the re-keyed model.
                     if (newId != oldId) {
                        model.id = newId;
                        maintainer.needChangeIdList.put(oldId, model);
                     }

                     SparseArray downloaderModelMap = maintainer.downloaderModelMap;
                     // downloaderModelMap may be null; when present the model is stored under its
                     // current, possibly new, id.
                     if (downloaderModelMap != null) {
                        downloaderModelMap.put(model.id, model);
                     }
                     // This continue skips the iterator.remove below; it is the only path that
                     // keeps a model.
                     continue;
                  }
               }
            }

            // Entries without a usable target or resumable temp file are dropped.
            iterator.remove();
         }
      } finally {
         // Runs on every exit, including a throw during iteration, so conversion is marked and
         // onFinishMaintain is called even when maintenance stops early.
         FileDownloadUtils.markConverted(kotlin.io.AppCloseableKt.APP_CONTEXT);
         maintainer.onFinishMaintain();
      }
   }

   /**
    * Makes sure the AppResult creator exists, then opens a URLConnection for address and stores it
    * as the delegate of a new ConnectionPool. A malformed address throws MalformedURLException, a
    * subclass of IOException, from new URL before any connection is opened.
    */
   public ConnectionPool createConnection(String address) throws IOException {
      AppResult connectionCreator = (AppResult) this.mMessageView;
      if (connectionCreator == null) {
         // Double-checked creation: the unlocked read is the fast path, and the recheck under the
         // lock means threads racing past the first test still create a single AppResult.
         synchronized (this) {
            if ((AppResult) this.mMessageView == null) {
               // Forces the Lock in mContext to exist first, with getClass() serving as a null
               // check; the nested call enters the same monitor again, which Java's reentrant
               // locks allow.
               this.getDownloadMgrInitialParams().getClass();
               this.mMessageView = new AppResult(24);
            }
         }

         connectionCreator = (AppResult) this.mMessageView;
      }

      connectionCreator.getClass();
      URL url = new URL(address);
      ConnectionPool connection = new ConnectionPool(23, false);
      connection.delegate = url.openConnection();
      return connection;
   }

   /**
    * Returns the cached RemitDatabase, or on first call builds one, stores it, and runs
    * maintainDatabase over its real database, passing the cached side's downloaderModelMap and
    * connectionModelListMap so the maintainer works against that cache.
    */
   public FileDownloadDatabase getDatabaseInstance() {
      RemitDatabase existing = (RemitDatabase) this.mTmpDisplayFrame;
      if (existing != null) {
         return existing;
      }

      synchronized (this) {
         if ((RemitDatabase) this.mTmpDisplayFrame == null) {
            this.getDownloadMgrInitialParams().getClass();
            RemitDatabase remitDatabase = new RemitDatabase();
            // The field is assigned before maintenance, so if maintainDatabase throws, this
            // instance stays cached and later calls return it without maintaining again.
            this.mTmpDisplayFrame = remitDatabase;
            ConnectionPool realDatabase = remitDatabase.realDatabase;
            NoDatabaseImpl cachedDatabase = remitDatabase.cachedDatabase;
            SparseArray downloaderModelMap = cachedDatabase.downloaderModelMap;
            SparseArray connectionModelListMap = cachedDatabase.connectionModelListMap;
            // getClass() throws NullPointerException here if realDatabase is null, before the
            // maintainer is built.
            realDatabase.getClass();
            SqliteDatabaseImpl$Maintainer maintainer = new SqliteDatabaseImpl$Maintainer(realDatabase, downloaderModelMap, connectionModelListMap);
            maintainDatabase(maintainer);
         }
      }

      return (RemitDatabase) this.mTmpDisplayFrame;
   }

   /**
    * Root of the lazy chain: the other getters call it inside their own synchronized blocks before
    * creating anything, so the Lock always exists before any other holder-mode component.
    */
   public Lock getDownloadMgrInitialParams() {
      Lock params = (Lock) this.mContext;
      if (params != null) {
         return params;
      }

      synchronized (this) {
         if ((Lock) this.mContext == null) {
            this.mContext = new Lock();
         }
      }

      return (Lock) this.mContext;
   }

   /**
    * Same double-checked pattern as the other getters, caching a Duration$Companion built with 26
    * in mTmpAnchorPos.
    */
   public Duration$Companion getIdGeneratorInstance() {
      Duration$Companion idGenerator = (Duration$Companion) this.mTmpAnchorPos;
      if (idGenerator != null) {
         return idGenerator;
      }

      synchronized (this) {
         if ((Duration$Companion) this.mTmpAnchorPos == null) {
            this.getDownloadMgrInitialParams().getClass();
            this.mTmpAnchorPos = new Duration$Companion(26);
         }
      }

      return (Duration$Companion) this.mTmpAnchorPos;
   }

   /**
    * Same double-checked pattern, caching a TypeUtils$1 built with 25 in mLayoutParams.
    */
   public TypeUtils$1 getOutputStreamCreator() {
      TypeUtils$1 outputStreamCreator = (TypeUtils$1) this.mLayoutParams;
      if (outputStreamCreator != null) {
         return outputStreamCreator;
      }

      synchronized (this) {
         if ((TypeUtils$1) this.mLayoutParams == null) {
            this.getDownloadMgrInitialParams().getClass();
            this.mLayoutParams = new TypeUtils$1(25);
         }
      }

      return (TypeUtils$1) this.mLayoutParams;
   }

   /**
    * Returns one queue's WAITING tickets for a shop, ordered by position with id breaking ties; no
    * matching rows gives an empty list, never null.
    */
   public ArrayList<DiningQueueTicket> groupWaiting(long shopId, long queueId) {
      // acquire(2, ...) reserves two bind slots for the two placeholders; bind indexes start at 1,
      // so shopId fills the first and queueId the second.
      RoomSQLiteQuery query = RoomSQLiteQuery.acquire(2, "SELECT * FROM dining_queue_ticket WHERE shopId = ? AND status = 'WAITING' AND queueId = ? ORDER BY position, id");
      query.bindLong(1, shopId);
      query.bindLong(2, queueId);
      RoomDatabase database = (CoreRoomDatabase_Impl) this.mContext;
      // Room's transaction guard runs before the query, so a misuse fails before any cursor is
      // opened.
      database.assertNotSuspendingTransaction();
      Cursor cursor = database.query(query, null);

      try {
         // Each column index is looked up by name once before the loop; a missing column makes
         // getColumnIndexOrThrow throw IllegalArgumentException, so a schema mismatch fails before
         // any row is read.
         int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
         int shopIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "shopId");
         int queueIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "queueId");
         int queueNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "queueName");
         int numberIndex = CursorUtil.getColumnIndexOrThrow(cursor, "number");
         int guestsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "guests");
         int phoneIndex = CursorUtil.getColumnIndexOrThrow(cursor, "phone");
         int issuedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "issuedAt");
         int selfServiceIndex = CursorUtil.getColumnIndexOrThrow(cursor, "selfService");
         int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
         int positionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "position");
         int callsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "calls");
         int closedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "closedAt");
         int deskIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deskId");
         int deskNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deskName");
         int deskRecordIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deskRecordId");
         int issuedAheadIndex = CursorUtil.getColumnIndexOrThrow(cursor, "issuedAhead");
         int issuedAvailableDeskCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "issuedAvailableDeskCount");
         // Presized to the row count so adding every row does not grow the list.
         ArrayList<DiningQueueTicket> tickets = new ArrayList<>(cursor.getCount());

         while (cursor.moveToNext()) {
            String id;
            // Text and nullable numeric columns go through isNull so SQL NULL becomes Java null;
            // shopId, queueId, guests, issuedAt, position, calls and issuedAhead are read as
            // primitives without that check.
            if (cursor.isNull(idIndex)) {
               id = null;
            } else {
               id = cursor.getString(idIndex);
            }

            long rowShopId = cursor.getLong(shopIdIndex);
            long rowQueueId = cursor.getLong(queueIdIndex);
            String queueName;
            if (cursor.isNull(queueNameIndex)) {
               queueName = null;
            } else {
               queueName = cursor.getString(queueNameIndex);
            }

            String number;
            if (cursor.isNull(numberIndex)) {
               number = null;
            } else {
               number = cursor.getString(numberIndex);
            }

            int guests = cursor.getInt(guestsIndex);
            String phone;
            if (cursor.isNull(phoneIndex)) {
               phone = null;
            } else {
               phone = cursor.getString(phoneIndex);
            }

            long issuedAt = cursor.getLong(issuedAtIndex);
            boolean selfService;
            // selfService is stored as an integer; any non-zero value, such as 1 or -1, maps to
            // true and only 0 maps to false.
            if (cursor.getInt(selfServiceIndex) != 0) {
               selfService = true;
            } else {
               selfService = false;
            }

            String status;
            if (cursor.isNull(statusIndex)) {
               status = null;
            } else {
               status = cursor.getString(statusIndex);
            }

            long position = cursor.getLong(positionIndex);
            int calls = cursor.getInt(callsIndex);
            Long closedAt;
            if (cursor.isNull(closedAtIndex)) {
               closedAt = null;
            } else {
               closedAt = cursor.getLong(closedAtIndex);
            }

            Long deskId;
            if (cursor.isNull(deskIdIndex)) {
               deskId = null;
            } else {
               deskId = cursor.getLong(deskIdIndex);
            }

            String deskName;
            if (cursor.isNull(deskNameIndex)) {
               deskName = null;
            } else {
               deskName = cursor.getString(deskNameIndex);
            }

            Long deskRecordId;
            if (cursor.isNull(deskRecordIdIndex)) {
               deskRecordId = null;
            } else {
               deskRecordId = cursor.getLong(deskRecordIdIndex);
            }

            int issuedAhead = cursor.getInt(issuedAheadIndex);
            Integer issuedAvailableDeskCount;
            if (cursor.isNull(issuedAvailableDeskCountIndex)) {
               issuedAvailableDeskCount = null;
            } else {
               issuedAvailableDeskCount = cursor.getInt(issuedAvailableDeskCountIndex);
            }

            // The 18 arguments follow the same order as the column lookups above and must match
            // the DiningQueueTicket constructor's parameter order.
            DiningQueueTicket ticket = new DiningQueueTicket(id, rowShopId, rowQueueId, queueName, number, guests, phone, issuedAt, selfService, status, position, calls, closedAt, deskId, deskName, deskRecordId, issuedAhead, issuedAvailableDeskCount);
            tickets.add(ticket);
         }

         return tickets;
      } finally {
         // Runs even when mapping throws; release returns the query to Room's shared pool, so it
         // must not be touched after this.
         cursor.close();
         query.release();
      }
   }

   /**
    * Lists a shop's tickets closed at or after closedSince, newest closure first with id breaking
    * ties. Rows with NULL closedAt never satisfy the SQL >= comparison, so open tickets are left
    * out even though closedAt is mapped as nullable.
    */
   public ArrayList<DiningQueueTicket> history(long shopId, long closedSince) {
      RoomSQLiteQuery query = RoomSQLiteQuery.acquire(2, "SELECT * FROM dining_queue_ticket WHERE shopId = ? AND closedAt >= ? ORDER BY closedAt DESC, id");
      query.bindLong(1, shopId);
      // closedSince fills the second placeholder and is compared directly with the stored closedAt
      // values, so both must use the same unit.
      query.bindLong(2, closedSince);
      RoomDatabase database = (CoreRoomDatabase_Impl) this.mContext;
      database.assertNotSuspendingTransaction();
      Cursor cursor = database.query(query, null);

      try {
         int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
         int shopIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "shopId");
         int queueIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "queueId");
         int queueNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "queueName");
         int numberIndex = CursorUtil.getColumnIndexOrThrow(cursor, "number");
         int guestsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "guests");
         int phoneIndex = CursorUtil.getColumnIndexOrThrow(cursor, "phone");
         int issuedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "issuedAt");
         int selfServiceIndex = CursorUtil.getColumnIndexOrThrow(cursor, "selfService");
         int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
         int positionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "position");
         int callsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "calls");
         int closedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "closedAt");
         int deskIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deskId");
         int deskNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deskName");
         int deskRecordIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deskRecordId");
         int issuedAheadIndex = CursorUtil.getColumnIndexOrThrow(cursor, "issuedAhead");
         int issuedAvailableDeskCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "issuedAvailableDeskCount");
         ArrayList<DiningQueueTicket> tickets = new ArrayList<>(cursor.getCount());

         while (cursor.moveToNext()) {
            String id;
            if (cursor.isNull(idIndex)) {
               id = null;
            } else {
               id = cursor.getString(idIndex);
            }

            long rowShopId = cursor.getLong(shopIdIndex);
            long queueId = cursor.getLong(queueIdIndex);
            String queueName;
            if (cursor.isNull(queueNameIndex)) {
               queueName = null;
            } else {
               queueName = cursor.getString(queueNameIndex);
            }

            String number;
            if (cursor.isNull(numberIndex)) {
               number = null;
            } else {
               number = cursor.getString(numberIndex);
            }

            int guests = cursor.getInt(guestsIndex);
            String phone;
            if (cursor.isNull(phoneIndex)) {
               phone = null;
            } else {
               phone = cursor.getString(phoneIndex);
            }

            long issuedAt = cursor.getLong(issuedAtIndex);
            boolean selfService;
            if (cursor.getInt(selfServiceIndex) != 0) {
               selfService = true;
            } else {
               selfService = false;
            }

            String status;
            if (cursor.isNull(statusIndex)) {
               status = null;
            } else {
               status = cursor.getString(statusIndex);
            }

            long position = cursor.getLong(positionIndex);
            int calls = cursor.getInt(callsIndex);
            Long closedAt;
            if (cursor.isNull(closedAtIndex)) {
               closedAt = null;
            } else {
               closedAt = cursor.getLong(closedAtIndex);
            }

            Long deskId;
            if (cursor.isNull(deskIdIndex)) {
               deskId = null;
            } else {
               deskId = cursor.getLong(deskIdIndex);
            }

            String deskName;
            if (cursor.isNull(deskNameIndex)) {
               deskName = null;
            } else {
               deskName = cursor.getString(deskNameIndex);
            }

            Long deskRecordId;
            if (cursor.isNull(deskRecordIdIndex)) {
               deskRecordId = null;
            } else {
               deskRecordId = cursor.getLong(deskRecordIdIndex);
            }

            int issuedAhead = cursor.getInt(issuedAheadIndex);
            Integer issuedAvailableDeskCount;
            if (cursor.isNull(issuedAvailableDeskCountIndex)) {
               issuedAvailableDeskCount = null;
            } else {
               issuedAvailableDeskCount = cursor.getInt(issuedAvailableDeskCountIndex);
            }

            DiningQueueTicket ticket = new DiningQueueTicket(id, rowShopId, queueId, queueName, number, guests, phone, issuedAt, selfService, status, position, calls, closedAt, deskId, deskName, deskRecordId, issuedAhead, issuedAvailableDeskCount);
            tickets.add(ticket);
         }

         return tickets;
      } finally {
         // Same cleanup order as the other queries: the cursor is closed first, then the pooled
         // query is released.
         cursor.close();
         query.release();
      }
   }

   /**
    * Runs the shared statement held in mTmpAnchorPos with shopId bound to its first parameter,
    * inside a transaction. If executeUpdateDelete throws, setTransactionSuccessful is skipped and
    * endTransaction rolls the change back.
    */
   public void resetCounters(long shopId) {
      RoomDatabase database = (CoreRoomDatabase_Impl) this.mContext;
      database.assertNotSuspendingTransaction();
      SharedSQLiteStatement resetStatement = (SyncLedgerDao_Impl$3) this.mTmpAnchorPos;
      SupportSQLiteStatement statement = resetStatement.acquire();
      statement.bindLong(1, shopId);
      database.beginTransaction();

      try {
         statement.executeUpdateDelete();
         database.setTransactionSuccessful();
      } finally {
         database.endTransaction();
         // The statement is released after the transaction ends and on every exit, returning the
         // acquired SupportSQLiteStatement to the shared holder for the next call.
         resetStatement.release(statement);
      }
   }

   /**
    * Inserts counter through the adapter in mLayoutParams within a transaction; a throw from
    * insert skips setTransactionSuccessful, so nothing is committed.
    */
   public void saveCounter(DiningQueueCounter counter) {
      RoomDatabase database = (CoreRoomDatabase_Impl) this.mContext;
      database.assertNotSuspendingTransaction();
      database.beginTransaction();

      try {
         ((DiningQueueDao_Impl$2) this.mLayoutParams).insert(counter);
         database.setTransactionSuccessful();
      } finally {
         database.endTransaction();
      }
   }

   /**
    * Looks up one ticket by shop and id, returning null when no row matches. A null ticketId binds
    * SQL NULL, and id = NULL is never true, so such a call always returns null.
    */
   public DiningQueueTicket ticket(long shopId, String ticketId) {
      RoomDatabase database = (CoreRoomDatabase_Impl) this.mContext;
      RoomSQLiteQuery query = RoomSQLiteQuery.acquire(2, "SELECT * FROM dining_queue_ticket WHERE shopId = ? AND id = ? LIMIT 1");
      query.bindLong(1, shopId);
      if (ticketId == null) {
         query.bindNull(2);
      } else {
         query.bindString(2, ticketId);
      }

      database.assertNotSuspendingTransaction();
      Cursor cursor = database.query(query, null);

      try {
         int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
         int shopIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "shopId");
         int queueIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "queueId");
         int queueNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "queueName");
         int numberIndex = CursorUtil.getColumnIndexOrThrow(cursor, "number");
         int guestsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "guests");
         int phoneIndex = CursorUtil.getColumnIndexOrThrow(cursor, "phone");
         int issuedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "issuedAt");
         int selfServiceIndex = CursorUtil.getColumnIndexOrThrow(cursor, "selfService");
         int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
         int positionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "position");
         int callsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "calls");
         int closedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "closedAt");
         int deskIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deskId");
         int deskNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deskName");
         int deskRecordIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deskRecordId");
         int issuedAheadIndex = CursorUtil.getColumnIndexOrThrow(cursor, "issuedAhead");
         int issuedAvailableDeskCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "issuedAvailableDeskCount");
         // No row makes moveToFirst return false; the finally block still closes the cursor and
         // releases the query before null reaches the caller.
         if (!cursor.moveToFirst()) {
            return null;
         }

         String id;
         if (cursor.isNull(idIndex)) {
            id = null;
         } else {
            id = cursor.getString(idIndex);
         }

         long rowShopId = cursor.getLong(shopIdIndex);
         long queueId = cursor.getLong(queueIdIndex);
         String queueName;
         if (cursor.isNull(queueNameIndex)) {
            queueName = null;
         } else {
            queueName = cursor.getString(queueNameIndex);
         }

         String number;
         if (cursor.isNull(numberIndex)) {
            number = null;
         } else {
            number = cursor.getString(numberIndex);
         }

         int guests = cursor.getInt(guestsIndex);
         String phone;
         if (cursor.isNull(phoneIndex)) {
            phone = null;
         } else {
            phone = cursor.getString(phoneIndex);
         }

         long issuedAt = cursor.getLong(issuedAtIndex);
         boolean selfService;
         if (cursor.getInt(selfServiceIndex) != 0) {
            selfService = true;
         } else {
            selfService = false;
         }

         String status;
         if (cursor.isNull(statusIndex)) {
            status = null;
         } else {
            status = cursor.getString(statusIndex);
         }

         long position = cursor.getLong(positionIndex);
         int calls = cursor.getInt(callsIndex);
         Long closedAt;
         if (cursor.isNull(closedAtIndex)) {
            closedAt = null;
         } else {
            closedAt = cursor.getLong(closedAtIndex);
         }

         Long deskId;
         if (cursor.isNull(deskIdIndex)) {
            deskId = null;
         } else {
            deskId = cursor.getLong(deskIdIndex);
         }

         String deskName;
         if (cursor.isNull(deskNameIndex)) {
            deskName = null;
         } else {
            deskName = cursor.getString(deskNameIndex);
         }

         Long deskRecordId;
         if (cursor.isNull(deskRecordIdIndex)) {
            deskRecordId = null;
         } else {
            deskRecordId = cursor.getLong(deskRecordIdIndex);
         }

         int issuedAhead = cursor.getInt(issuedAheadIndex);
         Integer issuedAvailableDeskCount;
         if (cursor.isNull(issuedAvailableDeskCountIndex)) {
            issuedAvailableDeskCount = null;
         } else {
            issuedAvailableDeskCount = cursor.getInt(issuedAvailableDeskCountIndex);
         }

         // LIMIT 1 in the SQL means at most one row exists, so only the first row is mapped and
         // returned.
         return new DiningQueueTicket(id, rowShopId, queueId, queueName, number, guests, phone, issuedAt, selfService, status, position, calls, closedAt, deskId, deskName, deskRecordId, issuedAhead, issuedAvailableDeskCount);
      } finally {
         cursor.close();
         query.release();
      }
   }

   /**
    * Passes ticket to handle on the adapter in mTmpDisplayFrame inside a transaction; the change
    * is committed only if handle returns normally.
    */
   public void update(DiningQueueTicket ticket) {
      RoomDatabase database = (CoreRoomDatabase_Impl) this.mContext;
      database.assertNotSuspendingTransaction();
      database.beginTransaction();

      try {
         ((DiningQueueDao_Impl$4) this.mTmpDisplayFrame).handle(ticket);
         database.setTransactionSuccessful();
      } finally {
         database.endTransaction();
      }
   }

   /**
    * Like groupWaiting without the queue filter: every WAITING ticket of a shop across all its
    * queues, ordered by position then id, so tickets from different queues with equal positions
    * are interleaved by id.
    */
   public ArrayList<DiningQueueTicket> waiting(long shopId) {
      // acquire(1, ...) matches the single placeholder, which shopId fills.
      RoomSQLiteQuery query = RoomSQLiteQuery.acquire(1, "SELECT * FROM dining_queue_ticket WHERE shopId = ? AND status = 'WAITING' ORDER BY position, id");
      query.bindLong(1, shopId);
      RoomDatabase database = (CoreRoomDatabase_Impl) this.mContext;
      database.assertNotSuspendingTransaction();
      Cursor cursor = database.query(query, null);

      try {
         int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
         int shopIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "shopId");
         int queueIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "queueId");
         int queueNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "queueName");
         int numberIndex = CursorUtil.getColumnIndexOrThrow(cursor, "number");
         int guestsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "guests");
         int phoneIndex = CursorUtil.getColumnIndexOrThrow(cursor, "phone");
         int issuedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "issuedAt");
         int selfServiceIndex = CursorUtil.getColumnIndexOrThrow(cursor, "selfService");
         int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
         int positionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "position");
         int callsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "calls");
         int closedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "closedAt");
         int deskIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deskId");
         int deskNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deskName");
         int deskRecordIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deskRecordId");
         int issuedAheadIndex = CursorUtil.getColumnIndexOrThrow(cursor, "issuedAhead");
         int issuedAvailableDeskCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "issuedAvailableDeskCount");
         ArrayList<DiningQueueTicket> tickets = new ArrayList<>(cursor.getCount());

         while (cursor.moveToNext()) {
            String id;
            if (cursor.isNull(idIndex)) {
               id = null;
            } else {
               id = cursor.getString(idIndex);
            }

            long rowShopId = cursor.getLong(shopIdIndex);
            long queueId = cursor.getLong(queueIdIndex);
            String queueName;
            if (cursor.isNull(queueNameIndex)) {
               queueName = null;
            } else {
               queueName = cursor.getString(queueNameIndex);
            }

            String number;
            if (cursor.isNull(numberIndex)) {
               number = null;
            } else {
               number = cursor.getString(numberIndex);
            }

            int guests = cursor.getInt(guestsIndex);
            String phone;
            if (cursor.isNull(phoneIndex)) {
               phone = null;
            } else {
               phone = cursor.getString(phoneIndex);
            }

            long issuedAt = cursor.getLong(issuedAtIndex);
            boolean selfService;
            if (cursor.getInt(selfServiceIndex) != 0) {
               selfService = true;
            } else {
               selfService = false;
            }

            String status;
            if (cursor.isNull(statusIndex)) {
               status = null;
            } else {
               status = cursor.getString(statusIndex);
            }

            long position = cursor.getLong(positionIndex);
            int calls = cursor.getInt(callsIndex);
            Long closedAt;
            if (cursor.isNull(closedAtIndex)) {
               closedAt = null;
            } else {
               closedAt = cursor.getLong(closedAtIndex);
            }

            Long deskId;
            if (cursor.isNull(deskIdIndex)) {
               deskId = null;
            } else {
               deskId = cursor.getLong(deskIdIndex);
            }

            String deskName;
            if (cursor.isNull(deskNameIndex)) {
               deskName = null;
            } else {
               deskName = cursor.getString(deskNameIndex);
            }

            Long deskRecordId;
            if (cursor.isNull(deskRecordIdIndex)) {
               deskRecordId = null;
            } else {
               deskRecordId = cursor.getLong(deskRecordIdIndex);
            }

            int issuedAhead = cursor.getInt(issuedAheadIndex);
            Integer issuedAvailableDeskCount;
            if (cursor.isNull(issuedAvailableDeskCountIndex)) {
               issuedAvailableDeskCount = null;
            } else {
               issuedAvailableDeskCount = cursor.getInt(issuedAvailableDeskCountIndex);
            }

            DiningQueueTicket ticket = new DiningQueueTicket(id, rowShopId, queueId, queueName, number, guests, phone, issuedAt, selfService, status, position, calls, closedAt, deskId, deskName, deskRecordId, issuedAhead, issuedAvailableDeskCount);
            tickets.add(ticket);
         }

         // A shop with no waiting tickets gets an empty list rather than null.
         return tickets;
      } finally {
         cursor.close();
         query.release();
      }
   }
}
