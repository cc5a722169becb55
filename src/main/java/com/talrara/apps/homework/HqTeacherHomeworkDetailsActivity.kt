/*
 * Shows one homework to a teacher and splits its students into two grids of five columns: a done
 * grid and a not-done grid. SetupActivity reads the homework from the intent and builds both
 * grids. LoadData then gets a map of user id to feedback value from the data provider and loads
 * each group's student records in separate callbacks, pushing them to the adapters on the UI
 * thread. FSetChecked holds the ids of checked students. It decides both the cover overlay and
 * what a tap on the done grid opens, and it grows when the check screen returns successfully.
 */
package com.talrara.apps.homework

import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talrara.apps.homework.classes.HqHomeWork
import com.talrara.apps.homework.classes.HqHomeworkDataProvider
import com.talrara.apps.homework.classes.HqStudent
import com.talrara.apps.homework.utils.HqHomeworkColorUtils
import com.talrara.apps.homework.utils.HqHomeworkImageOptions
import com.talrara.apps.homework.utils.HqHomeworkLauncher
import com.talrara.heqia.base.HqUserBase
import com.talrara.hqcommon.HqBackableActivity
import com.melnoto.drawingutils.QhBitmapUtils

import org.xutils.x

class HqTeacherHomeworkDetailsActivity : HqBackableActivity() {
    protected override fun SetContentView() {
        setContentView(R.layout.activity_homework_details)
    }

    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The child screen's result code is passed on to this screen's caller whatever it is, so
        // the caller can see that a check happened.
        setResult(resultCode)
        if ((RESULT_OK == resultCode) && (null != data))
        {
            val userId = data.getStringExtra("userId");
            // Adding the id to the set and then to the adapter keeps later taps on that student
            // opening the checked view instead of the check screen.
            FSetChecked.add(userId)
            FAdapterDone!!.SetChecked(userId)
        }
    }

    protected override fun SetupActivity() {
        super.SetupActivity()
        SetupActionbar(R.id.toolbar)
        InitMaterialStatusBar(ContextCompat.getColor(this, R.color.colorPrimaryRed))

        val work = intent.getSerializableExtra("homework") as HqHomeWork
        FHomework = work

        // InitControls reads FHomework, so it must run after the homework is taken from the
        // intent.
        InitControls()

        // Without a provider neither LoadData nor the student lookups can run, so the screen
        // closes before any data request.
        if (null == HqHomeworkDataProvider.Instance) {
            Log.e("TeacherHomeworkDetails", "HqHomeworkDataProvider.Instance == null")
            finish()
            return
        }

        LoadData()
    }

    fun InitControls() {
        val ivThumb = findViewById<View>(R.id.iv_thumb)
        ivThumb.setBackgroundColor(HqHomeworkColorUtils.getRandomColor(FHomework!!.name))

        val tvName = findViewById(R.id.tv_name) as TextView
        tvName.text = FHomework!!.name

        FGridViewDone = findViewById(R.id.rcyc_done) as RecyclerView
        FGridViewDone!!.layoutManager = GridLayoutManager(this, 5)
        FAdapterDone = UserAdapter()
        // Only the done grid gets a click listener; students in the not-done grid cannot be opened
        // from here.
        FAdapterDone!!.setOnItemClickListener(object: BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(
                    adapter: BaseQuickAdapter<Any, BaseViewHolder>,
                    view: View,
                    position: Int) {
                val user = adapter.getItem(position) as HqUserBase

                // Ids are compared as strings because FSetChecked stores the string keys from the
                // feedback map.
                if (FSetChecked.contains(user.ID.toString())) {
                    // 查看已检查作业
                    HqHomeworkLauncher.ShowCheckedHomeworkViewActivity(
                            this@HqTeacherHomeworkDetailsActivity,
                            FHomework!!,
                            user.ID.toString())
                } else {
                    // 检查作业
                    HqHomeworkLauncher.ShowCheckHomeworkActivity(
                            this@HqTeacherHomeworkDetailsActivity,
                            FHomework!!.ID,
                            user.ID.toString(),
                            REQUEST_CODE_CHECK)
                }
            }
        })
        FGridViewDone!!.adapter = FAdapterDone

        FGridViewNotDone = findViewById(R.id.rcyc_not_done) as RecyclerView
        FGridViewNotDone!!.layoutManager = GridLayoutManager(this, 5)
        FAdapterNotDone = UserAdapter()
        FGridViewNotDone!!.adapter = FAdapterNotDone
    }

    fun LoadData() {
        HqHomeworkDataProvider.Instance!!.GetFeedBackByWork(FHomework!!.ID, { feedbacks, err ->
            if (!err.isNullOrEmpty() || null == feedbacks){
                Toast.makeText(this, err, Toast.LENGTH_SHORT).show()
                return@GetFeedBackByWork
            }

            // A feedback value of 1 or more means checked. For example, {"a":2,"b":0,"c":-1} marks
            // "a" checked, sends "a,b" to LoadDoneUsers and sends "c" to LoadNotDoneUsers.
            val userIdChecked = feedbacks.filter { it.value >= 1 }
            // add to set
            userIdChecked.forEach { FSetChecked.add(it.key) }

            val userIdAll = feedbacks.filterValues  { it >= 0 }.keys.joinToString(",")
            // An empty id list skips the request, so a grid with no students stays empty.
            if (userIdAll.isNotEmpty())
                LoadDoneUsers(userIdAll)

            val userIdNotDone = feedbacks.filterValues  { it == -1 }.keys.joinToString(",")
            if (userIdNotDone.isNotEmpty())
                LoadNotDoneUsers(userIdNotDone)
        })
    }

    fun LoadDoneUsers(userIds: String) {
        HqHomeworkDataProvider.Instance!!.GetStudentsByIds(userIds) { students, err ->
            if (!err.isNullOrEmpty() || null == students){
                runOnUiThread { Toast.makeText(this, err, Toast.LENGTH_SHORT).show() }
                return@GetStudentsByIds
            }

            // Status 1 draws the checked cover and 0 leaves it off, matching the set filled in
            // LoadData.
            students.forEach { it.workStatus =
                    if (FSetChecked.contains(it.ID.toString()))
                        1
                    else
                        0
            }

            if (students.size > 1)
                // An ascending sort puts unchecked students (0) before checked ones (1), so the
                // work still to check comes first.
                students.sortBy { it.workStatus }

            runOnUiThread {
                FAdapterDone!!.AddAll(students)
                FAdapterDone!!.notifyDataSetChanged()
            }
        }
    }

    fun LoadNotDoneUsers(userIds: String) {
        HqHomeworkDataProvider.Instance!!.GetStudentsByIds(userIds) { students, err ->
            if (!err.isNullOrEmpty() || null == students){
                runOnUiThread { Toast.makeText(this, err, Toast.LENGTH_SHORT).show() }
                return@GetStudentsByIds
            }
            // Status -1 never equals 1, so not-done students are drawn without the checked cover.
            students.forEach { it.workStatus = -1 }
            runOnUiThread {
                FAdapterNotDone!!.AddAll(students)
                FAdapterNotDone!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * Sent with the check screen request so the returning result can be tied to it.
     */
    val REQUEST_CODE_CHECK = 101

    var FHomework: HqHomeWork? = null

    var FGridViewDone: RecyclerView? = null
    var FAdapterDone: UserAdapter? = null
    var FGridViewNotDone: RecyclerView? = null
    var FAdapterNotDone: UserAdapter? = null
    /**
     * Holds student ids as strings.
     */
    var FSetChecked = HashSet<String>()

    class UserAdapter: BaseQuickAdapter<HqStudent, BaseViewHolder>(
        R.layout.item_homework_user)
    {
        // If no student matches the id, nothing is marked, but the list is still re-sorted and
        // redrawn.
        fun SetChecked(userId: String) {
            val student = data.firstOrNull { it.ID.toString() == userId }
            if (null != student)
                student.workStatus = 1

            if (data.size > 1)
                // The same ascending sort as LoadDoneUsers moves the newly checked student behind
                // the unchecked ones.
                data.sortBy { it.workStatus }

            notifyDataSetChanged()
        }

        override fun convert(holder: BaseViewHolder, user: HqStudent) {
            holder.setText(R.id.tv_name, user.NickName)

            val icon = user.Icon
            // With no icon URL, an avatar bitmap is drawn from the nickname text. Otherwise the
            // thumbnail is loaded through xUtils with the shared user image options.
            if (null == icon || icon.isEmpty()) {
                holder.setImageBitmap(R.id.iv_icon,
                    QhBitmapUtils.getBitmapByText(user.NickName, true))
            } else {
                x.image().bind(holder.getView<ImageView>(R.id.iv_icon),
                        user.getThumbIcon(), HqHomeworkImageOptions.getUserImageOptions())
            }

            holder.setVisible(R.id.iv_cover, user.workStatus == 1);
        }

        fun AddAll(users: ArrayList<HqStudent>) {
            // Appends without clearing or redrawing; callers call notifyDataSetChanged themselves.
            data.addAll(users)
        }
    }
}
