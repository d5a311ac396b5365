/*
 * Commits one pending order payment inside a single Room transaction and reports the outcome
 * through shared Ref holders. invoke wraps the work in a tracked transaction that runs the
 * repository's execution check before commit. commit re-reads the order and payment and may simply
 * acknowledge a payment already completed locally. Otherwise it validates the master receipt, the
 * order revision, the payment authority, the offline channel and the transaction-row identity. It
 * then inserts or merges the payment and its scan transaction row, recomputes the paid summary and
 * order status, may settle the order and close its desk record, and records the commit. Any thrown
 * rejection aborts the transaction, so none of these database writes persist.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.order.isLocallyCompleted
import com.selvero.xyxpos.core.data.order.requireMaster
import com.selvero.xyxpos.core.data.order.requireReceipt
import com.selvero.xyxpos.core.data.order.isFullyPaid
import com.selvero.xyxpos.core.data.order.orderSnapshotAllowsCommit
import androidx.core.view.WindowInsetsControllerCompat
import androidx.room.RoomSQLiteQuery
import com.selvero.xyxpos.core.util.XLog
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.payment.PaymentTransactionState
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.ordersystem.advertisement.R
import kotlin.jvm.internal.Ref
import java.math.BigDecimal
import java.util.Locale

/**
 * Runs as a Function0 so it can be handed over as a plain block. Its outputs are only the three
 * Ref holders: shouldDeliver, committedResult and approvedBatches, which the caller reads after
 * invoke returns. expectedOrderRevision is the order revision the caller based the payment on.
 * targetPayStatus is the status written to payment and updated transaction rows. generation is
 * consumed against authorityKey and input once the commit succeeds.
 */
internal class OrderPaymentCommitLambda(
  private val repository: LocalTableOrderRepository,
  private val token: ShopDataScopeToken,
  private val payment: PendingOrderPayment,
  private val input: OrderPaymentCommitInput,
  private val generation: `TextLinkScope$$ExternalSyntheticLambda0`,
  private val authorityKey: String,
  private val scopeIdentity: String,
  private val context: OrderMutationCommitContext,
  private val shouldDeliver: Ref.BooleanRef,
  private val committedResult: Ref.ObjectRef<OrderMutationCommitResult?>,
  private val expectedOrderRevision: Int,
  private val targetPayStatus: PayStatus,
  private val approvedBatches: Ref.ObjectRef<List<*>>,
) : Function0<Unit> {
  /**
   * The database and validateExecution are read once, so the tracking label and the transaction
   * use the same database instance. The label includes its identity hash, which lets traces tell
   * database instances apart.
   */
  override fun invoke() {
    val database = repository.database
    val validateExecution = repository.validateExecution
    CoreAppUpdateBusinessWork.track(
      "shop-transaction token=$token database=${System.identityHashCode(database)}",
    ) {
      // validateExecution runs first inside the transaction, so commit never starts if it throws.
      // Every read and write in commit shares this transaction, and any exception rolls all of
      // them back.
      database.runInTransaction(
        Runnable {
          validateExecution.invoke()
          commit()
        },
      )
    }
  }

  private fun commit() {
    // This snapshot is checked with requireUnchanged at both successful exits. Those checks run
    // after all writes, so a concurrent change to these rows fails the whole commit.
    val committedProjectionRows =
      ConfirmedLocalMutation.captureOrderProjectionPendingRows(repository.database, token)
    val committedOrder =
      repository.orderInfoDao.getByIdForShop(payment.orderId, token.shopId)
        ?: throw OrderMutationRejectedException(
          "PAYMENT_COMMIT_ORDER_MISSING",
          "支付订单不存在 orderId=${payment.orderId}",
        )
    // A missing revision counts as 0. An order without a revision therefore passes the revision
    // check only when expectedOrderRevision is 0.
    val committedRevision = committedOrder.revision ?: 0
    val committedPayment =
      repository.orderPaymentDao.getById(payment.paymentId, token.shopId)
    // An already completed local payment is only acknowledged again, nothing is rewritten.
    if (input.factOrigin != OrderPaymentCommitFactOrigin.OFFLINE_CONFIRMED &&
      isLocallyCompleted(token.shopId, payment.orderId, payment.paymentId, committedPayment)
    ) {
      // The acknowledge path still consumes the generation and records the result, but its return
      // value is ignored here, unlike the final check. The reported revision is the current one,
      // because nothing is written.
      generation.consumeInCurrentTransaction(token.shopId, authorityKey, input)
      val result =
        OrderMutationCommitResult(
          commandId = scopeIdentity,
          orderId = payment.orderId,
          orderRevision = committedRevision,
          paymentId = payment.paymentId,
        )
      HandlerCompat.recordCommittedInCurrentTransaction(
        repository.database,
        token,
        context,
        result,
        token.shopId,
      )
      GoodsInventoryWriteAuthorityRegistry.requireCurrent(context.writeAuthority)
      committedProjectionRows.requireUnchanged()
      // shouldDeliver and committedResult are set only after the write authority and projection
      // checks have passed.
      shouldDeliver.element = true
      committedResult.element = result
      return
    }
    // For a remote confirmation, the receipt stored for this payment must describe exactly the
    // frozen payment: id, shop, order, method, channel and, for scan payments, the transaction id
    // and channel code. A pre-show payment is refused. Each mismatch fails through require with
    // the named code.
    if (input.factOrigin == OrderPaymentCommitFactOrigin.REMOTE_CONFIRMED) {
      requireMaster(token)
      val receiptJson =
        requireReceipt(payment.paymentId, repository.database, token)
      val paymentJson = receiptJson.getJSONObject("payment")
      val remotePayment = PayStatus.decodeResult(paymentJson)
      require(
        remotePayment.id == payment.paymentId &&
          remotePayment.shopId == token.shopId &&
          remotePayment.orderId == payment.orderId &&
          receiptJson.getLong("methodId") == payment.paymentMethodId &&
          !remotePayment.preShow,
      ) { "PAYMENT_RECEIPT_IDENTITY_MISMATCH" }
      // JSONObject.isNull is true both for an absent key and for a JSON null. Either case becomes
      // Kotlin null and matches only a payment whose channelId is also null.
      val frozenChannelId =
        if (receiptJson.isNull("channelId")) null else receiptJson.getLong("channelId")
      require(frozenChannelId == payment.channelId) { "PAYMENT_FROZEN_CHANNEL_MISMATCH" }
      require(
        receiptJson.getString("typeCode") == payment.channelTypeCode &&
          receiptJson.getString("type") == payment.channelType &&
          receiptJson.getBoolean("scan") == payment.scanPayment &&
          receiptJson.getBoolean("accounting") == payment.isAccountingPayment,
      ) { "PAYMENT_FROZEN_CHANNEL_MISMATCH" }
      if (payment.scanPayment) {
        require(
          remotePayment.transactionId == payment.transactionId &&
            receiptJson.getString("channelCode") == payment.transactionChannelCode,
        ) { "PAYMENT_SCAN_IDENTITY_MISMATCH" }
      }
      // Either signal is enough: a decoded PAID status or a verifiedStatus of "PAID". optString
      // yields an empty string when the key is absent, so a missing verifiedStatus counts as
      // unverified.
      if (remotePayment.payStatus != PayStatus.PAID &&
        receiptJson.optString("verifiedStatus") != "PAID"
      ) {
        throw OrderMutationRejectedException(
          "PAYMENT_NOT_CONFIRMED_BY_MASTER",
          "PAYMENT_NOT_CONFIRMED_BY_MASTER",
          true,
        )
      }
    }
    // Only a revision that went backwards, or a negative revision, is rejected. For example,
    // expected 3 with committed 5 passes, while expected 5 with committed 3 throws.
    if (expectedOrderRevision < 0 ||
      committedRevision < 0 ||
      committedRevision < expectedOrderRevision
    ) {
      throw OrderMutationRejectedException(
        errorCode = "PAYMENT_COMMIT_REVISION_CONFLICT",
        message =
          "支付订单版本已变化 expected=$expectedOrderRevision " +
            "actual=$committedRevision",
      )
    }
    // The authority check runs before any write, so a lost lease or lock leaves the database
    // untouched.
    val paymentAuthorityAuthorized =
      PayStatus.isPaymentCommitAuthorizedInCurrentTransaction(
        repository.database,
        token,
        authorityKey,
        input,
      )
    if (!paymentAuthorityAuthorized) {
      throw OrderMutationRejectedException(
        errorCode = "PAYMENT_COMMIT_AUTHORITY_CONFLICT",
        message = "支付租约、风险锁或冻结金额已经变化",
      )
    }
    val frozenChannel =
      repository.database.shopPayChannelDao().getById(payment.paymentMethodId, token.shopId)
    val frozenPayChannel =
      payment.channelId?.let { repository.database.payChannelDao().getById(it) }
    // Only offline facts require the shop's method to still exist, to stay bound to the same
    // channelId and to allow offline completion. This rejection alone passes releaseGeneration =
    // false.
    if (input.factOrigin == OrderPaymentCommitFactOrigin.OFFLINE_CONFIRMED &&
      (frozenChannel == null ||
        frozenChannel.channelId != payment.channelId ||
        !frozenChannel.canCompleteOfflinePayment(frozenPayChannel))
    ) {
      throw OrderMutationRejectedException(
        errorCode = "PAYMENT_COMMIT_OFFLINE_METHOD_DISABLED",
        message = "离线收款提交前支付方式已删除、改绑或禁用",
        releaseGeneration = false,
      )
    }
    val paymentTime = CoreTimeManager.currentUtcDateTime()
    val confirmedBy = payment.confirmedBy
    val label = payment.label
    val channelType = payment.channelType
    val channelTypeCode = payment.channelTypeCode
    // actualFee is the frozen amount in the request's minor units. Every transaction-row fee below
    // is compared against this value.
    val actualFee =
      CoreMoneyFormatter.toMinorUnit(
        payment.amount,
        input.paymentRequest.currencyScale,
        input.paymentRequest.currencyCalculation,
      )
    val existingPayment =
      repository.orderPaymentDao.getById(payment.paymentId, ShopDataScope.requireCurrentShopId())
    // Only scan payments look up rows by transactionId; other payments get an empty list. Two or
    // more rows with the same transactionId in this shop are rejected outright.
    val matchingTransactions =
      when {
        payment.scanPayment ->
          repository.orderPaymentTransactionDao.getByTransactionId(token.shopId, payment.transactionId)
        else -> emptyList()
      }
    if (matchingTransactions.size > 1) {
      throw OrderMutationRejectedException(
        errorCode = "PAYMENT_COMMIT_TRANSACTION_IDENTITY_DUPLICATED",
        message = "同店 transactionId 已存在多条流水，必须人工核对",
      )
    }
    val matchingTransaction = matchingTransactions.singleOrNull()
    if (matchingTransaction != null) {
      // A row found by transactionId must belong to this payment, have each fee either null or
      // equal to actualFee, and have a blank or equal channel. For example, with an actualFee of
      // 1234, fees (1234, null) pass but (1234, 1200) fail. The payment row must also already
      // exist, otherwise the transactionId counts as taken.
      val identityMatches =
        matchingTransaction.paymentId == payment.paymentId &&
          listOf(
            matchingTransaction.actualFee,
            matchingTransaction.totalFee,
          ).all { value -> value == null || value == actualFee } &&
          (matchingTransaction.channel.isNullOrBlank() ||
            matchingTransaction.channel == payment.transactionChannelCode)
      if (!identityMatches || existingPayment == null) {
        throw OrderMutationRejectedException(
          errorCode = "PAYMENT_COMMIT_TRANSACTION_IDENTITY_CONFLICT",
          message = "transactionId 已绑定其它支付、金额或渠道事实",
        )
      }
    }
    val transactionRowWithSameIdentity =
      repository.orderPaymentTransactionDao.getById(
        payment.transactionRecordId,
        token.shopId,
      )
    if (transactionRowWithSameIdentity == null) {
      // The row id may already be taken by another shop.
      val query =
        RoomSQLiteQuery.acquire("SELECT EXISTS(SELECT 1 FROM order_payment_transaction WHERE id = ?)", 1)
      query.bindLong(1, payment.transactionRecordId)
      val database = repository.database
      database.assertNotSuspendingTransaction()
      val cursor = database.query(query, null)
      val rowExists =
        try {
          cursor.moveToFirst() && cursor.getInt(0) != 0
        } finally {
          cursor.close()
          query.release()
        }
      if (rowExists) {
        throw OrderMutationRejectedException(
          errorCode = "PAYMENT_COMMIT_TRANSACTION_ROW_CROSS_SHOP_CONFLICT",
          message = "交易流水行 ID 已被其它店铺占用",
        )
      }
    }
    // This check is stricter than the transactionId match: both fees must equal actualFee exactly,
    // so a null fee on this row also counts as a conflict.
    if (transactionRowWithSameIdentity != null &&
      (existingPayment == null ||
        transactionRowWithSameIdentity.paymentId != payment.paymentId ||
        transactionRowWithSameIdentity.transactionId != payment.transactionId ||
        transactionRowWithSameIdentity.actualFee != actualFee ||
        transactionRowWithSameIdentity.totalFee != actualFee)
    ) {
      throw OrderMutationRejectedException(
        errorCode = "PAYMENT_COMMIT_TRANSACTION_IDENTITY_CONFLICT",
        message = "交易流水行 ID 已属于其它支付事实 transactionRecordId=${payment.transactionRecordId}",
      )
    }

    if (existingPayment != null) {
      // A null or negative stored amount throws IllegalStateException rather than a rejection.
      val totalAmount =
        existingPayment.totalAmount?.takeIf { it.signum() >= 0 }
          ?: throw IllegalStateException("已存在支付缺少有效金额")
      val paymentRequest = input.paymentRequest
      val sameMinorUnit =
        runCatching {
          CoreMoneyFormatter.toMinorUnit(
            totalAmount,
            paymentRequest.currencyScale,
            paymentRequest.currencyCalculation,
          ) == paymentRequest.requestedMinorUnit
        }.getOrDefault(false)
      require(sameMinorUnit) { "同一 paymentId 已存在不同最小货币单位的支付事实" }
      require(
        existingPayment.orderId == payment.orderId &&
          existingPayment.deptId == committedOrder.deptId,
      ) { "支付编号已属于其它订单，拒绝覆盖 paymentId=${payment.paymentId}" }
      require(existingPayment.targetId == null) {
        "订单支付错误携带 targetId paymentId=${payment.paymentId}"
      }
      val existingPaySource = existingPayment.paySource
      // The source may be blank or "order" in any letter case. Any other business source refuses
      // the merge.
      require(existingPaySource.isNullOrBlank() || existingPaySource.equals("order", ignoreCase = true)) {
        "支付记录业务来源不是订单支付"
      }
    } else {
      // With no payment row yet, the commit is allowed only if the order snapshot taken in this
      // transaction still fits the frozen order for this fact origin.
      val snapshot =
        PayStatus.captureOrderSnapshotInCurrentTransaction(
          repository.database,
          token,
          payment.orderId,
          input.paymentRequest.currencyScale,
          input.paymentRequest.currencyCalculation,
        )
      require(
        orderSnapshotAllowsCommit(input.factOrigin, input.paymentRequest.frozenOrder, snapshot),
      ) { "支付提交时订单版本或剩余应付已变化" }
    }

    // The confirmation found or created here supplies payTime, source and actor for every row
    // written below. If the actor cannot be parsed, the staff fields become null.
    val confirmation =
      Impl23.resolveOrCreateInCurrentTransaction(
        CompletedPaymentLocalConfirmation(
          token.shopId,
          payment.orderId,
          payment.paymentId,
          input.paymentRequest.requestedAmount,
          input.paymentRequest.currencyScale,
          input.paymentRequest.currencyCalculation,
          input.paymentRequest.requestedMinorUnit,
          payment.createdAt,
          payment.source,
          confirmedBy,
        ),
      )
    val actor = WindowCompat.parseStaffActor(confirmation.actor)

    if (existingPayment != null) {
      // An unknown stored status (null) is allowed; only a status reporting isReversed is refused.
      val existingStatus = PayStatus.fromValue(existingPayment.payStatus)
      require(existingStatus == null || !existingStatus.isReversed()) {
        "已退款支付不能重新推进为已支付 paymentId=${payment.paymentId}"
      }
      // When merging, non-blank existing values win for payNo, payType, channelType and
      // payTypeName. The incoming payment wins for vipMemId, qrCode and a non-blank createBy.
      // Status, amount and payTime are always overwritten.
      val vipMemId = payment.vipMemId ?: existingPayment.vipMemId ?: committedOrder.vipMemId
      val payNo = existingPayment.payNo?.takeIf { !it.isBlank() } ?: payment.paymentNo
      val existingPayType = existingPayment.payType ?: ""
      val payType = if (existingPayType.isBlank()) channelTypeCode else existingPayType
      val existingChannelType = existingPayment.channelType ?: ""
      val finalChannelType = if (existingChannelType.isBlank()) channelType else existingChannelType
      val qrCode = payment.qrCode ?: existingPayment.qrCode
      val createBy = payment.createBy?.takeIf { !it.isBlank() } ?: existingPayment.createBy
      val staffName = actor?.staffName?.takeIf { !it.isBlank() }
      val staffId = actor?.staffId
      val sourceSn = actor?.sourceSn
      val handoverId =
        XLog.resolveOrderPaymentHandoverId(
          true,
          existingPayment.payStatus,
          targetPayStatus.value,
          existingPayment.handoverId,
          null,
        )
      val existingPayTypeName = existingPayment.payTypeName ?: ""
      val payTypeName = if (existingPayTypeName.isBlank()) label else existingPayTypeName
      var paySource = existingPayment.paySource ?: ""
      if (paySource.isBlank()) {
        // A blank source becomes "ORDER", the same value that new payments store.
        paySource = "order".uppercase(Locale.ROOT)
      }
      val finalizedPayment =
        existingPayment.copy(
          payNo = payNo,
          payStatus = targetPayStatus.value,
          totalAmount = payment.amount,
          payType = payType,
          channelType = finalChannelType,
          qrCode = qrCode,
          payTime = confirmation.payTime,
          createBy = createBy,
          updateBy = staffName,
          updateTime = paymentTime,
          payTypeName = payTypeName,
          paySource = paySource,
          vipMemId = vipMemId,
          source = confirmation.source.value,
          handoverId = handoverId,
          collectionStaffId = staffId,
          collectionStaffName = staffName,
          collectionSourceSn = sourceSn,
        )
      // The merged copy keeps the existing row's id, so it is written back over the same payment.
      repository.orderPaymentDao.insert(finalizedPayment)
      // Carry the member onto the order when the payment brings a different one.
      if (vipMemId != null && committedOrder.vipMemId != vipMemId) {
        val memberOrder =
          committedOrder.copy(
            vipMemId = vipMemId,
            revision = nextOrderRevision(committedOrder.revision),
            updateBy = actor?.staffName?.takeIf { !it.isBlank() },
            updateTime = paymentTime,
          )
        repository.orderInfoDao.insert(memberOrder)
      }
      if (payment.scanPayment) {
        val paymentTransactions =
          repository.orderPaymentTransactionDao.getByPaymentId(payment.paymentId)
        // The target row is this payment's row with the frozen record id; failing that, it is the
        // row matched by transactionId. Any other PAY-state row of this payment that differs in
        // id, transactionId or fees blocks the commit.
        val targetTransaction =
          paymentTransactions.firstOrNull { it.id == payment.transactionRecordId }
            ?: matchingTransaction
        val conflictingTransaction =
          paymentTransactions.firstOrNull { row ->
            PaymentTransactionState.fromValue(row.transactionState) == PaymentTransactionState.PAY &&
              (row.id != targetTransaction?.id ||
                row.transactionId != payment.transactionId ||
                row.actualFee != actualFee ||
                row.totalFee != actualFee)
          }
        if (conflictingTransaction != null) {
          throw OrderMutationRejectedException(
            errorCode = "PAYMENT_COMMIT_PAID_TRANSACTION_CONFLICT",
            message = "同一 paymentId 已存在不同强身份的成功流水",
          )
        }
        if (targetTransaction == null) {
          repository.orderPaymentTransactionDao.insert(
            OrderPaymentTransactionEntity(
              payment.transactionRecordId,
              payment.paymentId,
              payment.transactionId,
              payment.transactionChannelCode,
              "PAY",
              targetPayStatus.value,
              payment.qrCode,
              label,
              if (payment.isAccountingPayment) "记账完成" else "支付完成",
              actualFee,
              actualFee,
              committedOrder.deptId?.toString(),
              confirmation.payTime,
              paymentTime,
              LocalTableOrderRepository.currentShopId(),
            ),
          )
        } else {
          // An update keeps the row's id, paymentId, subMchId, createTime and deptId. A non-blank
          // channel and app name also survive. The transactionId is accepted only if it was blank
          // or already equal.
          val targetTransactionId = targetTransaction.transactionId
          require(targetTransactionId.isNullOrBlank() || targetTransactionId == payment.transactionId) {
            "目标流水行 transactionId 与冻结事实冲突"
          }
          var channel = targetTransaction.channel ?: ""
          if (channel.isBlank()) {
            channel = payment.transactionChannelCode ?: ""
          }
          val payAppName = targetTransaction.payAppName ?: ""
          repository.orderPaymentTransactionDao.update(
            OrderPaymentTransactionEntity(
              targetTransaction.id,
              targetTransaction.paymentId,
              payment.transactionId,
              channel,
              "PAY",
              targetPayStatus.value,
              payment.qrCode ?: targetTransaction.codeUrl,
              if (!payAppName.isBlank()) payAppName else label,
              if (payment.isAccountingPayment) "记账完成" else "支付完成",
              actualFee,
              actualFee,
              targetTransaction.subMchId,
              targetTransaction.createTime,
              paymentTime,
              targetTransaction.deptId,
            ),
          )
        }
      }
      // Only this branch and the acknowledge path set shouldDeliver. A newly inserted payment
      // leaves it as the caller set it.
      shouldDeliver.element = true
    } else {
      // existsById is not shop-scoped, so an id used by any other shop blocks the insert.
      require(!repository.orderPaymentDao.existsById(payment.paymentId)) {
        "支付编号已被其它店铺占用，拒绝覆盖 paymentId=${payment.paymentId}"
      }
      // The remark comes from string resources. Without a prepared application context,
      // IllegalStateException aborts the whole transaction.
      val applicationContext =
        CoreDatabaseManager.applicationContext
          ?: throw IllegalStateException(
            "CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)",
          )
      val remark = applicationContext.getString(R.string.core_order_payment_remark)
      val staffName = actor?.staffName?.takeIf { !it.isBlank() }
      val insertedPayment =
        OrderPaymentEntity(
          payment.paymentId,
          payment.orderId,
          payment.paymentNo,
          targetPayStatus.value,
          payment.amount,
          channelTypeCode,
          channelType,
          payment.qrCode,
          confirmation.payTime,
          null,
          remark,
          committedOrder.deptId,
          payment.createBy,
          confirmation.payTime,
          staffName,
          paymentTime,
          label,
          "order".uppercase(Locale.ROOT),
          payment.vipMemId ?: committedOrder.vipMemId,
          confirmation.source.value,
          null,
          null,
          null,
          null,
          collectionStaffId = actor?.staffId,
          collectionStaffName = staffName,
          collectionSourceSn = actor?.sourceSn,
        )
      repository.orderPaymentDao.insert(insertedPayment)
      if (payment.scanPayment) {
        repository.orderPaymentTransactionDao.insert(
          OrderPaymentTransactionEntity(
            payment.transactionRecordId,
            payment.paymentId,
            payment.transactionId,
            payment.transactionChannelCode,
            "PAY",
            targetPayStatus.value,
            payment.qrCode,
            label,
            if (payment.isAccountingPayment) "记账完成" else "支付完成",
            actualFee,
            actualFee,
            committedOrder.deptId?.toString(),
            confirmation.payTime,
            paymentTime,
            LocalTableOrderRepository.currentShopId(),
          ),
        )
      }
    }

    // The order is re-read so that the member update written above is included in the final order
    // write.
    val orderForCommit =
      repository.orderInfoDao.getByIdForShop(payment.orderId, token.shopId)
        ?: throw IllegalStateException("支付订单在事务中不存在")
    // The amount due falls back in turn to settleAmount, totalAmount and finally zero.
    val payAmount =
      orderForCommit.payAmount
        ?: orderForCommit.settleAmount
        ?: orderForCommit.totalAmount
        ?: BigDecimal.ZERO
    // The summary covers every payment of the order, including the row just written.
    val summary =
      OrderPaymentSummaryPolicy.summarize(
        repository.orderPaymentDao.getByOrderId(payment.orderId),
        payAmount,
        LocalTableOrderRepository.PAYMENT_AMOUNT_EPSILON,
      )
    val netPaidAmount = summary.netPaidAmount
    val fullyPaid = isFullyPaid(netPaidAmount, payAmount, input.paymentRequest)
    val currentStatus = OrderLifecycleStatus.fromStorageValue(orderForCommit.orderStatus)
    val terminalStatuses = OrderLifecycleStatus.terminalStatuses
    // Batches are approved only for non-terminal orders; terminal ones get an empty list.
    approvedBatches.element =
      if (!terminalStatuses.contains(currentStatus)) {
        repository.approvePaidPosBatchesInTransaction(
          shopId = token.shopId,
          orderId = payment.orderId,
          source = payment.source,
          paymentSucceeded = fullyPaid,
          operatorId = actor?.staffId?.toString(),
          operatorName = actor?.staffName ?: "",
        )
      } else {
        emptyList<Any?>()
      }
    // Automatic settlement is considered only for non-terminal orders paid by SELF or explicitly
    // asked to finalize. The flow config and the detail approve statuses then decide.
    val canAutomaticallySettle =
      if (!terminalStatuses.contains(currentStatus) &&
        (payment.source == PaymentRequestSource.SELF || input.finalizeSettlement)
      ) {
        val flowConfig =
          repository.database.orderFlowConfigDao().getById(payment.orderId, token.shopId)
        val approveStatuses =
          repository.orderInfoDetailDao
            .getByOrderId(payment.orderId, token.shopId)
            .map { it.approveStatus }
        CursorUtil.canAutomaticallySettle(
          flowConfig?.autoSettle,
          orderForCommit.receptionPay,
          fullyPaid,
          approveStatuses,
        )
      } else {
        false
      }
    val deskRecord = orderForCommit.deskRecordId?.let { repository.deskRecordDao.getById(it) }
    // Settling inside this commit needs a fully paid order with no table. A table is present if
    // the order or its desk record has a desk, or if the order is DINE_IN.
    if (canAutomaticallySettle && !fullyPaid) {
      throw OrderMutationRejectedException(
        errorCode = "PAYMENT_COMMIT_SETTLEMENT_UNPAID",
        message = "自助支付提交后订单仍未付清",
      )
    }
    val hasTable =
      orderForCommit.deskId != null ||
        deskRecord?.deskId != null ||
        orderForCommit.orderMethod == "DINE_IN"
    if (canAutomaticallySettle && hasTable) {
      throw OrderMutationRejectedException(
        errorCode = "PAYMENT_COMMIT_TABLE_SETTLEMENT_UNSUPPORTED",
        message = "有桌支付不能在 PAYMENT_COMMIT 内直接完成结算",
      )
    }

    // Terminal statuses are kept; otherwise the order moves to SETTLE or PAY.
    fun nextOrderStatus(): OrderLifecycleStatus {
      val status = OrderLifecycleStatus.requireFromStorageValue(orderForCommit.orderStatus)
      if (terminalStatuses.contains(status)) {
        return status
      }
      return if (canAutomaticallySettle) OrderLifecycleStatus.SETTLE else OrderLifecycleStatus.PAY
    }

    // An open desk record is updated only if Trace.canUpdateRecord allows it. Settling closes it
    // (closeTime set, not in use, EMPTY); otherwise it stays in use as DINING.
    if (!terminalStatuses.contains(currentStatus) && deskRecord != null) {
      if (deskRecord.closeTime.isNullOrBlank() &&
        Trace.canUpdateRecord(repository.database, deskRecord, token.shopId)
      ) {
        repository.deskRecordDao.update(
          deskRecord.copy(
            closeTime = if (canAutomaticallySettle) paymentTime else deskRecord.closeTime,
            status = !canAutomaticallySettle,
            orderFlowStatus = nextOrderStatus().storageValue,
            deskFlowStatus = if (canAutomaticallySettle) "EMPTY" else "DINING",
            updateBy = actor?.staffName,
            updateTime = paymentTime,
          ),
        )
      }
    }

    val nextOrderRevision = nextOrderRevision(orderForCommit.revision)
    val nextStatus = nextOrderStatus()
    val identity =
      if (canAutomaticallySettle) {
        // The settlement identity exists only when settling. A null identity leaves the order's
        // existing autoSettle, settleUserId and settleSource unchanged through the elvis
        // fallbacks.
        OrderSettlementIdentity(null, payment.source.value, true, null)
      } else {
        null
      }
    // When settling, the device is the order's trimmed non-empty serial, else the repository's,
    // else null. Otherwise the stored value is kept untrimmed.
    val deviceSn =
      if (canAutomaticallySettle) {
        orderForCommit.deviceSn?.trim()?.takeIf { it.isNotEmpty() }
          ?: repository.deviceSn.trim().takeIf { it.isNotEmpty() }
      } else {
        orderForCommit.deviceSn
      }
    val changeAmount = orderForCommit.changeAmount
    // The paid amount (actualAmount) is derived from the net paid amount and the change amount, with null change
    // treated as zero. changeAmount itself is written back unchanged.
    val actualPaidAmount =
      KdsStateStore.actualPaidAmount(netPaidAmount, changeAmount ?: BigDecimal.ZERO)
    val updatedOrder =
      orderForCommit.copy(
        orderStatus = nextStatus.storageValue,
        vipMemId = payment.vipMemId ?: orderForCommit.vipMemId,
        changeAmount = changeAmount,
        actualAmount = actualPaidAmount,
        payType = summary.payTypes,
        settleTime = if (canAutomaticallySettle) paymentTime else orderForCommit.settleTime,
        revision = nextOrderRevision,
        updateBy = actor?.staffName,
        updateTime = paymentTime,
        deviceSn = deviceSn,
        autoSettle = identity?.autoSettle ?: orderForCommit.autoSettle,
        settleUserId = identity?.settleUserId ?: orderForCommit.settleUserId,
        settleSource = identity?.settleSource ?: orderForCommit.settleSource,
      )
    repository.orderInfoDao.insert(updatedOrder)
    // Settlement also inserts an order process row for this order and freezes the boundary for
    // that process over just this order.
    if (canAutomaticallySettle) {
      val deskRecordId = orderForCommit.deskRecordId
      val settleSource = requireNotNull(identity).settleSource
      val reason =
        KdsStateStore.buildSettlementReasonDescription(orderForCommit.discountType, orderForCommit.reason)
          ?: "订单结算完成"
      val processId =
        repository.insertOrderProcess(
          token,
          deskRecordId,
          settleSource,
          reason,
          paymentTime,
          payment.orderId,
          context,
        )
      CursorUtil.freezeBoundary(processId, token.shopId, repository.database, listOf(payment.orderId))
    }
    // Here consume must succeed; false throws IllegalStateException through check and rolls back
    // every write above.
    check(generation.consumeInCurrentTransaction(token.shopId, authorityKey, input)) {
      "支付事实提交前主机支付租约或风险锁已失效"
    }

    val result =
      OrderMutationCommitResult(
        commandId = scopeIdentity,
        orderId = payment.orderId,
        orderRevision = nextOrderRevision,
        paymentId = payment.paymentId,
      )
    HandlerCompat.recordCommittedInCurrentTransaction(
      repository.database,
      token,
      context,
      result,
      token.shopId,
    )
    // The report is queued inside the same transaction, so it persists only if the commit does.
    ConfirmedLocalMutation.enqueueCommittedPaymentReport(
      payment.orderId,
      repository.database,
      token,
      scopeIdentity,
    )
    GoodsInventoryWriteAuthorityRegistry.requireCurrent(context.writeAuthority)
    committedProjectionRows.requireUnchanged()
    // committedResult is assigned last, after every check has passed.
    committedResult.element = result
  }
}
