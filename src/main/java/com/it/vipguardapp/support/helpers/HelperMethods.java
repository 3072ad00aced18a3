/*
 * Small functional interfaces for passing code as values. They differ only in whether they take an
 * argument, whether they return a value, and whether that argument or value may be null.
 */
package com.it.vipguardapp.support.helpers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface HelperMethods {


    @FunctionalInterface
    interface VoidMethod {
        void execute();
    }

    @FunctionalInterface
    interface DataMethod<T> {
        void execute(@NonNull T data);
    }

    @FunctionalInterface
    interface NullableDataMethod<T> {
        void execute(@Nullable T data);
    }

    @FunctionalInterface
    interface ReturnMethod<T> {
        @NonNull
        T execute();
    }

    @FunctionalInterface
    interface NullableReturnMethod<T> {
        @Nullable
        T execute();
    }

    @FunctionalInterface
    interface ReturnDataMethod<Input> {

        /**
         * The output type is a type parameter of the method, not the interface, so each call
         * chooses it.
         */
        @NonNull
        <Output> Output execute(@NonNull Input data);

    }
}
