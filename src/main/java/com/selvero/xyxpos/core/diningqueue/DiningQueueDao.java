package com.selvero.xyxpos.core.diningqueue;

public interface DiningQueueDao {
}
