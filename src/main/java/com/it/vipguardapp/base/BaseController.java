package com.it.vipguardapp.base;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.it.vipguardapp.base.rest.BaseResponse;
import com.it.vipguardapp.utils.StringUtils;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;

/**
 * What the controllers share: cancelling calls, judging replies and building multipart parts.
 */
public class BaseController {

    private static final String FALLBACK_MESSAGE = "Something went wrong, please try again.";

    /**
     * Cancels a pending call; its Callback then gets onFailure with isCanceled() true.
     */
    protected void cancelCall(@Nullable Call<?> call) {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    /**
     * A reply succeeded when it has a body whose status is "1" (or "true").
     */
    protected boolean isSuccessful(@Nullable BaseResponse body) {
        return body != null && (StringUtils.isOne(body.getSuccess()) || StringUtils.isTrue(body.getSuccess()));
    }

    @NonNull
    protected String getMessage(@Nullable BaseResponse body) {
        return body == null || StringUtils.isBlank(body.getMsg()) ? FALLBACK_MESSAGE : body.getMsg();
    }

    protected RequestBody getPart(@NonNull String value) {
        return RequestBody.create(MediaType.parse("text/plain"), value);
    }

    @Nullable
    protected MultipartBody.Part getPart(@Nullable File file, @NonNull String partName) {
        if (file == null) {
            return null;
        }
        return MultipartBody.Part.createFormData(partName, file.getName(),
                RequestBody.create(MediaType.parse("image/jpeg"), file));
    }
}
