/*
 * Shows a form for a live class's name, description and start and end date and time, fills it from
 * an HqLive, and writes the entered values back into that same object once they pass checks.
 * InitControls binds the six fields, then fills them and sets up the pickers, so it must run
 * before ValidateInput or setClass. Date and time fields can only be changed through picker
 * dialogs, which write yyyy-MM-dd and HH:mm text. setClass runs ValidateInput, which leaves its
 * message in ErrorMsg for the toast on failure, and on success copies the fields into FLive.
 */
package com.talrara.classroom.admin

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.talrara.classroom.R
import com.talrara.classroom.classes.HqLive
import com.talrara.hqcommon.HqBaseFragmentV4
import com.melnoto.fileutils.QhDateUtils
import java.util.Date

/**
 * The callback runs once, at construction, so later changes to what it returns are not seen here.
 * The live also travels in the arguments, so a fragment the system recreates (after a turn or a
 * restore) gets it back through the no-argument constructor.
 */
class HqLiveBuildInfoFragment(callback: () -> HqLive) : HqBaseFragmentV4() {
    private lateinit var FEtName: EditText
    private lateinit var FEtDesc: EditText
    private lateinit var FEtStartDate: EditText
    private lateinit var FEtEndDate: EditText
    private lateinit var FEtStartTime: EditText
    private lateinit var FEtEndTime: EditText
    /**
     * Set from the callback in init, then replaced by setArguments whenever a bundle is given;
     * setClass changes this object in place.
     */
    private var FLive: HqLive?= null
    /**
     * Message from the last failed check, cleared at the start of each ValidateInput.
     */
    private var ErrorMsg = ""

    init {
        title = "课程信息"
        FLive = callback()
        val args = Bundle()
        // The "class" key is what setArguments reads back.
        args.putSerializable("class", FLive)
        arguments = args
    }

    constructor() : this({ HqLive() })

    /**
     * The arguments assignment in init also goes through this override, so FLive is reassigned
     * there from the bundle just built.
     */
    override fun setArguments(args: Bundle?) {
        super.setArguments(args)
        if (args != null) {
            FLive = args.getSerializable("class") as HqLive?
        }
    }

    @SuppressLint("SetTextI18n")
    private fun InitContent() {
        // Defaults: start now, end three hours later
        var StartTimeString = QhDateUtils.GetTimeAfterHours("yyyy-MM-dd HH:mm", 0)
        var EndTimeString = QhDateUtils.GetTimeAfterHours("yyyy-MM-dd HH:mm", 3)
        FLive?.let {
            FEtName.setText(it.name)
            FEtDesc.setText(it.desc)
            if (!TextUtils.isEmpty(it.beginTime)) StartTimeString = it.beginTime
            if (!TextUtils.isEmpty(it.endTime)) EndTimeString = it.endTime
        }
        // Splits "yyyy-MM-dd HH:mm" at the space and keeps five characters of the time, so a
        // stored "09:30:00" shows as "09:30".
        StartTimeString.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().let {
            FEtStartDate.setText( it[0])
            var StartTime = it[1]
            if (StartTime.length > 5) {
                StartTime = StartTime.substring(0, 5)
            }
            FEtStartTime.setText( StartTime)
        }
        EndTimeString.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().let {
            FEtEndDate.setText( it[0])
            var EndTimeString = it[1]
            if (EndTimeString.length > 5) {
                EndTimeString = EndTimeString.substring(0, 5)
            }
            FEtEndTime.setText( EndTimeString)
        }
    }

    private fun InitEvent() {
        // Without focus no keyboard opens, and a tap opens a picker instead, so the text keeps the
        // picker's fixed format.
        FEtStartDate.isFocusable = false
        FEtStartDate.setOnClickListener { SetDateForEditText(it as EditText) }
        FEtEndDate.isFocusable = false
        FEtEndDate.setOnClickListener { SetDateForEditText(it as EditText) }
        FEtStartTime.isFocusable = false
        FEtStartTime.setOnClickListener { SetTimeForEditText(it as EditText) }
        FEtEndTime.isFocusable = false
        FEtEndTime.setOnClickListener { SetTimeForEditText(it as EditText) }
    }
    @SuppressLint("SetTextI18n")
    private fun SetDateForEditText(AExt: EditText) {
        val CurDate = Date()
        // Seeds the dialog from the field; java.util.Date counts years from 1900 and months from
        // 0, so a month of "03" becomes index 2; text without three parts leaves today.
        if (AExt.text.isNotEmpty()) {
            val DateArray = AExt.text.split("-")
            if (DateArray.size == 3) {
                CurDate.year = DateArray[0].toInt() - 1900
                CurDate.month = DateArray[1].toInt() - 1
                CurDate.date = DateArray[2].toInt()
            }
        }
        val DateDlg = DatePickerDialog(this.context,
            DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
                val NewDate = Date(year - 1900, month, dayOfMonth)
                AExt.setText(QhDateUtils.FormatDate(NewDate, "yyyy-MM-dd"))
                AExt.clearFocus()
            }, CurDate.year + 1900, CurDate.month, CurDate.date)
        DateDlg.show()
    }
    @SuppressLint("SetTextI18n")
    private fun SetTimeForEditText(AExt: EditText) {
        val CurDatetime = Date()
        // Seeds the dialog from "HH:mm" text; empty text or anything not in two parts leaves the
        // current time.
        if (AExt.text.isNotEmpty()) {
            val TimeArray = AExt.text.split(":")
            if (TimeArray.size == 2) {
                CurDatetime.hours = TimeArray[0].toInt()
                CurDatetime.minutes = TimeArray[1].toInt()
            }
        }
        val TimeDlg = TimePickerDialog(this.context,
            TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
                var HH = hourOfDay.toString()
                var MM = minute.toString()
                // Pads to two digits, so 9 and 5 give "09:05" and every time keeps five characters
                // for the string comparison in ValidateInput.
                if (hourOfDay < 10) HH = "0$HH"
                if (minute < 10) MM = "0$MM"
                val NewTimeString = String.format("%s:%s", HH, MM)
                AExt.setText(NewTimeString)
                AExt.clearFocus()
            }, CurDatetime.hours, CurDatetime.minutes, true)
        TimeDlg.show()
    }

    /**
     * Joins date and time with a space, or gives null when either is blank; the trim drops spaces
     * and control characters.
     */
    private fun getStartTime(): String? {
        return if (FEtStartDate.text.toString().trim { it <= ' ' }.isNotEmpty() &&
                   FEtStartTime.text.toString().trim { it <= ' ' }.isNotEmpty() ) {
            String.format("%s %s", FEtStartDate.text.toString(), FEtStartTime.text.toString())
        } else {
            null
        }
    }

    private fun getEndTime(): String? {
        return if (FEtEndDate.text.toString().trim { it <= ' ' }.isNotEmpty() &&
            FEtEndTime.text.toString().trim { it <= ' ' }.isNotEmpty() ) {
            String.format("%s %s", FEtEndDate.text.toString(), FEtEndTime.text.toString())
        } else {
            null
        }
    }

    public override fun InitControls(view: View) {
        FEtName = view.findViewById(R.id.et_classname)
        FEtDesc = view.findViewById(R.id.et_classdesc)
        FEtStartDate = view.findViewById(R.id.et_startdate)
        FEtEndDate = view.findViewById(R.id.et_enddate)
        FEtStartTime = view.findViewById(R.id.et_starttime)
        FEtEndTime = view.findViewById(R.id.et_endtime)
        InitContent()
        InitEvent()
    }

    override fun getViewResourceId(): Int {
        return R.layout.fragment_live_build_info
    }

    override fun OnPermissionGranted(permission: String) { }

    override fun OnBackKeyPressed(): Boolean {
        return false
    }

    /**
     * Runs the checks in order and stops at the first failure, leaving its message in ErrorMsg.
     */
    fun ValidateInput(): Boolean {
        ErrorMsg = ""
        if (FEtName.text.toString().trim { it <= ' ' }.isEmpty()) {
            ErrorMsg = getString(R.string.live_name_required)
            return false
        } else if (getStartTime() == null) {
            ErrorMsg = getString(R.string.live_starttime_required)
            return false
        } else if (getEndTime() == null) {
            ErrorMsg = getString(R.string.live_endtime_required)
            return false
        } else if (getEndTime()!!.compareTo(getStartTime()!!) <= 0) {
            ErrorMsg = getString(R.string.endtime_should_larger)
            return false
        }
        return true
    }

    /**
     * Returns whether the input passed; only on success does FLive receive the trimmed-free field
     * text, the description unchecked.
     */
    fun setClass(): Boolean {
        if (ValidateInput()) {
            FLive!!.let { live ->
                live.name = FEtName.text.toString()
                live.desc = FEtDesc.text.toString()
                live.beginTime = getStartTime()!!
                live.endTime = getEndTime()!!
            }

            return true
        } else {
            // Shows the message ValidateInput just set.
            Toast.makeText(this.context, ErrorMsg, Toast.LENGTH_SHORT).show()
            return false
        }
    }
}
