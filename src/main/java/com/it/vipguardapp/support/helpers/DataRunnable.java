/*
 * Runnable base that carries one non-null value; a subclass's run reads it through getData, and
 * setData can replace it before the run.
 */
package com.it.vipguardapp.support.helpers;

import androidx.annotation.NonNull;

public abstract class DataRunnable<T> implements Runnable {

    @NonNull
    private T mData;


    public DataRunnable(@NonNull T data) {
        mData = data;
    }


    @NonNull
    public T getData() {
        return mData;
    }

    public void setData(@NonNull T data) {
        mData = data;
    }
}
