/*
 * Declares access to order tax records, which are read, written and deleted per order within one
 * department.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.order.OrderTaxRecordEntity;

import java.util.List;

/**
 * Tax records of orders.
 */
public interface OrderTaxRecordDao {
  List<OrderTaxRecordEntity> getByOrderId(long orderId, long deptId);
  void insertAll(List<OrderTaxRecordEntity> rows);
  void deleteByOrderId(long orderId, long deptId);
}
