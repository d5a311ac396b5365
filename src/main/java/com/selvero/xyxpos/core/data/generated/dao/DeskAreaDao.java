package com.selvero.xyxpos.core.data.generated.dao;

/**
 * Declares no methods; DeskAreaDao_Impl adds its queries as its own public methods.
 */
public interface DeskAreaDao {
}
