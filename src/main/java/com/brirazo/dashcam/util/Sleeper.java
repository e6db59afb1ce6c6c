/*
 * Blocks the calling thread for a given time by waiting on a condition that nothing signals,
 * waiting again for whatever time remains after an early wakeup.
 */
package com.brirazo.dashcam.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class Sleeper {
    public static void sleepMillis(long millis) {
        sleep(millis, TimeUnit.MILLISECONDS);
    }

    public static void sleep(long duration, TimeUnit timeUnit) {
        long startTime = System.currentTimeMillis();
        long endTime = startTime + timeUnit.toMillis(duration);
        ReentrantLock lock = new ReentrantLock();
        Condition condition = lock.newCondition();
        long timeLeftToWait;
        // For example, a 500 ms sleep woken after 200 ms waits the remaining 300 ms; zero or
        // negative durations return at once.
        while ((timeLeftToWait = endTime - startTime) > 0) {
            try {
                lock.lockInterruptibly();
                condition.await(timeLeftToWait, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                return;
            } finally {
                if (lock.isHeldByCurrentThread()) {
                    lock.unlock();
                }
            }
            startTime = System.currentTimeMillis();
        }
    }
}
