/*
 * Shows the details of one class: the class object and a numeric type arrive in the launching
 * intent, the views are looked up once, and then they are filled from the class and from
 * asynchronous provider callbacks for online users, trace entries and scores. FType drives the
 * behaviour. 0 opens a student session, any other value opens a teacher session, 1 also listens
 * for student changes, and 2 adds delete, edit, finish and the score line. InitControls must run
 * before any binding, because every view field stays null until it does. Results from child
 * screens either close this screen with RESULT_OK or update the status and rebind after a delay.
 */
package com.talrara.classroom

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.Drawable
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.talrara.classroom.adapters.HqTraceAdapter
import com.talrara.classroom.admin.HqClassEditActivity
import com.talrara.classroom.classes.HqClass
import com.talrara.classroom.classes.HqClassDataProvider
import com.talrara.classroom.classes.HqClassScore
import com.talrara.classroom.classes.HqClassStatus
import com.talrara.classroom.classes.HqClassTrace
import com.talrara.heqia.base.HqUserBase
import com.talrara.heqia.utils.HqBaseActivityLauncher
import com.talrara.hqcommon.HqBackableActivity
import com.melnoto.drawingutils.QhDensityUtils

import control.HqClassScoreView

import java.io.Serializable
import java.text.DecimalFormat

import org.xutils.common.Callback
import org.xutils.image.ImageOptions
import org.xutils.x

/**
 * Screen state lives in nullable fields that InitControls and BindData fill. The callbacks below
 * read those fields later, so they assume both have already run.
 */
class HqClassDetailsActivity : HqBackableActivity() {
    /**
     * The class being shown. It is replaced only through its own status field in onActivityResult
     * and is otherwise read from the intent once.
     */
    var FClass: HqClass? = null;
    var btnStarttutor: Button? = null;
    private var iconFile: ImageView? = null;
    var FClassScore: TextView? = null;
    private var FSelf: HqUserBase? = null;
    private var btnDelete: Button? = null;
    private var btnEdit: Button? = null;
    private var btnFinish: Button? = null
    /**
     * Request codes for the two child screens, which onActivityResult tells apart. They must stay
     * distinct.
     */
    var REQUEST_CODE_MODIFY_CLASS = 1290;
    private var REQUEST_CODE_ENTER_CLASS = 1300;
    /**
     * Role switch read from the "type" extra, defaulting to 0. Checks below compare it only to 0,
     * 1 and 2.
     */
    var FType = 0;
    private var pnlStudent: LinearLayout? = null;
    private var pnlTeacher: LinearLayout? = null;
    /**
     * Names of users the provider reports as online for this class. While it is null, nobody is
     * drawn as offline.
     */
    var FOnlineUser: List<String>? = null;
    /**
     * Shared by every avatar bind. Images are cropped to circles and use the round head
     * placeholder while loading and on failure.
     */
    private val FImageOptions = ImageOptions.Builder()
            .setLoadingDrawableId(R.mipmap.head_round)
            .setFailureDrawableId(R.mipmap.head_round)
            .setUseMemCache(true)
            .setCircular(true)
            .setIgnoreGif(false)
            .build()
    var FAdapter: HqTraceAdapter? = null;
    private var FRecycleViewTrace: RecyclerView? = null;

    /**
     * Fills the header from FClass, shows the role buttons, then starts two asynchronous loads
     * (traces and online users). It is called again from the student-change listener and after a
     * class session returns, so every step must tolerate repeating.
     */
    fun BindData() {
        val instance = HqClassDataProvider.getInstance();
        FSelf = instance!!.currUser;
        if (TextUtils.isEmpty(FClass!!.thumb)) {
            iconFile!!.setImageResource(R.mipmap.class_file);
        } else {
            // Any non-empty thumb is loaded through xUtils into the file icon. An empty or null
            // thumb keeps the local class_file image.
            x.image().bind(iconFile, FClass!!.thumb, FImageOptions);
        }
        (findViewById(R.id.tutor_name) as TextView).setText(FClass!!.name);
        (findViewById(R.id.tutor_desc) as TextView).setText(FClass!!.desc);
        (findViewById(R.id.tutor_date) as TextView).setText(FClass!!.beginTime!!.split(" ")[0]);
        (findViewById(R.id.tutor_begintime) as TextView).setText(FClass!!.beginTime!!.split(" ")[1]);
        (findViewById(R.id.tutor_endtime) as TextView).setText(FClass!!.endTime!!.split(" ")[1]);
        // Only type 2 changes the action buttons. The start button is hidden, and then delete and
        // edit show for a Ready class, or finish shows for one InProcess. Other statuses leave all
        // three as the layout set them.
        when (FType) {
            2 -> {
                btnStarttutor!!.visibility = View.GONE;
                if (FClass!!.status == HqClassStatus.Ready) {
                    btnDelete!!.visibility = View.VISIBLE;
                    btnEdit!!.visibility = View.VISIBLE;
                } else if (FClass!!.status == HqClassStatus.InProcess) {
                    btnFinish!!.visibility = View.VISIBLE;
                }
            }
        }
        LoadTraces();

        val provider = HqClassDataProvider.getInstance();
        // The error argument is ignored. Teacher and student rows are rebuilt on the UI thread
        // once the list arrives, even when users is null.
        provider!!.GetOnlineUsers(FClass!!.guid) { users: List<String>?, error: String? ->
            FOnlineUser = users;
            runOnUiThread(Runnable {
                BindTeacher();
                BindStudent();
            });
        }
    }

    /**
     * Rebuilds the student list from scratch, so repeated BindData calls do not duplicate rows.
     * When students is null it returns after clearing the list, leaving it empty.
     */
    fun BindStudent() {
        val pnlStudentList = findViewById(R.id.pnl_student_list) as LinearLayout;
        pnlStudentList.removeAllViews();
        for (student in FClass!!.students ?: return) {
            val view = LayoutInflater.from(this).inflate(R.layout.item_student, null);
            val tv_student = view.findViewById(R.id.tv_student) as TextView;
            val iv_student = view.findViewById(R.id.iv_student) as ImageView;
            tv_student.text = student.NickName;
            // Offline greying happens only in onSuccess. A student whose avatar fails to load
            // keeps normal colours whatever their online state.
            x.image().bind(iv_student, student.Icon, FImageOptions, object : Callback.CommonCallback<Drawable> {
                override fun onSuccess(result: Drawable?) {
                    if (FOnlineUser != null) {
                        // Matching uses the student's Name, not NickName, against the online list.
                        if (!FOnlineUser!!.contains(student!!.Name)) {
                            tv_student.setTextColor(resources.getColor(R.color.gray));
                            val colorMatrixColorFilter = getOfflineColorFilter();
                            iv_student.setColorFilter(colorMatrixColorFilter);
                        }
                    }
                }

                override fun onFinished() {
                }

                override fun onCancelled(cex: Callback.CancelledException?) {
                }

                override fun onError(ex: Throwable?, isOnCallback: Boolean) {
                }
            });
            pnlStudentList.addView(view);
            view.setOnClickListener {
                ShowTeacherOrStudentUserInfo(student, iv_student, tv_student);
            }
        }
    }

    private fun ShowTeacherOrStudentUserInfo(tos: HqUserBase, iv: View, vStatus: View) {
        HqBaseActivityLauncher.ShowUserInfoActivity(this, tos, iv, vStatus);
    }

    private fun ShowScoreDetails()
    {
        // The scores list was stored in the tag by LoadClassScores. Until that callback has run
        // the tag is null and a tap does nothing.
        var score = FClassScore!!.tag as List<HqClassScore>?;
        if(score==null)
            return;
        var scoreView = HqClassScoreView(this);
        scoreView.scores = score;
        var card = CardView(this);
        // 设置阴影大小
        card!!.cardElevation = QhDensityUtils.dip2px(this, 5f).toFloat()
        // 设置圆角
        card!!.radius = QhDensityUtils.dip2px(this, 10f).toFloat()
        card!!.addView(scoreView);
        var builder = AlertDialog.Builder(this).create();
        // Leaves 80 px of spacing on every side of the card. The transparent window background
        // below makes only the card's rounded shadow visible.
        builder!!.setView(card, 80, 80, 80, 80);
        builder!!.setCancelable(true);
        builder!!.window!!.setBackgroundDrawableResource(R.color.transparent);
        builder!!.setCanceledOnTouchOutside(true);
        builder!!.window!!.setGravity(Gravity.CENTER);
        builder!!.show();
    }
    /**
     * Averages all scores and writes "综合评分:" plus the result into the score view. For example,
     * scores 4 and 5 fold to 9, and 9 * 1f / 2 gives 4.5, shown as "4.5".
     */
    private fun LoadClassScores() {
        val instance = HqClassDataProvider.getInstance();
        instance!!.GetCoachScores(FClass!!.ID) { scores: List<HqClassScore>?, error: String? ->
            var score = 0f;
            if (scores != null) {
              if(scores.size>0) {
                  // The sum is converted to float before dividing, so the average keeps its
                  // fraction instead of being cut to a whole number.
                  score = scores.fold(0) { acc, qhBasicScore -> acc + qhBasicScore.score } * 1f /  scores.size;
              }
            }
            // An empty or null list, or an average of exactly 0, shows the no-score text instead
            // of a number.
            var sScore = if(score>0)
                DecimalFormat("######0.0").format(score)
                else
                "无评分";
            runOnUiThread({
                // The raw list is kept on the view so ShowScoreDetails can draw it, even when it
                // is null.
                FClassScore!!.tag = scores;
                FClassScore!!.text = "综合评分:"+sScore;
            });
        }
    }

    /**
     * Loads the class trace, formats every entry, and replaces the adapter contents. A null result
     * changes nothing, and the header keeps whatever visibility it had.
     */
    private fun LoadTraces() {
        val instance = HqClassDataProvider.getInstance();
        instance!!.GetClassTrace(FClass!!.guid) { trace: List<HqClassTrace>?, error: String? ->
            if (trace == null)
                return@GetClassTrace;
            runOnUiThread(Runnable {
                if (trace!!.size > 0) {
                    val tvHeader = findViewById<View>(R.id.tv_trace_header);
                    tvHeader.visibility = View.VISIBLE;
                    trace.forEach {
                        FormatTrace(it);
                    }
                    // FAdapter is created in InitControls before the first BindData. If it were
                    // null, the safe calls here would drop the entries silently.
                    FAdapter?.Clear();
                    FAdapter?.AddItems(trace);
                    FAdapter?.notifyDataSetChanged();
                } else {
                    val tvHeader = findViewById<View>(R.id.tv_trace_header);
                    tvHeader.visibility = View.GONE;
                }
            });
        }
    }

    /**
     * Marks the entry as the teacher's when its user equals teacherName. Otherwise it picks the
     * last student whose Name matches, then builds the message from that person's NickName, the
     * status text and "了课堂".
     */
    fun FormatTrace(trace: HqClassTrace) {
        trace.isTeacher = trace.user == FClass?.teacherName;
        var currUser: HqUserBase? = FClass!!.teacher
        if (!trace.isTeacher)
            currUser = FClass!!.students?.findLast { qhUserBase -> qhUserBase.Name == trace.user };
        trace.message = currUser?.NickName + trace.GetStatusDesc() + "了课堂";
    }

    /**
     * Does nothing when the class has no teacher. It fills name and title, makes the avatar open
     * user info, and colours the status badge once the avatar loads.
     */
    fun BindTeacher() {
        if (FClass!!.teacher == null)
            return;
        val iv_teacher = findViewById(R.id.iv_teacher) as ImageView;
        val tv_teacher = findViewById(R.id.tv_teacher) as TextView;
        val tv_status = findViewById(R.id.tv_teacher_status) as TextView;
        tv_teacher.text = FClass!!.teacher!!.NickName;
        // An empty BusinessTitle hides the title view. A non-empty one shows it again, which
        // matters when BindData runs a second time.
        if (FClass!!.teacher!!.BusinessTitle.length == 0) {
            findViewById<View>(R.id.tv_title).visibility = View.GONE;
        } else {
            findViewById<View>(R.id.tv_title).visibility = View.VISIBLE;
            (findViewById(R.id.tv_title) as TextView).text = FClass!!.teacher!!.BusinessTitle;
        }
        iv_teacher.setOnClickListener {
            ShowTeacherOrStudentUserInfo(FClass!!.teacher!!, iv_teacher, tv_teacher);
        }
        x.image().bind(iv_teacher, FClass!!.teacher!!.Icon, FImageOptions, object : Callback.CommonCallback<Drawable> {
            override fun onSuccess(result: Drawable?) {
                var isOnline = false;
                if (FOnlineUser != null) {
                    if (FOnlineUser!!.contains(FClass!!.teacherName)) {
                        isOnline = true;
                    }
                }
                // Online gives a green badge, the in-class text and a full-saturation filter.
                // Offline gives gray, the offline text and a grayscale avatar.
                if (isOnline) {
                    val parent = tv_status!!.parent as View
                    parent!!.setBackgroundResource(R.drawable.bg_sm_green);
                    tv_status!!.text = "授课中";
                    val colorMatrixColorFilter = getOnlineColorFilter();
                    iv_teacher.setColorFilter(colorMatrixColorFilter);
                } else {
                    val parent = tv_status!!.parent as View
                    parent!!.setBackgroundResource(R.drawable.bg_sm_gray);
                    tv_status!!.text = "当前离线";
                    val colorMatrixColorFilter = getOfflineColorFilter();
                    iv_teacher.setColorFilter(colorMatrixColorFilter);
                }
            }

            override fun onFinished() {
            }

            override fun onCancelled(cex: Callback.CancelledException?) {
            }

            override fun onError(ex: Throwable?, isOnCallback: Boolean) {
            }
        });
    }

    /**
     * Order matters here. Views are found first, then button and score rules are applied, the
     * trace list is wired, and only then do BindData, InitEvent and the score load run.
     */
    private fun InitControls() {
        iconFile = findViewById(R.id.iv_file) as ImageView;
        FClassScore = findViewById(R.id.tv_score) as TextView;
        btnStarttutor = findViewById(R.id.btn_starttutor) as Button;
        btnDelete = findViewById(R.id.btn_delete) as Button;
        btnEdit = findViewById(R.id.btn_edit) as Button;
        btnFinish = findViewById(R.id.btn_finish) as Button;
        pnlStudent = findViewById(R.id.pnl_student) as LinearLayout;
        pnlTeacher = findViewById(R.id.pnl_teacher) as LinearLayout;
        // The score line is visible and tappable only for type 2 on a Done class.
        if(FType == 2 && FClass!!.status == HqClassStatus.Done){
            FClassScore!!.visibility = View.VISIBLE;
            FClassScore!!.setOnClickListener {
                ShowScoreDetails();
            }
        }
        else
            FClassScore!!.visibility = View.GONE;

        // The start button is enabled only when FClass exists, is not Done, and has both a
        // non-empty teacherName and a non-empty studentName. For example, a teacher with an empty
        // studentName leaves it disabled.
        btnStarttutor!!.setEnabled(if (FClass == null) false else (if (FClass!!.status == HqClassStatus.Done) false else (!((FClass!!.teacherName == null || FClass!!.teacherName!!.isEmpty()) || (FClass!!.studentName == null || FClass!!.studentName!!.isEmpty())))));
        if (FClass!!.status == HqClassStatus.Done) {
            btnStarttutor!!.setText("已结束");
        }

        when (FType) {
            1 -> {
                // For type 1 with no students yet, a listener on the class rebinds the screen on
                // the UI thread and recomputes the button. That recomputation skips the Done check
                // used above.
                if (FClass!!.students == null)//教师监听
                {
                    FClass!!.setOnStudentChanged {
                        runOnUiThread (Runnable {
                            BindData();
                            btnStarttutor!!.setEnabled(if (FClass == null) false else (!((FClass!!.teacherName == null || FClass!!.teacherName!!.isEmpty()) || (FClass!!.studentName == null || FClass!!.studentName!!.isEmpty()))));
                        });
                    } ;
                }
            }
        }
        FRecycleViewTrace = findViewById(R.id.rv_trace) as RecyclerView;
        FAdapter = HqTraceAdapter();
        FRecycleViewTrace?.adapter = FAdapter;
        // Vertical scrolling of the trace list is turned off in its layout manager.
        FRecycleViewTrace?.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        };
        BindData();
        InitEvent();
        // Scores are fetched only for type 2. Every other type hides the score line again.
        if(FType == 2){
            LoadClassScores();
        }
        else
            FClassScore!!.visibility = View.GONE;
    }

    private fun InitEvent() {
        btnStarttutor!!.setOnClickListener(BtnClickListener);
        btnDelete!!.setOnClickListener(BtnClickListener);
        btnEdit!!.setOnClickListener(BtnClickListener);
        btnFinish!!.setOnClickListener(BtnClickListener);
    }

    /**
     * One handler serves all four buttons and switches on the view id. Start opens the student
     * session for type 0 and the teacher session otherwise. The other three act only for type 2.
     */
    val BtnClickListener: (View) -> Unit = {
        when (it.id) {
            R.id.btn_starttutor ->
                if (FType == 0) {
                    StartStudentTutor();
                } else {
                    StartTeacherTutor();
                }
            R.id.btn_delete ->
                if (FType == 2) {
                    var builder = AlertDialog.Builder(this);
                    builder!!.setTitle(getTitle());
                    builder!!.setMessage("您确定要删除该课程吗？");
                    builder!!.setCancelable(false);
                    builder!!.setNegativeButton("取消", null);
                    // Confirming runs DeleteClass. Cancelling just closes the dialog, since its
                    // listener is null.
                    builder!!.setPositiveButton("确定") { dialog: DialogInterface, which ->
                        DeleteClass();
                        dialog.dismiss();
                    };
                    builder!!.create().show();
                }
            R.id.btn_edit ->
                if (FType == 2) {
                    val intent = Intent(this, HqClassEditActivity::class.java);
                    intent.putExtra("class", FClass as Serializable?);
                    startActivityForResult(intent, REQUEST_CODE_MODIFY_CLASS);
                }
            R.id.btn_finish ->
                if (FType == 2) {
                    var builder = AlertDialog.Builder(this);
                    builder!!.setTitle(getTitle());
                    builder!!.setMessage("该课程可能正在进行，您确定要结束该课程吗？");
                    builder!!.setCancelable(false);
                    builder!!.setNegativeButton("取消", null);
                    builder!!.setPositiveButton("确定") { dialog, which ->
                        FinishClass();
                        dialog!!.dismiss();
                    };
                    builder!!.create().show();
                }

        }
    };

    /**
     * On success, sets RESULT_OK so the caller can refresh, then closes the screen. Otherwise it
     * shows the provider's error text.
     */
    fun DeleteClass() {
        val instance = HqClassDataProvider.getInstance();
        instance!!.DeleteCoache(FClass!!.ID) { ret: Boolean?, error: String? ->
            if (ret == true) {
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same flow as DeleteClass, using AdminFinishCoach. The failure toast is posted to the UI
     * thread.
     */
    fun FinishClass() {
        val instance = HqClassDataProvider.getInstance();
        instance!!.AdminFinishCoach(FClass!!.ID) { ret: Boolean?, error: String? ->
            if (ret == true) {
                setResult(RESULT_OK);
                finish();
            } else {
                runOnUiThread({
                    Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
                });
            }
        }
    }

    /**
     * Needs FSelf, which BindData sets, and passes it along with the class under "self" and
     * "clazz". The result returns under REQUEST_CODE_ENTER_CLASS.
     */
    fun StartStudentTutor() {
        val intent = Intent(this, HqStudentClassCoachActivity::class.java);
        intent.putExtra("self", FSelf!! as Serializable);
        intent.putExtra("clazz", FClass!! as Serializable);
        startActivityForResult(intent, REQUEST_CODE_ENTER_CLASS);
    }

    /**
     * Same extras as the student session, but opens the teacher screen.
     */
    fun StartTeacherTutor() {
        val intent = Intent(this, HqTeacherClassCoachActivity::class.java);
        intent.putExtra("clazz", FClass!!);
        intent.putExtra("self", FSelf!! as Serializable);
        startActivityForResult(intent, REQUEST_CODE_ENTER_CLASS);
    }

    /**
     * Saturation 0 turns an image grayscale to mark it offline.
     */
    private fun getOfflineColorFilter(): ColorMatrixColorFilter {
        val saturationMatrix = ColorMatrix();
        saturationMatrix.setSaturation(0f);
        val colorMatrixColorFilter = ColorMatrixColorFilter(saturationMatrix);
        return colorMatrixColorFilter;
    }

    /**
     * Saturation 1 leaves colours unchanged, which replaces any earlier gray filter on the same
     * view.
     */
    private fun getOnlineColorFilter(): ColorMatrixColorFilter {
        val saturationMatrix = ColorMatrix();
        saturationMatrix.setSaturation(1f);
        val colorMatrixColorFilter = ColorMatrixColorFilter(saturationMatrix);
        return colorMatrixColorFilter;
    }

    /**
     * When an edit succeeds, the result is passed on and this screen closes. When a session
     * returns OK, the status is read from "ClassStatus" and the screen is rebound later.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_MODIFY_CLASS) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK)
                finish();
            }
        } else if (requestCode == REQUEST_CODE_ENTER_CLASS) {
            if (resultCode == RESULT_OK) {
                if(data!=null){
                    var status = data.getSerializableExtra("ClassStatus")
                    if(status!=null){
                        // Done marks the class finished and disables start with the finished
                        // label. Any other non-null status is stored as InProcess.
                        if(status == HqClassStatus.Done) {
                            FClass?.status = HqClassStatus.Done;
                            btnStarttutor?.setEnabled(false);
                            btnStarttutor!!.setText("已结束");
                        }
                        else
                            FClass?.status = HqClassStatus.InProcess;
                    }
                }
                // Rebinds after 1000 ms through the activity handler, which reloads traces and
                // online users. RESULT_OK is set without closing, so the caller learns of the
                // change when the user leaves.
                getFHandler().postDelayed({
                    BindData();
                }, 1000);
                setResult(RESULT_OK)
            }
        }
    }

    override fun SetContentView() {
        setContentView(R.layout.activity_class_details)
    }

    /**
     * Reads the "clazz" extra, which is required because the cast is non-null, and the "type"
     * extra, which defaults to 0. If the provider has no instance, the screen finishes before any
     * view is initialised.
     */
    override fun SetupActivity() {
        super.SetupActivity()
        SetupActionbar(R.id.toolbar)
        FClass = getIntent().getSerializableExtra("clazz") as HqClass
        FType = getIntent().getIntExtra("type", 0)
        if (HqClassDataProvider.getInstance() == null) {
            finish();
        } else {
            InitControls();
        }
    }
}
