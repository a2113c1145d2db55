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
    lock.unlock();
  }

  /**
   * True while some thread holds the mutex.
   */
  public boolean isAcquired() {
    return lock.isLocked();
  }
}
