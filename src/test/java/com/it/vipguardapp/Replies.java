/*
 * A Request implementation for tests that records the result of a success, or the flags and
 * message of a failure, and counts down a one-shot latch. await and waitFor poll while running the
 * main looper, so callbacks posted to the main thread still get delivered.
 */
package com.it.vipguardapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.it.vipguardapp.base.rest.Request;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A Request that records how it ended, and waits for it while running the main looper.
 */
public class Replies<T> implements Request<T> {

    /**
     * Counted down by whichever callback comes first; await ends when it reaches zero.
     */
    private final CountDownLatch mDone = new CountDownLatch(1);
    public volatile T result;
    public volatile boolean succeeded;
    public volatile boolean cancelled;
    public volatile boolean serverAnswered;
    public volatile String message;

    @Override
    public void onSuccess(T result) {
        this.result = result;
        succeeded = true;
        mDone.countDown();
    }

    @Override
    public void onFailure(boolean cancelled, boolean serverAnswered, String message) {
        this.cancelled = cancelled;
        this.serverAnswered = serverAnswered;
        this.message = message;
        mDone.countDown();
    }

    /**
     * Returns this, so a call and its field check fit in one expression.
     */
    public Replies<T> await() {
        waitFor(() -> mDone.getCount() == 0);
        return this;
    }

    /**
     * Runs the main looper until the condition holds, for ten seconds at most.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is ten seconds of wall-clock time; each round idles the main looper and
        // then sleeps 20 ms so background threads can make progress.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                TimeUnit.MILLISECONDS.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling until the condition holds or the
                // deadline passes.
                Thread.currentThread().interrupt();
            }
        }
        // One last idle delivers anything posted just before the condition became true, and the
        // final check fails the test with "timed out".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
