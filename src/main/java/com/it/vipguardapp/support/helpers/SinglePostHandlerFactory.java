/*
 * Provides a Handler on the creating thread's Looper that holds at most one pending task. Every
 * post first removes the single shared Runnable, so a newer post replaces an older one rather than
 * queuing behind it. The Runnable reads the current Method only when it runs, so setMethod can
 * swap the work before a posted run fires.
 */
package com.it.vipguardapp.support.helpers;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class SinglePostHandlerFactory {

    public static SinglePostHandler Create(){
        return new PostHandler();
    }

    private static class PostHandler extends Handler implements SinglePostHandler {

        /**
         * One Runnable is reused for every post, which is what lets removeCallbacks cancel
         * whatever is pending.
         */
        private final MethodRunnable<Executable> mRunnable = new MethodRunnable<>();
        @Override
        public void setMethod(@NonNull Method method) {
            // Changes the work without posting; a run already queued will execute the new method.
            mRunnable.mMethod = method;
        }

        @Override
        public void postMethod(@NonNull Method method) {
            stop(); //Remove
            mRunnable.mMethod = method;
            post(mRunnable);
        }

        @Override
        public void postCurrent() {
            stop(); //Remove
            post(mRunnable);
        }

        @Override
        public void postCurrentDelayed(long delay) {
            stop(); //Remove
            postDelayed(mRunnable,delay);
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
    }

    private static final class MethodRunnable<T> implements Runnable{

        @Nullable
        private Method mMethod;


        @Override
        public void run() {
            // A post made before any method was set runs and does nothing.
            if(mMethod != null)mMethod.execute();
        }
    }

    @FunctionalInterface
    public interface Executable {
        void execute();
    }


    public interface SinglePostHandler{

        void setMethod(@NonNull Method method);

        void postMethod(@NonNull Method method);

        void postMethod(@NonNull Method method,long delay);

        void postCurrent();

        void postCurrentDelayed(long delay);

        void stop();

    }

    public interface Method{
        void execute();
    }


}
