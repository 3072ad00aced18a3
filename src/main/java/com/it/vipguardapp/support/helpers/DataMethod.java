package com.it.vipguardapp.support.helpers;

import androidx.annotation.NonNull;

/**
 * Callback that receives non-null data.
 *
 * @param <T>: Parameter On Callback
 */
@FunctionalInterface
public interface DataMethod<T> {

    /**
     * Implementations may rely on data never being null.
     */
    void execute(@NonNull T data);

}
