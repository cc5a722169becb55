/*
 * Shows the details of one live class, passed in as the "live" extra, and changes its actions by
 * the integer "type" extra. FLive and FType are restored before super.onCreate, so they are set
 * ahead of any setup the base class runs from there. SetupActivity calls InitControls, which finds
 * the views, fills them through bindData and BindUser, and starts asynchronous fetches of online
 * users and traces that rebind the views on the UI thread. Type 2 shows the delete, edit, finish
 * and trace views; other types use the start button to enter the class. Returns from the edit and
 * class screens report RESULT_OK back to the caller.
 */
package com.talrara.classroom

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.talrara.classroom.admin.HqLiveEditActivity
import com.talrara.classroom.adapters.HqTraceAdapter
import com.talrara.classroom.classes.HqClassDataProvider
import com.talrara.classroom.classes.HqClassStatus
import com.talrara.classroom.classes.HqClassTrace
import com.talrara.classroom.classes.HqLive
import com.talrara.classroom.classes.HqLiveDataProvider
import com.talrara.heqia.base.HqUserBase
import com.talrara.heqia.utils.HqBaseActivityLauncher
import com.talrara.hqcommon.HqBackableActivity

import java.io.Serializable

import org.xutils.common.Callback
import org.xutils.image.ImageOptions
import org.xutils.x

class HqLiveDetailsActivity : HqBackableActivity()
{
	private var FRecycleViewTrace: RecyclerView? = null
	/**
	 * Current user, taken from HqLiveDataProvider.Instance.CurrUser in bindData and passed to the
	 * class screens as the "self" extra.
	 */
	private var FSelf: HqUserBase? = null
	private var iconFile: ImageView? = null
	private var pnlTeacher: LinearLayout? = null
	private var btnStarttutor: Button? = null
	private var btnDelete: Button? = null
	private var btnEdit: Button? = null
	private var btnFinish: Button? = null

    /**
     * Shared by the teacher avatar and the class thumbnail: circular, cached in memory, with
     * head_round shown while loading and when loading fails.
     */
    private val FImageOptions = ImageOptions.Builder()
            .setLoadingDrawableId(R.mipmap.head_round)
            .setFailureDrawableId(R.mipmap.head_round)
            .setUseMemCache(true)
            .setCircular(true)
            .setIgnoreGif(false)
            .build()

    // views Listener begin
    val BtnClickListener: (View) -> Unit = {
        when( it.id)
        {
	        // Does nothing once the class is Done. FType 0 enters as a student; any other value
	        // enters as the teacher, although type 2 hides this button in bindData.
	        R.id.btn_starttutor -> if(FLive!!.status != HqClassStatus.Done){ if (FType == 0)startStudentTutor() else startTeacherTutor() }
	        // Only acts in type 2. The dialog cannot be dismissed by back or outside taps, so only
	        // "取消" or "确定" closes it, and deleteClass runs only on "确定".
	        R.id.btn_delete -> if(FType == 2)
	        {
		        val aler = AlertDialog.Builder(this@HqLiveDetailsActivity).apply {
			        setTitle(title)
			        setMessage("您确定要删除该课程吗？")
			        setCancelable(false)
			        setNegativeButton("取消", null)
			        setPositiveButton("确定", DialogInterface.OnClickListener { dialog, which ->
				        deleteClass()
				        dialog.dismiss()
			        })
		        }
		        aler.create().show()
	        }
	        // The result of the edit screen comes back to onActivityResult under
	        // REQUEST_CODE_MODIFY_CLASS.
	        R.id.btn_edit -> if(FType == 2){
		        val intent = Intent(this, HqLiveEditActivity::class.java)
		        intent.putExtra("live", FLive)
		        startActivityForResult(intent, REQUEST_CODE_MODIFY_CLASS)
	        }
	        R.id.btn_finish ->
	        {
		        // Same confirmation pattern as delete; finishLive runs only after the user
		        // confirms.
		        if(FType == 2){
			        val aler = AlertDialog.Builder(this@HqLiveDetailsActivity).apply {
				        setTitle(title)
				        setMessage("该课程可能正在进行，您确定要结束该课程吗？")
				        setCancelable(false)
				        setNegativeButton("取消", null)
				        setPositiveButton("确定", DialogInterface.OnClickListener { dialog, which ->
					        finishLive()
					        dialog.dismiss()
				        })
			        }
			        aler.create().show()
		        }
	        }
        }
    }
    // views Listener end

    // life cycle method begin
    override fun onCreate(savedInstanceState: Bundle?)
    {
	    // A recreated activity reads the values saved by onSaveInstanceState; a fresh one reads
	    // the launching intent. A missing "type" defaults to 0, the student mode.
	    if (savedInstanceState != null)
	    {
		    FLive = savedInstanceState.getSerializable("live") as HqLive
		    FType = savedInstanceState.getInt("type", 0)
	    } else
	    {
		    FLive = intent.getSerializableExtra("live") as HqLive
		    FType = intent.getIntExtra("type", 0)
	    }
        super.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle)
    {
	    // Uses the same keys that onCreate reads, so FLive and FType survive recreation.
	    outState.putInt("type", this.FType)
	    outState.putSerializable("live", FLive)
        super.onSaveInstanceState(outState)
    }

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
	{
		super.onActivityResult(requestCode, resultCode, data)
		if(requestCode == REQUEST_CODE_MODIFY_CLASS)
		{
			// A successful edit passes RESULT_OK on to the caller and closes this screen instead
			// of refreshing it. Any other result code is ignored.
			if(resultCode == Activity.RESULT_OK)
			{
				this.setResult(Activity.RESULT_OK)
				finish()
			}
			return
		}

		if(requestCode == REQUEST_CODE_ENTER_CLASS){
			if(resultCode == Activity.RESULT_OK)
			{
				if(data != null)
				{
					val statusObj: Any? = data.getSerializableExtra("ClassStatus")
					// When the class screen reports the class as Done, the local copy is marked
					// Done and the start button is disabled and relabelled, matching what
					// InitControls shows for a finished class.
					if(statusObj != null && statusObj == HqClassStatus.Done)
					{
						FLive?.let {
							it.status = HqClassStatus.Done
						}
						btnStarttutor?.let {
							it.isEnabled = false
						}
						btnStarttutor!!.text = "已结束"
					}
				}
				// Rebinds with the current online list first; the delayed InitOnlineUsers call
				// then fetches a fresh list and rebinds again.
				BindUser()
				LoadTraces()
				// refresh the online users a little later
				fHandler.postDelayed( {InitOnlineUsers()}, 800)
				// Sets RESULT_OK without finishing, so the caller receives it whenever the user
				// leaves this screen.
				this.setResult(Activity.RESULT_OK)
			}
		}
	}
    // life cycle method end

    // user logic begin

    // use self define method begin
    private fun InitControls()
    {
	    // The views must be found before bindData runs, because bindData and BindUser use iconFile
	    // and the buttons directly.
	    iconFile = findViewById<ImageView>(R.id.iv_file) as ImageView
	    btnStarttutor = findViewById<Button>(R.id.btn_starttutor) as Button
	    btnDelete = findViewById<Button>(R.id.btn_delete) as Button
	    btnEdit = findViewById<Button>(R.id.btn_edit) as Button
	    btnFinish = findViewById<Button>(R.id.btn_finish) as Button
	    pnlTeacher = findViewById<LinearLayout>(R.id.pnl_teacher) as LinearLayout
	    bindData()
	    initEvent()
	    this.FRecycleViewTrace = this.findViewById<RecyclerView>(R.id.rv_trace) as RecyclerView
	    this.FAdapter = HqTraceAdapter()
	    this.FRecycleViewTrace!!.adapter = FAdapter
	    // This layout manager turns off the trace list's own vertical scrolling.
	    val layoutManager = object : LinearLayoutManager(this)
	    {
		    override fun canScrollVertically(): Boolean
		    {
			    return false
		    }
	    }
	    layoutManager.orientation = (RecyclerView.VERTICAL)
	    this.FRecycleViewTrace!!.layoutManager = layoutManager
	    // Traces are fetched only in type 2; in every other mode their header stays hidden.
	    if ((FType == 2))
	    {
		    LoadTraces()
	    }
	    else
	    {
		    (this.findViewById<View>(R.id.tv_trace_header) as View).visibility = View.GONE
	    }

	    // Starting needs a teacher name on the class and a status other than Done.
	    btnStarttutor!!.isEnabled =  FLive != null && !FLive!!.teacherName.isNullOrEmpty()
	    		&& FLive!!.status != HqClassStatus.Done

	    if(FLive!!.status == HqClassStatus.Done) btnStarttutor!!.text = "已结束"
    }

    private fun BindUser()
    {
	    // While FOnlineUser is still null, before the first fetch returns, the teacher shows as
	    // offline.
	    if (FLive!!.teacher != null)
	    {
		    val iv_teacher = this.findViewById<ImageView>(R.id.iv_teacher) as ImageView
		    val trTeacher = this.findViewById<TextView>(R.id.tv_teacher) as TextView
		    trTeacher.text = FLive!!.teacher!!.NickName
		    if ((FLive!!.teacher!!.BusinessTitle.length == 0))
		    {
			    (this.findViewById<View>(R.id.tv_title) as View).visibility = View.GONE
		    }
		    else
		    {
			    (this.findViewById<View>(R.id.tv_title) as View).visibility = View.VISIBLE
			    (this.findViewById<TextView>(R.id.tv_title) as TextView).text = FLive!!.teacher!!.BusinessTitle
		    }
		    iv_teacher.setOnClickListener(object : View.OnClickListener
		    {
			    override fun onClick(v: View)
			    {
				    ShowTeacherOrStudentUserInfo(FLive!!.teacher!!, iv_teacher, trTeacher)
			    }
		    })
		    val tv_status = this.findViewById<TextView>(R.id.tv_teacher_status) as TextView
		    if ((FOnlineUser != null && FOnlineUser!!.contains(FLive!!.teacherName)))
		    {
			    (tv_status.parent as View).setBackgroundResource(R.drawable.bg_sm_highlight)
			    tv_status.text = "授课中"
		    }
		    else
		    {
			    (tv_status.parent as View).setBackgroundResource(R.drawable.bg_sm_gray)
			    tv_status.text = "当前离线"
		    }
		    // When the avatar loads, the status label's own background and text are set again and
		    // the avatar is tinted. Offline gets zero saturation, which renders it grey.
		    x.image().bind(iv_teacher, FLive!!.teacher!!.Icon, FImageOptions, (object : Callback.CommonCallback<Drawable>
		    {
			    override fun onCancelled(cex: Callback.CancelledException)
			    {
			    }

			    override fun onError(ex: Throwable, isOnCallback: Boolean)
			    {
			    }

			    override fun onFinished()
			    {
			    }

			    override fun onSuccess(result: Drawable)
			    {
				    if ((FOnlineUser != null && FOnlineUser!!.contains(FLive!!.teacherName)))
				    {
					    tv_status.setBackgroundResource(R.drawable.bg_sm_highlight)
					    tv_status.text = "当前在线"
					    iv_teacher.colorFilter = onlineColorFilter
				    }
				    else
				    {
					    tv_status.setBackgroundResource(R.drawable.bg_sm_gray)
					    tv_status.text = "离线"
					    iv_teacher.colorFilter = offlineColorFilter
				    }
			    }
		    }))
	    }
	    (this.findViewById<View>(R.id.tv_online_users) as TextView).text = Html.fromHtml(String.format(getString(R.string.online_users), onlineStudentCount))
    }

    private fun startStudentTutor()
    {
	    val intent = Intent(this, HqStudentClassLiveActivity::class.java)
	    intent.putExtra("live", FLive!! as Serializable)
	    // Both class screens receive the same "live" and "self" extras and report back under
	    // REQUEST_CODE_ENTER_CLASS.
	    intent.putExtra("self", FSelf!! as Serializable)
	    startActivityForResult(intent, REQUEST_CODE_ENTER_CLASS)
    }

    private fun startTeacherTutor()
    {
	    val intent = Intent(this, HqTeacherClassLiveActivity::class.java)
	    intent.putExtra("live", FLive!!)
	    intent.putExtra("self", FSelf!! as Serializable)
	    startActivityForResult(intent, REQUEST_CODE_ENTER_CLASS)
    }

    private fun initEvent()
    {
	    btnStarttutor!!.setOnClickListener(BtnClickListener)
	    btnDelete!!.setOnClickListener(BtnClickListener)
	    btnEdit!!.setOnClickListener(BtnClickListener)
	    btnFinish!!.setOnClickListener(BtnClickListener)
    }

    /**
     * Builds a new filter on each access. Saturation 0 gives greyscale; saturation 1 leaves
     * colours unchanged.
     */
    private val offlineColorFilter: ColorMatrixColorFilter
	    get()
	    {
            val matrix = ColorMatrix().apply { setSaturation(0f) }
		    return ColorMatrixColorFilter(matrix)
	    }
    private val onlineColorFilter: ColorMatrixColorFilter
    get()
	    {
            val matrix = ColorMatrix().apply { setSaturation(1f) }
		    return ColorMatrixColorFilter(matrix)
	    }

    /**
     * Counts online users other than the teacher. For example, 5 names including teacherName give
     * 4, and 5 names without it give 5. A null list gives 0.
     */
    val onlineStudentCount: Int
    get()
	    {
		    var tutorStudentCount = 0
		    if ((FOnlineUser != null))
		    {
			    tutorStudentCount = if ((FOnlineUser!!.contains(FLive!!.teacherName)))
			    {
				    FOnlineUser!!.size - 1
			    }
			    else
			    {
				    FOnlineUser!!.size
			    }
		    }
		    return tutorStudentCount
	    }


    private fun InitOnlineUsers()
    {
	    // The error string is ignored. A null list resets FOnlineUser, so BindUser shows the
	    // teacher offline and 0 students.
	    HqLiveDataProvider.Instance!!.GetOnlineUsers(FLive!!.guid) { list: List<String>?, ex: String? ->
		    this@HqLiveDetailsActivity.FOnlineUser = list
		    this@HqLiveDetailsActivity.runOnUiThread {
			    BindUser()
		    }
	    }
    }

    private fun LoadTraces()
    {
	    // A non-empty result shows the header, formats each trace and replaces the adapter's
	    // contents. An empty or null result hides the header.
	    HqLiveDataProvider.Instance!!.GetLiveTrace(FLive!!.guid) { traces: List<HqClassTrace>?, ex: String? ->
		    if ((traces != null))
		    {
			    this@HqLiveDetailsActivity.runOnUiThread {
				    if ((traces.size > 0))
				    {
					    (this@HqLiveDetailsActivity.findViewById<View>(R.id.tv_trace_header) as View).visibility = View.VISIBLE

					    for (t in traces) {
						    this@HqLiveDetailsActivity.FormatTrace(t)
					    }

					    FAdapter?.Clear()
					    FAdapter?.AddItems(traces)
					    FAdapter?.notifyDataSetChanged()
				    }
				    else
				    {
					    (this@HqLiveDetailsActivity.findViewById<View>(R.id.tv_trace_header) as View).visibility = View.GONE
				    }
			    }
		    }
		    else
		    {
			    runOnUiThread { (this@HqLiveDetailsActivity.findViewById<View>(R.id.tv_trace_header) as View).visibility = View.GONE }
		    }
	    }
    }

    private var FAdapter: HqTraceAdapter? = null
    private var FOnlineUser: List<String>? = null
    private fun FormatTrace(trace: HqClassTrace)
    {
	    // Teacher rows get their message at once from the class's teacher. Other rows are filled
	    // when the user lookup answers, and the adapter is refreshed on the UI thread then, so
	    // those rows may update after the list first appears.
	    trace.isTeacher = trace.user == FLive?.teacherName
	    if(trace.isTeacher)
	    {
		    trace.message = ( FLive?.teacher?.let { it.NickName } + (trace.GetStatusDesc()+"了直播"))
	    } else {
		    HqClassDataProvider.Instance!!.GetUserByName(trace.user) { user: HqUserBase? -> trace.message = "${user?.NickName}${trace.GetStatusDesc()}了直播"; runOnUiThread { FAdapter?.notifyDataSetChanged() } }
	    }
    }

    private fun bindData()
    {
	    FSelf = HqLiveDataProvider.Instance!!.CurrUser
	    // Classes without a thumbnail show the R.mipmap.live resource.
	    if(TextUtils.isEmpty(FLive!!.getThumb()))
		    iconFile!!.setImageResource(R.mipmap.live)
	    else
	        x.image().bind(iconFile, FLive!!.getThumb(), FImageOptions)

	    findViewById<TextView>(R.id.tutor_name).text = FLive!!.name
	    findViewById<TextView>(R.id.tutor_desc).text = FLive!!.desc
	    // Expects beginTime and endTime as a date and a time separated by one space. The part
	    // before the space fills the date field and the part after fills the time fields.
	    findViewById<TextView>(R.id.tutor_date).text = FLive!!.beginTime?.split(" ")?.get(0)
	    findViewById<TextView>(R.id.tutor_begintime).text = FLive!!.beginTime?.split(" ")?.get(1)
	    findViewById<TextView>(R.id.tutor_endtime).text = FLive!!.endTime?.split(" ")?.get(1)
	    (this.findViewById<View>(R.id.tv_maxusers) as TextView).text = Html.fromHtml(String.format(getString(R.string.max_users), FLive!!.maxUsers.toString()))
	    // In type 2 the start button is hidden. Ready shows delete and edit, InProcess shows
	    // finish, and any other status makes none of them visible here.
	    when (FType)
	    {
		    2 ->
		    {
			    btnStarttutor!!.visibility = View.GONE
			    if (FLive!!.status == HqClassStatus.Ready)
			    {
				    (this.btnDelete as View).setVisibility(View.VISIBLE)
				    (this.btnEdit as View).setVisibility(View.VISIBLE)
			    }
			    else if (FLive!!.status == HqClassStatus.InProcess)
			    {
				    (this.btnFinish as View).setVisibility(View.VISIBLE)
			    }
		    }
	    }
	    // The first bind uses whatever online list is already held; InitOnlineUsers then fetches a
	    // fresh one and binds again.
	    BindUser()
	    InitOnlineUsers()
    }

    // user self define method end

    private fun ShowTeacherOrStudentUserInfo(user: HqUserBase, avarta: View, titleView: View)
    {
	    HqBaseActivityLauncher.ShowUserInfoActivity(this,user,avarta,titleView)
    }

    /**
     * Sets the toolbar before InitControls fills the views.
     */
    override fun SetupActivity()
    {
	    super.SetupActivity()
	    SetupActionbar(R.id.toolbar)
	    InitControls()
    }

    private fun deleteClass() {
	    // On success the caller gets RESULT_OK and this screen closes; on failure the returned
	    // message is shown as a toast.
	    HqLiveDataProvider.Instance!!.DeleteLive(FLive!!.guid) { b: Boolean?, s: String? ->
		    if (b == true) {
			    setResult(Activity.RESULT_OK)
			    finish()
		    } else Toast.makeText(this@HqLiveDetailsActivity, s, Toast.LENGTH_SHORT).show()
	    }
    }

    private fun finishLive() {
	    // Same outcome handling as deleteClass, but it ends the live class instead of deleting it.
	    HqLiveDataProvider.Instance!!.FinishLive(FLive!!.guid) { b: Boolean?, s: String? ->
		    if (b == true) {
			    setResult(Activity.RESULT_OK)
			    finish()
		    } else Toast.makeText(this@HqLiveDetailsActivity, s, Toast.LENGTH_SHORT).show()
	    }
    }

    override fun SetContentView()
    {
	    setContentView(R.layout.activity_live_details)
    }

    private var FLive: HqLive? = null
    /**
     * 0 means student mode and 2 shows the management actions; every other value enters the class
     * as the teacher.
     */
    private var FType = 0
    /**
     * Request codes that onActivityResult uses to tell edit results from class-screen results.
     */
    private var REQUEST_CODE_MODIFY_CLASS = 1290
    private var REQUEST_CODE_ENTER_CLASS = 1300
    // user logic end
}
