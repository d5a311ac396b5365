package com.selvero.xyxpos.core.diningqueue;

import java.util.List;

/**
 * Room access to the dining-queue tables: tickets ({@code dining_queue_ticket}) and the number
 * counters per queue ({@code dining_queue_counter}), always within one shop.
 */
public interface DiningQueueDao {
    /** All waiting tickets of a shop, in queue position order. */
    List<DiningQueueTicket> waiting(long shopId);

    /** The waiting tickets of one queue, in queue position order. */
    List<DiningQueueTicket> groupWaiting(long shopId, long queueId);

    /** Tickets closed at or after {@code closedSince}, newest first. */
    List<DiningQueueTicket> history(long shopId, long closedSince);

    /** One ticket, or null. */
    DiningQueueTicket ticket(long shopId, String ticketId);

    /** The highest position among the shop's waiting tickets, or null without any. */
    Long maxWaitingPosition(long shopId);

    /** Adds a ticket; a ticket whose id is already stored is left as it is. */
    void insert(DiningQueueTicket ticket);

    void update(DiningQueueTicket ticket);

    void update(List<DiningQueueTicket> tickets);

    /** Deletes the given tickets of the shop. */
    void deleteByIds(long shopId, List<String> ids);

    /** Ids of the shop's tickets issued before {@code issuedBefore}, the ones a reset removes. */
    List<String> purgeRetainedTickets(long shopId, long issuedBefore);

    List<DiningQueueCounter> counters(long shopId);

    void saveCounter(DiningQueueCounter counter);

    /** Removes every number counter of the shop. */
    void resetCounters(long shopId);

    /** Keeps only the counters of queues with a ticket issued at or after {@code preserveTicketsIssuedAt}. */
    void resetCounters(long shopId, long preserveTicketsIssuedAt);
}
