package com.talrara.heqia.chat.utils;

import e.f.a.a_2;
import e.f.a.c_2;
import e.f.b.d_2;
import e.f.b.f_2;
import e.h_2;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public final class HqChatDownloadUploadUtils {

    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        ;

        public Companion(d_2 defaultConstructorMarker) {
            this();
        }

        /**
         * Returns at once. The callback gets (file, null) on success, and (null, message) on error
         * or cancel.
         */
        public final void DownloadChatRes(String link, String saveFilePath,
                final c_2<? super Long, ? super Long, h_2> progress,
                final c_2<? super File, ? super String, h_2> callback) {

            f_2.b(link, "link");
            f_2.b(saveFilePath, "saveFilePath");
            f_2.b(progress, "progress");
            f_2.b(callback, "callback");

            // start the download on a new background thread
            e.c.a_2.a(true, false, null, null, 0,
                    (a_2) (new DownloadChatResAction(link, saveFilePath, callback, progress)), 30, null);
        }

        /**
         * Posts the file as multipart field "File". Progress is passed as (total, current), and a
         * cancelled upload never calls the callback.
         */
        public final void UploadChatRes(String url, File file,
                final c_2<? super Long, ? super Long, h_2> progress,
                final c_2<? super File, ? super String, h_2> callback) {
            f_2.b(url, "url");
            f_2.b(file, "file");
            f_2.b(progress, "progress");
            f_2.b(callback, "callback");

            RequestParams params = new RequestParams(url);
            params.setMultipart(true);
            params.addBodyParameter("File", file);
            x.http().post(
                    params,
                    (Callback.CommonCallback) (new Callback.ProgressCallback<File>() {
                        public void onSuccess(File result) {
                            f_2.b(result, "file");
                            // On success the message is null; on error the file is null and the
                            // message is the exception's message.
                            callback.invoke(result, null);
                        }

                        public void onError(Throwable ex, boolean isOnCallback) {
                            f_2.b(ex, "ex");
                            callback.invoke(null, ex.getMessage());
                        }

                        public void onWaiting() {
                        }

                        public void onStarted() {
                        }

                        public void onLoading(long total, long current, boolean isUploading) {
                            progress.invoke(total, current);
                        }

                        public void onCancelled(Callback.CancelledException cex) {
                            f_2.b(cex, "cex");
                        }

                        public void onFinished() {

                        }
                    }));


        }
    }
}
