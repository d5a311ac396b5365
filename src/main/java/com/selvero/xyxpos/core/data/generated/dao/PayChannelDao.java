/*
 * Declares access to payment channels: fetch all of them, fetch one by id, or insert a list.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.shop.PayChannelEntity;

import java.util.List;

/**
 * Payment channels offered by the backend.
 */
public interface PayChannelDao {
  List<PayChannelEntity> getAll();
  PayChannelEntity getById(long id);
  void insertAll(List<PayChannelEntity> rows);
}
