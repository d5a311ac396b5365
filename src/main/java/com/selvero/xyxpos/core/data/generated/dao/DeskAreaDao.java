package com.selvero.xyxpos.core.data.generated.dao;

import com.selvero.xyxpos.core.data.desk.DeskAreaEntity;

/**
 * The area lookup callers reach through the interface; DeskAreaDao_Impl adds its other queries as
 * its own public methods.
 */
public interface DeskAreaDao {
    /** The area with this id in the shop, or null. */
    DeskAreaEntity getById(long id, long deptId);
}
