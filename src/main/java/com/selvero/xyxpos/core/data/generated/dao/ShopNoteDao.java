/*
 * Declares inserting, reading by dept and deleting the quick notes stored for a shop.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.shop.ShopNoteEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Quick notes (remarks) of a shop.
 */
public interface ShopNoteDao {
  void insertAll(List<ShopNoteEntity> list);
  ArrayList<ShopNoteEntity> getAll(long deptId);
  void deleteAll(List<ShopNoteEntity> list);
}
