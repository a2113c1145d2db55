package com.wm.util.sync;

/**
 * A latch that one post opens and one wait closes again: semPost wakes the waiters, and the first
 * waiter to see the latch open takes it (resets it). A post with no waiter stays latched until
 * the next wait or semReset.
 */
public class LatchedSemaphore {

  private boolean posted;

  public synchronized void semReset() {
    posted = false;
  }

  public synchronized void semPost() {
    posted = true;
    notifyAll();
  }

  /**
   * Waits for a post, then resets the latch.
   */
  public synchronized void semWaitReset() throws InterruptedException {
    semWaitReset(0);
  }

  /**
   * Waits at most wait ms (0 waits for ever) for a post, then resets the latch.
   *
   * @throws InterruptedException when interrupted, or when the time passes without a post
   */
  public synchronized void semWaitReset(int wait) throws InterruptedException {
    // The deadline is fixed once, so a wakeup without a post does not extend the wait.
    long end = System.currentTimeMillis() + wait;
    while (!posted) {
      long left = end - System.currentTimeMillis();
      if (wait > 0 && left <= 0) {
        throw new InterruptedException("no post within " + wait + " ms");
      }
      // left is positive here, because left <= 0 has already thrown. With no time limit, wait(0)
      // waits until notified.
      wait(wait > 0 ? left : 0);
    }
    // notifyAll wakes every waiter, but only the first to get the monitor sees posted and resets
    // it; the rest loop and wait again.
    posted = false;
  }
}
