// Stand-in for OkGo (com.lzy.okgo), which no registry here serves: only what InitProvider calls.
package com.lzy.okgo;

import com.lzy.okgo.request.base.Request;

public class OkGo {
    /** A GET request for [url]; nothing is sent before execute. */
    public static <T> Request<T, ?> get(String url) {
        return new Request<>(url);
    }
}
