package com.it.vipguardapp.base.rest;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Callback of a request to the web service.
 */
public interface Request<T> {

    void onSuccess(@NonNull T result);

    /**
     * @param cancelled      the call was cancelled.
     * @param serverAnswered the server answered, unsuccessfully.
     * @param message        the server's or the transport's message, if any.
     */
    void onFailure(boolean cancelled, boolean serverAnswered, @Nullable String message);
}
