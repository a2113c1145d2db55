package com.wm.util.sync;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A re-entrant mutex: the thread that holds it may lock it again, and must unlock it as often.
 */
public class WmMutex {

  private final ReentrantLock lock = new ReentrantLock();

  public void lock() {
    lock.lock();
  }

  public void unlock() {
    // Throws IllegalMonitorStateException if the calling thread does not hold the mutex, so check
    // isAcquired first.
    lock.unlock();
  }

  /**
   * True while the calling thread holds the mutex, so that it may unlock it.
   */
  public boolean isAcquired() {
    return lock.isHeldByCurrentThread();
  }
}
