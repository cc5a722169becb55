/*
 * Lets an admin pick one teacher and a student count for a live class, writing both straight into
 * a shared HqLive. The HqLive comes from the constructor callback and also rides in the arguments
 * bundle, from which setArguments reloads it. InitControls binds the views and sets up the number
 * picker, which writes maxUsers on every change. Clicks on the add panel or edit icon open a user
 * picker. onActivityResult stores the first returned user as teacher and redraws, and setClass
 * lets the host refuse to move on while no teacher is set.
 */
package com.talrara.classroom.admin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast

import com.talrara.classroom.R
import com.talrara.classroom.classes.HqLive
import com.talrara.heqia.base.HqUserBase
import com.talrara.heqia.utils.HqBaseActivityLauncher
import com.talrara.hqcommon.HqBaseFragmentV4

import org.xutils.image.ImageOptions
import org.xutils.x

/**
 * 管理员选择老师和学生人数
 */
class HqLiveBuildUserFragment(callback : ()-> HqLive) : HqBaseFragmentV4() {

    private lateinit var pnlAddTeacher: LinearLayout
    private lateinit var tvLblTeacher: TextView
    private lateinit var ivEditTeacher: ImageView
    private lateinit var pnlInfoTeacher: LinearLayout
    private lateinit var ivTeacher: ImageView
    private lateinit var tvTeacher: TextView
    private lateinit var numberPicker: NumberPicker

    /**
     * Index 0 is the prompt shown while no teacher is set and is also the title passed to the
     * picker; index 1 is the label once a teacher is chosen.
     */
    private var lblTeacher = arrayOf("选择教师","教师")
    /**
     * Request code that onActivityResult matches to recognise the teacher picker's answer.
     */
    private val REQUEST_TEACHER = 1000

    /**
     * Avatar options: head_round is shown while loading and on failure, and the image is cropped
     * to a circle.
     */
    val options: ImageOptions = ImageOptions.Builder()
            .setLoadingDrawableId(R.mipmap.head_round)
            .setFailureDrawableId(R.mipmap.head_round)
            .setUseMemCache(true)
            .setCircular(true)
            .setIgnoreGif(false)
            .build()

    /**
     * Shared by both views. The edit icon toggles: with a teacher set it clears the teacher and
     * redraws, otherwise it opens the same picker as the add panel.
     */
    val PanelClickListener: (View) -> Unit = {view: View ->
        when (view) {
            pnlAddTeacher->{
                HqBaseActivityLauncher.ShowSelectUserActivity(this,lblTeacher[0],2,REQUEST_TEACHER)
            }
            ivEditTeacher->{
                if (FLive.teacher != null) {
                    FLive.teacher = null
                    InitTeacherView()
                }else{
                    HqBaseActivityLauncher.ShowSelectUserActivity(this,lblTeacher[0],2,REQUEST_TEACHER)
                }
            }
        }
    }

    private var FLive : HqLive

    /**
     * The fragment reads and writes through the HqLive returned here, once at construction, so the
     * callback must already return a set value when the fragment is built. The live also travels in
     * the arguments, so a fragment the system recreates (after a turn or a restore) gets it back
     * through the no-argument constructor.
     */
    init {
        title = "选择教师和学生数量"
        FLive = callback()
        val args = Bundle()
        args.putSerializable("class", FLive)
        arguments = args
    }

    /**
     * Used when the system recreates the fragment; the HqLive made here is replaced by the saved
     * one as soon as setArguments receives the restored bundle.
     */
    constructor() : this({ HqLive() })

    /**
     * Also runs from the init block, so every assignment of arguments reloads FLive from the key
     * "class".
     */
    override fun setArguments(args: Bundle?) {
        super.setArguments(args)
        if (args != null) {
            FLive = args.getSerializable("class") as HqLive
        }
    }

    override fun getViewResourceId(): Int = R.layout.fragment_live_build_user

    override fun InitControls(view: View) {
        pnlAddTeacher = view.findViewById(R.id.pnl_add_teacher)
        tvLblTeacher = view.findViewById(R.id.tv_lbl_teacher)
        ivEditTeacher = view.findViewById(R.id.iv_edit_teacher)
        pnlInfoTeacher = view.findViewById(R.id.pnl_info_teacher)
        ivTeacher = view.findViewById(R.id.iv_teacher)
        tvTeacher = view.findViewById(R.id.tv_teacher)
        numberPicker = view.findViewById(R.id.number_picker)
        // The student count ranges from 1 to 30 and starts at the live's current maxUsers; each
        // change goes straight into FLive, so no separate save step exists here.
        numberPicker.maxValue = 30
        numberPicker.minValue = 1
        numberPicker.value = FLive.maxUsers
        numberPicker.setOnValueChangedListener { picker, oldVal, newVal -> FLive.maxUsers = newVal }
        InitEvent()
    }

    fun InitEvent() {
        pnlAddTeacher.setOnClickListener(PanelClickListener)
        ivEditTeacher.setOnClickListener(PanelClickListener)
    }

    /**
     * Redraws from FLive.teacher: with none it shows the prompt and hides the info panel,
     * otherwise it shows the name and binds Icon into the round avatar.
     */
    fun InitTeacherView(){
        if (FLive != null){
            if (FLive.teacher == null){
                tvLblTeacher.text = lblTeacher[0]
                pnlInfoTeacher.visibility = View.GONE
            }else{
                tvLblTeacher.text = lblTeacher[1]
                pnlInfoTeacher.visibility = View.VISIBLE
                tvTeacher.text = FLive.teacher!!.Name

                x.image().bind(ivTeacher,FLive.teacher!!.Icon,options)
            }
        }

    }

    override fun OnBackKeyPressed(): Boolean {
        return false
    }

    override fun OnPermissionGranted(permission: String) {

    }

    /**
     * Keeps the teacher area in step with FLive whenever the base class reports this fragment as
     * active.
     */
    override fun OnActivated() {
        InitTeacherView()
    }

    /**
     * Only an OK result for REQUEST_TEACHER is handled. The "result" extra is a list, and only its
     * first entry becomes the teacher, so an empty list leaves the current teacher unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        when(resultCode){
            Activity.RESULT_OK->{
                when (requestCode){
                    REQUEST_TEACHER ->{
                        val list = intent!!.getSerializableExtra("result") as ArrayList<*>
                        if (list != null && list.size > 0) {
                            FLive.teacher = list[0] as HqUserBase
                            InitTeacherView()
                        }
                    }
                }
            }
        }
    }

    /**
     * Gate for the host before moving on: returns false with a toast while no teacher is chosen,
     * true otherwise; maxUsers is not checked because the picker keeps it in range.
     */
    fun setClass(): Boolean {
        if (FLive.teacher == null){
            Toast.makeText(context,"请选择教师",Toast.LENGTH_SHORT).show()
            return false
        }

        return true
    }
}
