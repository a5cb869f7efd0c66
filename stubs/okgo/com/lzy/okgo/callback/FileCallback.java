// Stand-in for OkGo (com.lzy.okgo), which no registry here serves: only what InitProvider calls.
package com.lzy.okgo.callback;

import android.os.Handler;
import android.os.Looper;
import com.lzy.okgo.model.Progress;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Writes the response to destFileDir/destFileName, making the folder when it is missing. */
public abstract class FileCallback extends AbsCallback<File> {
    private final String destFileDir;
    private final String destFileName;

    public FileCallback(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    @Override
    public File convertResponse(okhttp3.Response response) throws IOException {
        File file = new File(destFileDir, destFileName);
        file.getParentFile().mkdirs();
        Progress progress = new Progress();
        progress.totalSize = response.body().contentLength();
        progress.currentSize = Files.copy(response.body().byteStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Progress is posted once, after the whole body is written, unlike OkGo, which reports it
        // repeatedly while downloading.
        new Handler(Looper.getMainLooper()).post(() -> downloadProgress(progress));
        return file;
    }
}
