/*
 * Shows one author's profile header and the list of that author's coursewares. The author comes in
 * as a Serializable "user" extra. If the extra is missing, the activity shows a toast and closes.
 * The list fragment is built from the author's ID, and tapping an item opens
 * HqCourseWareDetailsActivity with that courseware.
 */
package com.talrara.heqia.courseware

import android.content.Intent
import android.support.v7.widget.Toolbar
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.talrara.heqia.base.HqUserBase
import com.talrara.heqia.courseware.fragments.HqUserCourseWareListFragment
import com.talrara.hqcommon.HqBaseActivity
import org.xutils.image.ImageOptions
import org.xutils.x

class HqUserCourseWareListActivity : HqBaseActivity() {

    private var FAuthor:HqUserBase? = null

    override fun SetContentView() {
        setContentView(R.layout.activity_user_course_ware_list)
    }

    override fun SetupActivity() {
        super.SetupActivity()
        InitControls()
    }

    fun InitControls()
    {
        // The nullable cast lets a missing extra fall through to the check below; an extra of
        // another type would throw ClassCastException instead.
        FAuthor = intent.getSerializableExtra("user") as HqUserBase?
        if (FAuthor == null)
        {
            Toast.makeText(this, "参数错误,没有获取到用户信息", Toast.LENGTH_SHORT).show()
            finish()
            // finish() does not stop this method, so the return keeps the later FAuthor!! calls
            // from throwing.
            return
        }

        setSupportActionBar(findViewById(R.id.toolbar) as Toolbar)
        supportActionBar!!.title = ""

        // The nickname followed by 作品 is used for both the toolbar title and the header.
        val title = "${FAuthor!!.NickName}作品"
        (findViewById(R.id.tv_title) as TextView).text = title
        (findViewById(R.id.tv_header) as TextView).text = title

        // xUtils loads the Icon address into the view and crops it to a circle.
        val imageOpt = ImageOptions.Builder().setCircular(true).build()
        x.image().bind(findViewById(R.id.usericon) as ImageView,FAuthor!!.Icon,imageOpt)
        (findViewById(R.id.tv_author) as TextView).text = FAuthor!!.NickName
        (findViewById(R.id.tv_author_title) as TextView).text = FAuthor!!.BusinessTitle
        (findViewById(R.id.tv_author_desc) as TextView).text = FAuthor!!.Memo

        val trans = supportFragmentManager.beginTransaction()
        val fragment = HqUserCourseWareListFragment(FAuthor!!.ID)
        // Each tap starts a new details screen, passing the clicked courseware as the "courseware"
        // extra.
        fragment.onCourseItemClicked = {
            cw ->
            val  intent =  Intent(this,HqCourseWareDetailsActivity::class.java)
            intent.putExtra("courseware",cw)
            startActivity(intent)
        }
        trans.replace(R.id.fragment,fragment)
        trans.commit()

    }

}
