package com.galvitor.client.impl.msgs;

import io.netty.buffer.ByteBuf;

import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Class representing a tablet map entry for the tablet map.
 */
public class TabletMapEntry {

  // Map of waiting batch put messages.
  private ConcurrentSkipListMap<ByteBuf, PutWrapper> putQueue;

  // Map of waiting flush batch put messages.
  private ConcurrentSkipListMap<ByteBuf, PutWrapper> flushQueue;

  // Read/write lock for tablet entry.
  private ReentrantReadWriteLock teLock;

  /**
   * Create new tablet map entry instance for tablet map.
   */
  public TabletMapEntry() {
    // Both maps are ordered by ByteBuf comparison of row keys; a second put with an equal key
    // replaces the first.
    this.putQueue = new ConcurrentSkipListMap<ByteBuf, PutWrapper>();
    this.flushQueue = new ConcurrentSkipListMap<ByteBuf, PutWrapper>();
    this.teLock = new ReentrantReadWriteLock();
  }

  /**
   * Get put queue for this tablet.
   * @return Put queue for this tablet.
   */
  public ConcurrentSkipListMap<ByteBuf, PutWrapper> getPutQueue() {
    // Returns whichever map is current at the time of the call. Callers hold the read lock while
    // adding, so a swap cannot happen between fetching and inserting.
    return putQueue;
  }

  /**
   * Get flush queue for this tablet.
   * @return Flush queue for this tablet.
   */
  public ConcurrentSkipListMap<ByteBuf, PutWrapper> getFlushQueue() {
    return flushQueue;
  }

  /**
   * Swap flush skip lists to get ready to send next batch put.  This is done
   * in a thread safe manner by using a write lock on the skip lists.
   */
  public void swapFlushSkipLists() {
    // The write lock waits for all read-lock holders, so no put is still being added to the map
    // that becomes the flush queue.
    acquireWriteLock();
    ConcurrentSkipListMap<ByteBuf, PutWrapper> tempQ = putQueue;
    putQueue = flushQueue;
    flushQueue = tempQ;
    releaseWriteLock();
  }

  public void acquireReadLock() {
    teLock.readLock().lock();
  }

  public void releaseReadLock() {
    teLock.readLock().unlock();
  }

  private void acquireWriteLock() {
    teLock.writeLock().lock();
  }

  private void releaseWriteLock() {
    teLock.writeLock().unlock();
  }
}
