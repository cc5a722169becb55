/*
 * Collects homework settings (an end date, a sign-required switch, and the classes and students
 * picked on a separate selection screen). Tapping the select panel launches that screen with
 * REQUEST_ORG_USER, and onActivityResult feeds each returned object into OrgUserAdapter. The
 * adapter keeps classes and students in separate lists and mirrors them into one sectioned row
 * list with a header per group. The end date is kept as a Calendar in FTvEndTime's tag, which
 * InitControls sets and the date picker replaces. OnSettingCompleted reads that tag, the switch
 * and the adapter's lists, so InitControls must have run first.
 */
package com.talrara.apps.homework.fragments

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.talrara.apps.homework.R
import com.talrara.apps.homework.utils.HqHomeworkImageOptions
import com.talrara.heqia.base.HqObject
import com.talrara.heqia.base.HqOrganization
import com.talrara.heqia.base.HqUserBase
import com.talrara.heqia.utils.HqBaseActivityLauncher
import com.talrara.hqcommon.HqBaseFragmentV4
import com.chad.library.adapter.base.BaseViewHolder
import com.kyleduo.switchbutton.SwitchButton
import com.melnoto.drawingutils.QhBitmapUtils
import org.xutils.x
import java.text.SimpleDateFormat
import java.util.Calendar

class HqHomeworkSetttingFragment : HqBaseFragmentV4() {

    /**
     * The same code is passed when launching the selection screen and checked in onActivityResult,
     * so the two must stay equal.
     */
    val REQUEST_ORG_USER = 101
    var FDatePickerDialog: DatePickerDialog? = null

    var FRcyViewOrgUser: RecyclerView? = null
    var FAdapter: OrgUserAdapter? = null
    var FSwBtnNeedSign: SwitchButton? = null
    var FTvEndTime: TextView? = null

    override fun getViewResourceId(): Int {
        return R.layout.fragment_homework_setting
    }

    override fun InitControls(view: View) {
        FRcyViewOrgUser = view.findViewById<View>(R.id.rcyview_org_user) as RecyclerView
        FRcyViewOrgUser!!.layoutManager = LinearLayoutManager(context)

        FAdapter = OrgUserAdapter(context!!)
        FRcyViewOrgUser!!.adapter = FAdapter

        val pnlSelectOrgUser = view.findViewById<View>(R.id.pnl_select_org_user)
        pnlSelectOrgUser.setOnClickListener {
            HqBaseActivityLauncher.ShowSelectUserActivity(
                this, getString(R.string.select_class_and_student),
                1,
                REQUEST_ORG_USER)
        }

        FSwBtnNeedSign = view.findViewById<View>(R.id.swbtn_need_sign) as SwitchButton

        FTvEndTime = view.findViewById<View>(R.id.tv_endtime) as TextView
        val date = Calendar.getInstance()
        // SelectDate and OnSettingCompleted read the date back from this tag, while the label
        // shows only month and day, such as "03月15日".
        FTvEndTime!!.tag = date
        FTvEndTime!!.text = SimpleDateFormat("MM月dd日").format(date.time)
        val pnlEndTime = view.findViewById<View>(R.id.pnl_endtime)
        pnlEndTime.setOnClickListener { v -> SelectDate() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (REQUEST_ORG_USER == requestCode && Activity.RESULT_OK == resultCode) {
            val result = data!!.getSerializableExtra("result") as ArrayList<HqObject>
            if (result != null) {
                if (result.size > 0) {
                    for (objClazz in result) {
                        if (objClazz is HqUserBase) {
                            // Icons already holding "_128" are left as they are. Otherwise the
                            // whole string is lowercased and the extension suffixed, so "Face.PNG"
                            // becomes "face_128.png".
                            if (objClazz.Icon != null && !objClazz.Icon.contains("_128")) {
                                objClazz.Icon = objClazz.Icon.lowercase()
                                        .replace(".jpg", "_128.jpg")
                                        .replace(".png", "_128.png")
                            }
                        }
                        // AddItem ignores objects whose ID is already listed, so picking the same
                        // class or student twice adds no second row.
                        FAdapter!!.AddItem(objClazz)
                    }

                    // Refreshes the whole list once, after the batch is added, rather than per
                    // item.
                    FAdapter!!.notifyDataSetChanged()
                }
            }
        }
    }

    fun SelectDate() {
        // The picker opens on the date currently stored in the tag.
        val date = FTvEndTime!!.tag as Calendar
        val curYear = date.get(Calendar.YEAR)
        val curMonth = date.get(Calendar.MONTH)
        val curDate = date.get(Calendar.DATE)
        FDatePickerDialog = DatePickerDialog(
            context,
            DatePickerDialog.OnDateSetListener { view, year, month, date ->
                val nowDate = Calendar.getInstance()
                // Only year, month and day are replaced, so the time of day stays that of the
                // moment the date was picked.
                nowDate.set(year, month, date)
                FTvEndTime!!.tag = nowDate
                FTvEndTime!!.text = SimpleDateFormat("MM月dd日").format(nowDate.time)
                FDatePickerDialog!!.dismiss()
            },
            curYear, curMonth, curDate
        )

        FDatePickerDialog!!.show()
    }

    /**
     * The date is passed as year-month-day with hyphens. The two lists are the adapter's own
     * lists, not copies, so later removals in the adapter change them.
     */
    fun OnSettingCompleted(callback:((endTime:String, needSign:Boolean, orgs:ArrayList<HqOrganization>, users:ArrayList<HqUserBase>) -> Unit)) {
        val endTime = FTvEndTime!!.tag as Calendar
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        val endTimeStr = dateFormat.format(endTime.time)

        val needSign = FSwBtnNeedSign!!.isChecked

        callback(endTimeStr, needSign, FAdapter!!.orgs, FAdapter!!.users)
    }

    override fun OnBackKeyPressed(): Boolean {
        return false
    }

    override fun OnPermissionGranted(permission: String) {
    }

    /**
     * Rows are ordered as the class header, the classes, the student header, then the students. A
     * header exists only while its group is non-empty.
     */
    class OrgUserAdapter : com.chad.library.adapter.base.BaseSectionQuickAdapter<com.chad.library.adapter.base.entity.SectionEntity<HqObject>, com.chad.library.adapter.base.BaseViewHolder> {

        private var FContext: Context? = null
        private val FOrgs = ArrayList<HqOrganization>()
        private val FUsers = ArrayList<HqUserBase>()
        val orgs: ArrayList<HqOrganization>
            get() = FOrgs
        val users: ArrayList<HqUserBase>
            get() = FUsers
        var FHeaderTexts: Array<String> = arrayOf("班级", "学生")

        constructor(context: Context) : super(
                R.layout.item_org_user,
                R.layout.item_section_header,
                ArrayList<com.chad.library.adapter.base.entity.SectionEntity<HqObject>>()) {
            FContext = context
        }

        fun AddItem(item: HqObject) {
            if (item is HqOrganization) {
                if (FOrgs.find { org -> org.ID == item.ID } == null) {
                    // 如果没有任何班级，添加“班级”标题。
                    FOrgs.add(item)
                    if (data.find { i -> i.header == FHeaderTexts[0] } == null) {
                        data.add(0, OrgUserSectionEntity(FHeaderTexts[0]))
                    }
                    // The class header sits at index 0, so the classes fill indexes 1 to
                    // FOrgs.size. With two classes already listed, a third makes FOrgs.size 3 and
                    // is inserted at index 3, just before the student section.
                    data.add(FOrgs.size, OrgUserSectionEntity(item))
                }
            } else if (item is HqUserBase) {
                if (FUsers.find { user -> user.ID == item.ID } == null) {
                    FUsers.add(item)
                    // Classes are always inserted before index FOrgs.size + 1, so the student
                    // header and the students stay at the tail. Appending here keeps that order.
                    if (data.find { i -> i.header == FHeaderTexts[1] } == null) {
                        data.add(OrgUserSectionEntity(FHeaderTexts[1]))
                    }
                    data.add(OrgUserSectionEntity(item))
                }
            }
        }

        override fun convert(viewHolder: BaseViewHolder, entity: com.chad.library.adapter.base.entity.SectionEntity<HqObject>) {
            val obj = entity.t
            when (obj) {
                is HqOrganization -> {
                    viewHolder.setText(R.id.tv_name, obj.name)
                    viewHolder.setImageResource(R.id.iv_icon, R.mipmap.clazz)
                    // The divider is hidden on the last class. With two classes at positions 1 and
                    // 2, position 2 is not below 2.
                    viewHolder.setVisible(R.id.split, viewHolder.adapterPosition < FOrgs.size)
                }
                is HqUserBase -> {
                    viewHolder.setText(R.id.tv_name, obj.NickName)
                    if (obj.Icon == null || obj.Icon.isEmpty()) {
                        viewHolder.setImageBitmap(R.id.iv_icon, QhBitmapUtils.getBitmapByText(obj.NickName, true))
                    } else {
                        x.image()
                            .bind(viewHolder.getView<ImageView>(R.id.iv_icon), obj.Icon,
                                HqHomeworkImageOptions.getUserImageOptions())
                    }

                    // The divider is hidden only on the final row of the whole list, which is
                    // always the last student.
                    viewHolder.setVisible(R.id.split, viewHolder.adapterPosition < data.size - 1)
                }
            }
            val ivDel = viewHolder.getView<ImageView>(R.id.iv_del)
            ivDel.setOnClickListener {
                // The row is removed by its current position. Then, if the group is now empty, its
                // header goes too: the student header is the last row, and the class header is row
                // 0.
                remove(viewHolder.adapterPosition)

                if (obj is HqUserBase) {
                    FUsers.remove(obj)
                    if (FUsers.size == 0) {
                        remove(data.size - 1)
                    }
                } else {
                    FOrgs.remove(obj)
                    if (FOrgs.size == 0) {
                        remove(0)
                    }
                }

                notifyDataSetChanged()
            }
        }

        override fun convertHead(helper: BaseViewHolder?, item: com.chad.library.adapter.base.entity.SectionEntity<HqObject>?) {
            // Sets the text of header rows only. Item rows are bound in convert.
            helper!!.setText(R.id.tv_header, item!!.header)
        }

        /**
         * The object constructor makes an item row, and the string constructor makes a header row
         * with that title.
         */
        open class OrgUserSectionEntity : com.chad.library.adapter.base.entity.SectionEntity<HqObject> {
            constructor(clazz: HqObject) : super(clazz)
            constructor(header: String) : super(true, header)
        }
    }
}
