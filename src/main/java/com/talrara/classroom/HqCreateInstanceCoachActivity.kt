/*
 * Lets a coach name a class, pick students and send a class creation request, then returns the
 * saved class number to the caller as a file URI. SetupActivity reads the "otheruser" extra, wires
 * the student list view and asks for the platform service asynchronously. When the service
 * arrives, PlatFormServiceInited enables the create menu and adds the named user to the list. The
 * create menu item runs CreateCoachRequest, which needs both the service and the list, and the
 * menu stays disabled until the service is ready or while a request is running. Students picked on
 * the selection screen come back through onActivityResult.
 */
package com.talrara.classroom

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.talrara.classroom.classes.HqClassDataProvider
import com.talrara.classroom.control.HqCoachSelectUserView
import com.talrara.heqia.HqActions
import com.talrara.heqia.HqServiceManager
import com.talrara.heqia.base.HqObject
import com.talrara.heqia.base.HqUserBase
import com.talrara.heqia.base.IHqPlatformCore
import com.talrara.heqia.base.IHqUserInfoProvider
import com.talrara.heqia.utils.HqBaseActivityLauncher
import com.talrara.hqcommon.HqAppActivity
import com.zenritec.ZodiacUtils
import com.melnoto.drawingutils.QhUIUtils
import com.melnoto.fileutils.QhUriUtils

import java.io.File

/**
 * 教练版课程创建界面
 */
class HqCreateInstanceCoachActivity : HqAppActivity() {

    /**
     * Records that the service is ready, so a menu built later in onCreateOptionsMenu starts with
     * the matching enabled state; the menu and the service callback can arrive in either order.
     */
    private var FPlatFormInited = false
    /**
     * Name taken from the "otheruser" extra and empty when there is none; this user is added once
     * the service is ready, cannot be removed from the list, and is skipped when selected users
     * are added.
     */
    var FOherUser: String = ""
    /**
     * Set only by the service callback and null until then.
     */
    private var FPlatformService : IHqPlatformCore?= null

    /**
     * Disabled until the service is ready and while a creation request is running.
     */
    var FCreateMenu : MenuItem? = null
    var FUserListView : HqCoachSelectUserView? = null

    /**
     * 用于显示等待的视图，默认可见性为GONE
     */
    var FProgressBar : View? = null

    /**
     * 创建课程的网络请求
     */
    private fun CreateCoachRequest(className : String) {

        // An empty class name stops here with a toast, before anything is sent.
        if (TextUtils.isEmpty(className)) {
            Toast.makeText(this, this.getString(R.string.class_name_required), Toast.LENGTH_SHORT).show()
            return
        }

        // Only a count above MaxUsers is rejected; for example, with MaxUsers 3 a fourth student
        // fails, while exactly 3 passes.
        if (FUserListView!!.GetUserCount() > FUserListView!!.MaxUsers) {
            Toast.makeText(this, this.getString(R.string.select_max, FUserListView!!.MaxUsers), Toast.LENGTH_SHORT).show()
            return
        }

        // The tutor is the current platform user, which requires the service that enables the
        // menu.
        val tutor = FPlatformService!!.GetCurrUser().Name
        // Selected names are joined with commas, so users "a" and "b" become "a,b".
        val users = FUserListView!!.GetAllUsers().joinToString (",", transform = {
            user -> "" + user.Name
        })

        // Disabling the menu blocks a second request while this one is waiting.
        FCreateMenu!!.isEnabled = false
        if (FProgressBar != null) {
            FProgressBar!!.visibility = View.VISIBLE
        }

        // The class starts now and ends 60 * 60 * 1000 ms (one hour) later, both formatted in the
        // device's default time zone; the description is "name, tutor".
        HqClassDataProvider.getInstance()!!.CreateCoache(tutor, users,
                ZodiacUtils.Companion.formatTime(System.currentTimeMillis(), ZodiacUtils.getDateFormat(), java.util.TimeZone.getDefault()),
                ZodiacUtils.Companion.formatTime(System.currentTimeMillis() + 60 * 60 * 1000, ZodiacUtils.getDateFormat(), java.util.TimeZone.getDefault()),
                className,
                """$className, $tutor""",
                fun(instance : Int?, err : String?) {

                    // The callback may run off the UI thread, so the view changes are posted to
                    // FHandler; the menu is re-enabled whether or not creation succeeded.
                    this.FHandler.post {
                        if (FProgressBar != null) {
                            FProgressBar!!.visibility = View.GONE
                        }
                        FCreateMenu!!.isEnabled = true
                    }

                    // Only a positive instance number counts as success; null, zero or negative
                    // shows err instead.
                    if (instance != null && instance > 0) {

                        // 创建一个文件记录创建的课程编号
                        val folder = File("""${Environment.getExternalStorageDirectory()}/talrara/heqia/class""")

                        if (!folder.exists()) {
                            folder.mkdirs()
                        }

                        // Separator characters become '_' so the class name stays a single file
                        // name, e.g. "a/b" gives "a_b.coachinfo"; writeText replaces any earlier
                        // file with that name.
                        val file = File(folder, """${className.replace(File.separatorChar, '_')}.coachinfo""")
                        file.writeText("$instance")

                        // The file is exposed through a FileProvider URI and set as the result
                        // data, so the caller can read the class number.
                        val uri = QhUriUtils.GetUriForFileByFileProvider(this, file)

                        // The intent that started this screen is reused as the result intent.
                        intent.data = uri
                        setResult(Activity.RESULT_OK, intent)
                        this.finish()
                        return
                    }
                    else {
                        // The error toast is posted because the callback thread may not be the UI
                        // thread.
                        this.FHandler.post {
                            Toast.makeText(this, err, Toast.LENGTH_LONG).show()
                        }
                    }
                }
        )
    }

    /**
     * 覆写基类的SetContentView方法
     */
    override fun SetContentView() {
        this.setContentView(R.layout.activity_create_instance_coach)
    }

    /**
     * 覆写父类的初始化方法，此处使用它初始化界面视图
     */
    override fun SetupActivity() {
        super.SetupActivity()
        this.SetupActionbar(R.id.toolbar)
        // The data provider gets the server URL and key here, before any CreateCoache call can
        // happen.
        HqClassDataProvider.Init(FServerUrl, FApiKey)

        val users = this.intent.getStringExtra("otheruser")

        if (users != null)
            FOherUser = users

        FUserListView = findViewById(R.id.userlist)
        // The select bar opens the user picker with REQUEST_CODE_SELECTUSER, so the picked users
        // return through onActivityResult.
        FUserListView!!.OnSelectBarClick = {
            HqBaseActivityLauncher.Companion.ShowSelectUserActivity(this, this.getString(R.string.please_select), 3, REQUEST_CODE_SELECTUSER)
        }

        // Removal is refused only for the user whose name equals FOherUser.
        FUserListView!!.OnRequestCanRemove = {
            (it.Name != FOherUser)
        }

        /**
         * 显示教练能选择的最大的学生数
         */
        val hint = findViewById<TextView>(R.id.tv_hint)
        hint.text = this.getString(R.string.select_max, FUserListView!!.MaxUsers)

        // The progress view is hidden at start and shown only while a request runs.
        FProgressBar = findViewById(R.id.progressbar)
        if (FProgressBar != null) {
            FProgressBar!!.visibility = View.GONE
        }

        // The service arrives later through this callback, which stores it before calling
        // PlatFormServiceInited.
        HqServiceManager.Instance!!.GetService(
                this,
                HqActions.HEQIA_PLATFORM_SERVICE,
                IHqPlatformCore::class.java,
                fun(service : IHqPlatformCore) {
                    FPlatformService = service
                    PlatFormServiceInited()
                }
        )
    }

    /**
     * 重写触摸事件，隐藏键盘
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // The keyboard is hidden only on ACTION_DOWN; the event is still dispatched normally.
        if (ev != null && ev.action == MotionEvent.ACTION_DOWN) {
            QhUIUtils.HideKeyboard(ev, currentFocus, this)
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * 重写界面返回请求
     */
    override fun onActivityResult(requestCode: Int, rscode: Int, data: Intent?) {

        // Only successful results from the user picker are handled here.
        if (rscode == Activity.RESULT_OK && data != null && requestCode == REQUEST_CODE_SELECTUSER) {
            val selectusers = data.getSerializableExtra("result")
            if (selectusers != null) {
                this.runOnUiThread {
                    val users = ArrayList<HqUserBase>()
                    (selectusers as ArrayList<HqObject>).forEach {
                        // Non-user objects, users already listed and FOherUser are skipped;
                        // picking the other user plus one new student adds only the new student.
                        if (it !is HqUserBase ||
                                FUserListView!!.Contains(it) ||
                                FOherUser == it.Name) {
                            return@forEach
                        }

                        users.add(it)
                    }
                    FUserListView!!.AddUsers(users)
                }
            }
        }
        super.onActivityResult(requestCode, rscode, data)
    }

    /**
     * 初始化系统菜单，各种菜单功能在菜单项关联的函数中实现
     * @param menu ： 底层回调用于填充的菜单视图
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        if (menu != null) {
            // Item id 1 is the id that onOptionsItemSelected checks.
            FCreateMenu = menu.add(0,1,0,R.string.createclass)
            FCreateMenu!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            // Follows FPlatFormInited, because this menu may be built before or after the service
            // arrives.
            FCreateMenu!!.isEnabled = FPlatFormInited
        }

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * 平台服务初始化完成，启用创建菜单并加载指定的用户
     */
    private fun PlatFormServiceInited() {

        FPlatFormInited = true
        this.FHandler.post {
            // If the menu does not exist yet, onCreateOptionsMenu reads FPlatFormInited instead.
            if (FCreateMenu != null)
                FCreateMenu!!.isEnabled = true
        }

        // Looks up FOherUser by name; a non-null user is added to the list on the UI thread.
        FPlatformService!!.GetUserByName(FOherUser, object : IHqUserInfoProvider.Stub() {

            override fun OnGetUser(user: HqUserBase?) {
                if (user != null) {
                    this@HqCreateInstanceCoachActivity.runOnUiThread {
                        FUserListView!!.AddUsers(listOf(user))
                    }
                }
            }
        })
    }

    /**
     * 重写菜单选中，这里针对创建课程菜单项进行操作
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            when(item.itemId) {
                1//创建课程
                -> {
                    // The class name is read from the edit text at the moment of the click.
                    CreateCoachRequest(findViewById<EditText>(R.id.et_classname).text.toString())
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The same code is passed to the picker launch and checked in onActivityResult.
     */
    private val REQUEST_CODE_SELECTUSER = 1000
}
