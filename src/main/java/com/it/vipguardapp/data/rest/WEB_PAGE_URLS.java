/*
 * Builds the terms page URL outside Retrofit from ApiClient.BASE_URL, adding company_id 5 through
 * StringUtils.buildUrl.
 */
package com.it.vipguardapp.data.rest;

import androidx.annotation.NonNull;

import com.it.vipguardapp.utils.StringUtils;

import java.util.HashMap;

public interface WEB_PAGE_URLS {

    @NonNull
    static String tncPage() {
        HashMap<String, String> params = new HashMap<>();
        params.put(KEYS.COMPANY_ID, "5");
        return StringUtils.buildUrl(ApiClient.BASE_URL + "page/term", params);
    }
}
