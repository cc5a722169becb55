/*
 * Entry points for moving chat resources over HTTP with xUtils. DownloadChatRes rejects null
 * arguments, then starts a new thread that runs DownloadChatResAction to submit the download.
 * UploadChatRes submits a multipart POST directly on the caller's thread. Both report progress as
 * (total, current) and results as (file, null) on success or (null, message) on error.
 */
package com.talrara.heqia.chat.utils;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public final class HqChatDownloadUploadUtils {

    public static final Companion Companion = new Companion(null);
    /**
     * Static forward for Java callers. Here progress comes before callback, but
     * DownloadChatResAction's constructor takes callback first.
     */
    public static void DownloadChatRes(String link, String saveFilePath, Function2<? super Long, ? super Long, Unit> progress, Function2<? super File, ? super String, Unit> callback) { Companion.DownloadChatRes(link, saveFilePath, progress, callback); }

    public static final class Companion {
        private Companion() {
        }

        ;

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final void DownloadChatRes(String link, String saveFilePath,
                final Function2<? super Long, ? super Long, Unit> progress,
                final Function2<? super File, ? super String, Unit> callback) {

            // Each check throws on a null argument before any thread is made. The thread then
            // starts at once, non-daemon, with default name and priority (-1), and only builds and
            // submits the request.
            Intrinsics.checkParameterIsNotNull(link, "link");
            Intrinsics.checkParameterIsNotNull(saveFilePath, "saveFilePath");
            Intrinsics.checkParameterIsNotNull(progress, "progress");
            Intrinsics.checkParameterIsNotNull(callback, "callback");

            // start the download on a new background thread
            kotlin.concurrent.ThreadsKt.thread(true, false, null, null, -1,
                    (Function0) (new DownloadChatResAction(link, saveFilePath, callback, progress)));
        }

        public final void UploadChatRes(String url, File file,
                final Function2<? super Long, ? super Long, Unit> progress,
                final Function2<? super File, ? super String, Unit> callback) {
            // Each check throws on a null argument before the request is built.
            Intrinsics.checkParameterIsNotNull(url, "url");
            Intrinsics.checkParameterIsNotNull(file, "file");
            Intrinsics.checkParameterIsNotNull(progress, "progress");
            Intrinsics.checkParameterIsNotNull(callback, "callback");

            RequestParams params = new RequestParams(url);
            params.setMultipart(true);
            // The file goes as a multipart body part named "File".
            params.addBodyParameter("File", file);
            x.http().post(
                    params,
                    (Callback.CommonCallback) (new Callback.ProgressCallback<File>() {
                        public void onSuccess(File result) {
                            // Success passes the response as a File to callback with a null
                            // message.
                            Intrinsics.checkParameterIsNotNull(result, "file");
                            callback.invoke(result, null);
                        }

                        public void onError(Throwable ex, boolean isOnCallback) {
                            // The error path requires a non-null exception and forwards only its
                            // message.
                            Intrinsics.checkParameterIsNotNull(ex, "ex");
                            callback.invoke(null, ex.getMessage());
                        }

                        public void onWaiting() {
                        }

                        public void onStarted() {
                        }

                        public void onLoading(long total, long current, boolean isUploading) {
                            // Upload progress is forwarded as (total, current), the same shape as
                            // downloads.
                            progress.invoke(total, current);
                        }

                        public void onCancelled(Callback.CancelledException cex) {
                            // Cancellation only checks its argument; neither callback nor progress
                            // is invoked.
                            Intrinsics.checkParameterIsNotNull(cex, "cex");
                        }

                        public void onFinished() {

                        }
                    }));


        }
    }
}
