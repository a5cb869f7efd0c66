// Stand-in for OkGo (com.lzy.okgo), which no registry here serves: only what InitProvider calls.
package com.lzy.okgo.request.base;

import android.os.Handler;
import android.os.Looper;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.Response;
import java.io.IOException;
import okhttp3.Call;
import okhttp3.OkHttpClient;

/** A request; R is the request's own type, as in OkGo. It hands the HTTP work on to OkHttp. */
public class Request<T, R extends Request> {
    private static final OkHttpClient client = new OkHttpClient();
    private final String url;

    public Request(String url) {
        this.url = url;
    }

    /** Sends the request in the background; the callback hears of it on the main thread. */
    public void execute(AbsCallback<T> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> callback.onStart(this));
        client.newCall(new okhttp3.Request.Builder().url(url).build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> callback.onError(new Response<>(null)));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                try (response) {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    T body = callback.convertResponse(response);
                    // Unlike OkGo, no onFinish follows onSuccess or onError in this stub.
                    main.post(() -> callback.onSuccess(new Response<>(body)));
                } catch (Throwable e) {
                    main.post(() -> callback.onError(new Response<>(null)));
                }
            }
        });
    }
}
