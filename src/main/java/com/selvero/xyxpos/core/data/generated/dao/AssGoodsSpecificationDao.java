package com.selvero.xyxpos.core.data.generated.dao;

/**
 * Empty interface; it declares no methods of its own.
 */
public interface AssGoodsSpecificationDao {
}
