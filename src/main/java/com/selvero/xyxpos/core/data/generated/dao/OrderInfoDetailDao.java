/*
 * Declares the operations on order detail rows: a single insert and a list insert take no deptId,
 * and each of the other ten methods takes one to scope its read or write.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Order lots (detail rows) and their approval state.
 */
public interface OrderInfoDetailDao {
  void insert(OrderInfoDetailEntity detail);
  void insertAll(List<OrderInfoDetailEntity> details);
  void deleteByOrderId(long orderId, long deptId);
  /**
   * getById takes a boxed Long id while getByIdForPublication takes a primitive long, so only
   * getById can be handed null.
   */
  OrderInfoDetailEntity getById(Long id, long deptId);
  OrderInfoDetailEntity getByIdForPublication(long id, long deptId);
  ArrayList<OrderInfoDetailEntity> getByOrderId(long orderId, long deptId);
  ArrayList<OrderInfoDetailEntity> getByOrderIds(long deptId, List<Long> orderIds);
  ArrayList<OrderInfoDetailEntity> getPendingApprovals(long deptId);
  int getApprovalParentRevision(long detailId, long deptId);
  boolean isApprovalTerminalPublished(long detailId, long deptId);
  void clearApprovalTerminalPublished(long detailId, long deptId);
  void markApprovalTerminalPublished(long detailId, long deptId, String status);
}
