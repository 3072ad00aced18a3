/*
 * Creates a Handler bound to a new named HandlerThread, so posted methods run off the caller's
 * thread, one at a time. Each post first removes the one shared Runnable, so only the latest
 * method stays pending. release cancels the pending task and quits the thread's Looper.
 */
package com.it.vipguardapp.support.helpers;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ThreadedHandlerFactory {

    public static ThreadedHandler Create( @NonNull String handlerName){
        HandlerThread thread = new HandlerThread(handlerName);
        // The thread is started before getLooper, which waits until the new thread's looper
        // exists.
        thread.start();
        return new PostHandler(thread.getLooper());
    }

    private static class PostHandler extends Handler implements ThreadedHandler {

        private final MethodRunnable<Executable> mRunnable = new MethodRunnable<>();

        private PostHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void postMethod(@NonNull Method method) {
            stop(); //Remove
            mRunnable.mMethod = method;
            post(mRunnable);
        }

        @Override
        public void postMethod(@NonNull Method method, long delay) {
            stop(); //Remove
            mRunnable.mMethod = method;
            postDelayed(mRunnable, delay);
        }


        @Override
        public void stop() {
            removeCallbacks(mRunnable);
        }

        @Override
        public void release() {
            stop();
            // After quitting, later posts are not run; a new handler from Create is needed.
            getLooper().quit();
        }
    }

    private static final class MethodRunnable<T> implements Runnable{

        @Nullable
        private Method mMethod;


        @Override
        public void run() {
            // Reads the method at run time, so two posts made before the first fires run only the
            // second.
            if(mMethod != null)mMethod.execute();
        }
    }

    @FunctionalInterface
    public interface Executable {
        void execute();
    }


    public interface ThreadedHandler {

        void postMethod(@NonNull Method method);

        void postMethod(@NonNull Method method, long delay);

        void stop();

        void release();
    }

    public interface Method{
        void execute();
    }


}
