// Stand-in for OkGo (com.lzy.okgo), which no registry here serves: only what InitProvider calls.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

/** What a request reports, on the main thread: start, then success or error. */
public abstract class AbsCallback<T> {
    public void onStart(Request<T, ? extends Request> request) {}

    public abstract void onSuccess(Response<T> response);

    /**
     * Gets no exception here, unlike OkGo, whose Response carries one.
     */
    public void onError(Response<T> response) {}

    public void downloadProgress(Progress progress) {}

    /** Turns the HTTP response into the body, off the main thread. */
    public abstract T convertResponse(okhttp3.Response response) throws Throwable;
}
