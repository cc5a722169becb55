/*
 * Hosts a single personal course-ware list fragment that fills the frag_courselist container,
 * whose toolbar back button closes the activity. SetupActivity initialises HqCourseDataProvider
 * and then creates the fragment and wires its callbacks. Adding a course runs the new-course
 * dialog and hands creation to HqCwActivityLauncher with CODE_CREATE_COURSE. Opening an item
 * starts the details screen for a result, and a RESULT_OK return from either refreshes the list.
 */
package com.talrara.heqia.courseware

import android.app.Activity
import android.content.Intent

import com.talrara.heqia.courseware.classes.HqCourseDataProvider
import com.talrara.heqia.courseware.classes.HqCourseWare
import com.talrara.heqia.courseware.fragments.HqMyCourseWareListFragment
import com.talrara.heqia.courseware.utils.HqCwActivityLauncher
import com.talrara.hqcommon.HqAppActivity

import java.io.Serializable

class HqCourseWareMakeActivity : HqAppActivity() {
    override fun SetContentView() {
        setContentView(R.layout.activity_course_ware_make)
    }
    internal val CODE_CREATE_COURSE=100;
    private val CODE_SHOW_COURSE=101;

    /**
     * Null until InitControls runs; RefreshFragment and the callbacks assume it has been set.
     */
    private var FMyCourseWareListFragment:HqMyCourseWareListFragment ?= null

    private fun InitControls(){
        FMyCourseWareListFragment = HqMyCourseWareListFragment()
        // commit() is asynchronous, so the fragment is attached later, but its callbacks are
        // assigned right away.
        supportFragmentManager.beginTransaction().replace(R.id.frag_courselist,FMyCourseWareListFragment!!).commit()
        FMyCourseWareListFragment!!.OnToolBarBackClick = (fun(){
            finish()
        })
        FMyCourseWareListFragment!!.OnAddNewCourseBtnClick = (fun(){
            HqCwActivityLauncher.ShowNewCourseWareDialog(this,fun(aTitle:String,aGrade:String,aSubject:String){
                HqCwActivityLauncher.CreateNewCourseWare(this,aTitle,aGrade,aSubject,CODE_CREATE_COURSE)
            })
        })
        FMyCourseWareListFragment!!.OnCourseItemClicked = (fun(cw:HqCourseWare){
            ShowCourseWare(cw)
        })
    }

    private fun RefreshFragment(){
        FMyCourseWareListFragment!!.Refresh()
    }

    private fun InitClassDataProvider(){
        HqCourseDataProvider.Init(FServerUrl,FApiKey)
    }

    private fun ShowCourseWare(aCw:HqCourseWare){
        val RIntent = Intent(this,HqCourseWareDetailsActivity::class.java)
        // A missing author is filled in with the provider's current user, changing the passed
        // object.
        if(aCw.author==null){
            aCw.author = HqCourseDataProvider.instance!!.currUser
        }

        RIntent.putExtra("courseware",aCw as Serializable)
        startActivityForResult(RIntent,CODE_SHOW_COURSE)
    }

    override fun SetupActivity() {
        super.SetupActivity()
        InitClassDataProvider()
        InitControls()
    }

    override fun onActivityResult(x: Int, y: Int, d: Intent?) {
        // Refreshes only on RESULT_OK for either request code, before the base class handles the
        // result.
        if(x == CODE_CREATE_COURSE){
            if(y==Activity.RESULT_OK){
                RefreshFragment()
            }
        }else if(x== CODE_SHOW_COURSE){
            if(y==Activity.RESULT_OK){
                RefreshFragment()
            }
        }
        super.onActivityResult(x, y, d)
    }

}
