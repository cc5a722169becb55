/*
 * Lets a teacher open one student's homework note file, mark it in a check fragment and submit the
 * marked copy. InitNoteFile chains asynchronous provider calls: it fetches the feedback record for
 * the "workId" and "userId" extras, asks whether the work needs signing, then opens a cached .cw
 * file or downloads one before passing it and the sign flag to the fragment on the UI thread.
 * Submit depends on FFeedBack, which is set only by that chain. Submit saves the fragment on a
 * background thread and uploads the file against the feedback ID. On success the activity finishes
 * with RESULT_OK and the student id.
 */
package com.talrara.apps.homework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Toast;

import com.talrara.apps.homework.classes.HqHomeworkDataProvider;
import com.talrara.apps.homework.classes.HqHomeworkFeedBack;
import com.talrara.apps.homework.fragments.HqHomeworkWriteCommonFragment;
import com.talrara.apps.homework.utils.HqHomeworkConvertor;
import com.talrara.apps.homework.utils.HqLoadingUtils;
import com.melnoto.qhnote.Bean.QhNoteFile;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;

import java.io.File;

public final class HqTeacherHomeworkCheckActivity extends HqCheckBaseActivity {

    /**
     * Set only when ViewTheFeedBack returns no error and a non-null record. Submit refuses to run
     * while it is null, and the download step reads its work path.
     */
    HqHomeworkFeedBack FFeedBack;
    /**
     * Student id from the "userId" extra. It names the cached file and is sent back in the result
     * Intent so the caller knows which student was checked.
     */
    String FUserId;

    @Override
    protected void SetContentView() {
        setContentView(R.layout.activity_homework_check);
    }

    @Override
    public void Submit(){
        // Blocks submitting before loading has finished, or after loading failed.
        if (FFeedBack == null) {
            Toast.makeText(this, "文件加载错误！", Toast.LENGTH_SHORT).show();
            return;
        }
        // The Ref holder lets the anonymous callbacks reach the loading dialog created here so
        // they can dismiss it.
        final Ref.ObjectRef dialog = new Ref.ObjectRef();
        dialog.element = HqLoadingUtils.Companion.ShowLoadingDialog(this, "正在提交...");
        new Thread(new Runnable() {
            @Override
            public final void run() {
                // Saving the marked note runs on the worker thread rather than the UI thread.
                File file = getFCheckFragment().Save();
                HqHomeworkDataProvider elis = HqHomeworkDataProvider.Companion.getInstance();
                elis.AuditHomeWork(FFeedBack.getID(), file, new Function2<Boolean, String, Unit>() {
                    @Override
                    public Unit invoke(Boolean ok, final String err) {
                        ((AlertDialog)dialog.element).dismiss();
                        // A null or empty error means the request completed, and ok then picks the
                        // message. Any error text is shown instead of that message.
                        if (err == null || err.length() == 0) {
                            Toast toast = Toast.makeText(HqTeacherHomeworkCheckActivity.this, Boolean.TRUE.equals(ok) ? "提交完成" :"提交失败", Toast.LENGTH_SHORT);
                            toast.show();
                            // Only a true ok closes the screen. A false or null ok leaves it open
                            // so the teacher can submit again.
                            if (Boolean.TRUE.equals(ok)) {
                                Intent data = new Intent();
                                data.putExtra("userId", FUserId);
                                setResult(Activity.RESULT_OK, data);
                                finish();
                            }
                        } else {
                            // The error toast is posted with runOnUiThread because the callback
                            // may arrive on another thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    Toast.makeText(HqTeacherHomeworkCheckActivity.this, err, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        return Unit.INSTANCE;
                    }
                });
            }
        }).start();
    }

    @Override
    public void InitNoteFile() {
        final Ref.ObjectRef dialog = new Ref.ObjectRef();
        dialog.element = HqLoadingUtils.Companion.ShowLoadingDialog(this, "数据加载中...");
        final Ref.IntRef workId = new Ref.IntRef();
        // A missing extra gives 0, which is still used in the requests and the cache file name.
        workId.element = getIntent().getIntExtra("workId", 0);
        FUserId = getIntent().getStringExtra("userId");
        final Ref.ObjectRef callback = new Ref.ObjectRef();
        // Completion step shared by the cached-file path and the download path. It always switches
        // to the UI thread and dismisses the dialog, and it treats a null file as a load error.
        callback.element = (Function2)(new Function2<QhNoteFile, Boolean, Unit>() {
            @Override
            public Unit invoke(final QhNoteFile file, final Boolean canSign) {
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        ((AlertDialog)dialog.element).dismiss();
                        if (file != null) {
                            // The base URL is set before the fragment loads the file so network
                            // images in the note can resolve.
                            file.SetNetImageBaseUrl(HqHomeworkDataProvider.Companion.GetBaseUrl());
                            getFCheckFragment().InitNoteFile(file, canSign);
                            // Called after loading so the undo and redo buttons reflect the newly
                            // loaded document.
                            RefreshUndoRedoBtn();
                        } else {
                            HqTeacherHomeworkCheckActivity activity = HqTeacherHomeworkCheckActivity.this;
                            Toast toast = Toast.makeText(activity, "文件加载错误！", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                });
                return Unit.INSTANCE;
            }
        });
        HqHomeworkDataProvider provider = HqHomeworkDataProvider.Companion.getInstance();
        provider.ViewTheFeedBack(workId.element, FUserId, (Function2)(new Function2<HqHomeworkFeedBack, String, Unit>() {
            @Override
            public Unit invoke(final HqHomeworkFeedBack feedBack, final String err) {
                CharSequence errText = err;
                // Both an empty error and a record are required. For example, an empty error with
                // a null record takes the else branch.
                if ((errText == null || errText.length() == 0) && feedBack != null) {
                    FFeedBack = feedBack;
                    HqHomeworkDataProvider instance = HqHomeworkDataProvider.Companion.getInstance();
                    instance.GetHomeworkNeedSign(workId.element, (Function1)(new Function1<Boolean, Unit>() {
                        @Override
                        public Unit invoke(final Boolean canSign) {
                            final Ref.ObjectRef saveFile = new Ref.ObjectRef();
                            // For example, workId 12 and userId "u7" give homework_12_u7.cw in the
                            // download_for_checks storage folder, so each student's work is cached
                            // per assignment.
                            saveFile.element = new File(HqHomeworkConvertor.Companion.Instance(HqTeacherHomeworkCheckActivity.this).GetModuleStoragePath("download_for_checks"), "homework_" + workId.element + "_" + FUserId + ".cw");
                            // Reuse a previously downloaded copy, otherwise download it first
                            if (((File)saveFile.element).exists()) {
                                QhNoteFile file = QhNoteFile.FromFile(((File)saveFile.element).getAbsolutePath());
                                ((Function2)callback.element).invoke(file, canSign);
                                ((AlertDialog)dialog.element).dismiss();
                            } else {
                                (new Thread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        HqHomeworkDataProvider dataProvider = HqHomeworkDataProvider.Companion.getInstance();
                                        // FFeedBack was assigned before GetHomeworkNeedSign was
                                        // called, so the work path is available here.
                                        String workPath = FFeedBack.getWorkPath();
                                        String absolutePath = ((File)saveFile.element).getAbsolutePath();
                                        // Downloads to the cache path. A null result is still
                                        // forwarded so the shared callback reports the error and
                                        // dismisses the dialog.
                                        dataProvider.GetNoteFile(workPath, absolutePath, (Function1)(new Function1<File, Unit>() {
                                            @Override
                                            public Unit invoke(File file) {
                                                if (file != null) {
                                                    QhNoteFile noteFile = QhNoteFile.FromFile(file.getAbsolutePath());
                                                    ((Function2)callback.element).invoke(noteFile, canSign);
                                                } else {
                                                    ((Function2)callback.element).invoke(null, canSign);
                                                }
                                                return Unit.INSTANCE;
                                            }
                                        }));
                                    }
                                })).start();
                            }
                            return Unit.INSTANCE;
                        }
                    }));
                } else {
                    // The failure path shows the error text and closes the loading dialog on the
                    // UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            Toast toast = Toast.makeText(HqTeacherHomeworkCheckActivity.this, err, Toast.LENGTH_SHORT);
                            toast.show();
                            ((AlertDialog)dialog.element).dismiss();
                        }
                    });
                }

                return Unit.INSTANCE;
            }
        }));
    }

    @Override
    public void addPage(){
        // Adding a page is delegated to the check fragment that holds the open note.
        HqHomeworkWriteCommonFragment fCheckFragment = getFCheckFragment();
        fCheckFragment.InsertHomeworkPage();
    }
}
