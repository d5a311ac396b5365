package com.selvero.xyxpos.core.data.generated.dao;

/**
 * Declares no methods, so this type alone exposes nothing to callers.
 */
public interface ShopEraseConfigDao {}
