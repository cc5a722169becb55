/*
 * Performs one chat resource download as a zero-argument Kotlin function, which
 * HqChatDownloadUploadUtils runs on a new thread. download submits an xUtils GET that saves to
 * saveFilePath and reports through two functions. callback receives (file, null) on success, or
 * (null, message) on error or cancellation. progress receives (total, current) counts as loading
 * proceeds.
 */
package com.talrara.heqia.chat.utils;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

import java.io.File;
import java.util.concurrent.Executor;

import org.xutils.common.Callback;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.http.RequestParams;
import org.xutils.x;

final class DownloadChatResAction extends Lambda implements Function0 {
    final String link;
    final String saveFilePath;
    final Function2 callback;
    final Function2 progress;

    /**
     * Static, so the pool is created once for the class and kept across downloads.
     */
    private static final Executor DOWNLOAD_EXECUTOR = new PriorityExecutor(3, true);

    DownloadChatResAction(String link, String saveFilePath, Function2 callback, Function2 progress) {
        // Arity 0 matches the Function0 contract.
        super(0);
        this.link = link;
        this.saveFilePath = saveFilePath;
        this.callback = callback;
        this.progress = progress;
    }

    /**
     * Returns Unit as a Kotlin Function0 must; the download result arrives only through callback.
     */
    public Object invoke() {
        this.download();
        return Unit.INSTANCE;
    }

    public final void download() {
        RequestParams params = new RequestParams(link);
        params.setSaveFilePath(saveFilePath);
        params.setAutoRename(false); // 是否根据Content-Disposition重命名下载的文件.
        params.setAutoResume(true); // 是否自动断点续传.
        params.setCancelFast(true); // 是否可以被立即停止.
        // All downloads share one 3-thread executor.
        params.setExecutor(DOWNLOAD_EXECUTOR); // 下载线程池
        x.http().get(
                params,
                (Callback.CommonCallback) (new Callback.ProgressCallback<File>() {
                    public void onSuccess(File result) {
                        callback.invoke(result, null);
                    }

                    public void onError(Throwable ex, boolean isOnCallback) {
                        // The message is null when the exception is null or carries no message.
                        callback.invoke(null, ex != null ? ex.getMessage() : null);
                    }

                    public void onWaiting() {
                    }

                    public void onStarted() {
                    }

                    public void onLoading(long total, long current, boolean isDownloading) {
                        progress.invoke(total, current);
                    }

                    public void onCancelled(Callback.CancelledException cex) {
                        // Cancellation is reported the same way as an error, with a null file.
                        callback.invoke(null, cex != null ? cex.getMessage() : null);
                    }

                    public void onFinished() {
                    }
                }));
    }
}
