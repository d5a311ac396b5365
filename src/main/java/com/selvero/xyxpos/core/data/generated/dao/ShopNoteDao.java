package com.selvero.xyxpos.core.data.generated.dao;

/**
 * This interface declares no methods. Callers use the implementation's public methods.
 */
public interface ShopNoteDao {
}
