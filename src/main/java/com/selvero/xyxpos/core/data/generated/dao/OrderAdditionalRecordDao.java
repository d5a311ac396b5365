/*
 * Declares per-order read, batch insert and per-order delete, with reads and deletes keyed by
 * order id plus department id.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.order.OrderAdditionalRecordEntity;

import java.util.List;

/**
 * Additional fee records of orders.
 */
public interface OrderAdditionalRecordDao {
  List<OrderAdditionalRecordEntity> getByOrderId(long orderId, long deptId);
  void insertAll(List<OrderAdditionalRecordEntity> rows);
  void deleteByOrderId(long orderId, long deptId);
}
