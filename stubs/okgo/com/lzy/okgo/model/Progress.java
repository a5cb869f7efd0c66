// Stand-in for OkGo (com.lzy.okgo), which no registry here serves: only what InitProvider calls.
package com.lzy.okgo.model;

/** How far a download has come, in bytes. */
public class Progress {
    public long currentSize;
    public long totalSize;
}
