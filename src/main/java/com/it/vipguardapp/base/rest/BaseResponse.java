package com.it.vipguardapp.base.rest;

import androidx.annotation.NonNull;

/**
 * What every reply of the guard web service carries: its status value and its message.
 */
public interface BaseResponse {

    @NonNull
    String getSuccess();

    @NonNull
    String getMsg();
}
