/*
 * Lets the user edit a class's name, description, and start and end date and time, then writes
 * them back into the HqClass. InitControls binds six EditText fields, fills them from the class or
 * from default strings, and attaches picker dialogs to the date and time fields. setClass runs
 * ValidateInput and copies the field text into the class only when it passes; otherwise it shows
 * ErrorMsg in a toast. The class comes either from the constructor callback or from the "class"
 * argument read back in setArguments.
 */
package com.talrara.classroom.admin

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.Toast

import com.talrara.classroom.R
import com.talrara.classroom.classes.HqClass
import com.talrara.hqcommon.HqBaseFragmentV4
import com.melnoto.fileutils.QhDateUtils

import java.util.Date

class HqClassBuildInfoFragment : HqBaseFragmentV4 {

    private var FClass : HqClass? = null

    private var FEtName: EditText? = null
    private var FEtDesc: EditText? = null
    private var FEtStartDate : EditText? = null
    private var FEtEndDate : EditText? = null
    private var FEtStartTime : EditText? = null
    private var FEtEndTime : EditText? = null

    /**
     * Holds the message from the last failed ValidateInput; it is reset to empty at the start of
     * each validation and shown by setClass.
     */
    private var ErrorMsg = ""

    /**
     * The callback runs once, here, so later edits go to the class it returned at construction.
     * The class also travels in the arguments, so a fragment the system recreates (after a turn
     * or a restore) gets it back through the no-argument constructor.
     */
    constructor(callback: (()-> HqClass)) : super(){
        setTitle("课程信息")
        FClass = callback()
        val args = Bundle()
        args.putSerializable("class", FClass)
        arguments = args
    }

    constructor() : super(){
        setTitle("课程信息")
    }

    /**
     * Runs both for the arguments built in the callback constructor and when the system restores
     * the fragment, so FClass is refilled from the same "class" key either way.
     */
    override fun setArguments(args: Bundle?) {
        super.setArguments(args)
        if (args != null) {
            FClass = args.getSerializable("class") as HqClass?
        }
    }

    override fun InitControls(view : View){
        FEtName = view.findViewById(R.id.et_classname) as EditText
        FEtDesc = view.findViewById(R.id.et_classdesc) as EditText
        FEtStartDate = view.findViewById(R.id.et_startdate) as EditText
        FEtEndDate = view.findViewById(R.id.et_enddate) as EditText
        FEtStartTime = view.findViewById(R.id.et_starttime) as EditText
        FEtEndTime = view.findViewById(R.id.et_endtime) as EditText
        InitContent()
        InitEvent()
    }

    override fun getViewResourceId(): Int {
        return R.layout.fragment_class_build_info
    }

    private fun InitContent(){
        // These defaults are used when no class is set or its times are empty; the second call
        // passes 3 where the first passes 0.
        var vc_starttime = QhDateUtils.GetTimeAfterHours("yyyy-MM-dd HH:mm",0)
        var vc_endtime = QhDateUtils.GetTimeAfterHours("yyyy-MM-dd HH:mm",3)
        FClass?.let{
            FEtName!!.setText(it.name)
            FEtDesc!!.setText(it.desc)
            if (!TextUtils.isEmpty(it.beginTime)) {
                vc_starttime = it.beginTime;
            }
            if (!TextUtils.isEmpty(it.endTime)) {
                vc_endtime = it.endTime;
            }
        }
        // Each value is split on spaces into a date part and a time part, so it must contain at
        // least one space or index 1 is out of range.
        var _date_time_arr = vc_starttime.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        FEtStartDate!!.setText(_date_time_arr[0])
        var _time = _date_time_arr[1]
        // Keeps only hours and minutes, so "08:30:00" shows as "08:30", the same shape the time
        // picker writes.
        if(_time.length>5){
            _time = _time.substring(0,5)
        }
        FEtStartTime!!.setText(_time)
        _date_time_arr = vc_endtime.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        FEtEndDate!!.setText(_date_time_arr[0])
        _time = _date_time_arr[1]
        if(_time.length>5){
            _time = _time.substring(0,5)
        }
        FEtEndTime!!.setText(_time)
    }

    override fun OnPermissionGranted(permission: String) {

    }

    override fun OnBackKeyPressed(): Boolean {
        return false
    }

    private fun InitEvent(){
        // With focus turned off, a tap fires the click listener and opens a picker instead of the
        // keyboard, so these fields take only picker-formatted text.
        FEtStartDate!!.isFocusable = false
        FEtStartDate!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                SetDateForEditText(v as EditText)
            }
        })
        FEtEndDate!!.isFocusable = false
        FEtEndDate!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                SetDateForEditText(v as EditText)
            }
        })
        FEtStartTime!!.isFocusable = false
        FEtStartTime!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                SetTimeForEditText(v as EditText)
            }
        })
        FEtEndTime!!.isFocusable = false
        FEtEndTime!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                SetTimeForEditText(v as EditText)
            }
        })
    }


    /**
     * Seeds the dialog with the field's current date when the text has exactly three
     * dash-separated parts, else with today. java.util.Date counts years from 1900 and months from
     * 0, so text with year y and month m is stored as y-1900 and m-1, and the dialog gets
     * year+1900 back along with the zero-based month it expects.
     */
    private fun SetDateForEditText(edt: EditText){
        val _date = Date()
        if(!TextUtils.isEmpty(edt.text)){
            val _arr = edt.text.split("-")
            if (_arr.size == 3) {
                _date.year = _arr[0].toInt() - 1900
                _date.month = _arr[1].toInt() - 1
                _date.date = _arr[2].toInt()
            }
        }
        DatePickerDialog(context,
            DatePickerDialog.OnDateSetListener{ picker, year, month, dayOfMonth ->
                val _selected = Date(year-1900,month,dayOfMonth)
                edt.setText(QhDateUtils.FormatDate(_selected,"yyyy-MM-dd"))
                edt.clearFocus()
            },_date.year + 1900,_date.month,_date.date).show()
    }

    /**
     * Seeds the picker from "HH:mm" text when it splits into exactly two parts, otherwise from the
     * current time; the true argument selects 24-hour mode.
     */
    private fun SetTimeForEditText(edt: EditText){
        val _date = Date()
        if(!TextUtils.isEmpty(edt.text)){
            val _arr = edt.text.split(":")
            if(_arr.size == 2){
                _date.hours = _arr[0].toInt()
                _date.minutes = _arr[1].toInt()
            }
        }
        TimePickerDialog(context,
            TimePickerDialog.OnTimeSetListener{ picker, h, m ->
                val _h = if (h < 10) "0$h" else h.toString()
                val _m = if (m < 10) "0$m" else m.toString()
                edt.setText(String.format("%s:%s",_h,_m))
                edt.clearFocus()
            },_date.hours,_date.minutes,true).show()
    }

    /**
     * Returns "date time" only when both fields hold non-blank text, else null, which
     * ValidateInput reports as a missing start.
     */
    private fun getStartTime(): String? {
        return if(FEtStartDate!!.text.toString().trim { it <= ' ' }.isNotEmpty()
            && FEtStartTime!!.text.toString().trim { it <= ' ' }.isNotEmpty())
                String.format("%s %s",FEtStartDate!!.text.toString(),FEtStartTime!!.text.toString())
            else
                null
    }

    private fun getEndTime(): String? {
        return if(FEtEndDate!!.text.toString().trim { it <= ' ' }.isNotEmpty()
            && FEtEndTime!!.text.toString().trim { it <= ' ' }.isNotEmpty())
            String.format("%s %s",FEtEndDate!!.text.toString(),FEtEndTime!!.text.toString())
        else
            null
    }

    /**
     * Checks the name, the start, the end, and then that the end comes after the start, stopping
     * at the first failure so ErrorMsg holds a single message.
     */
    fun ValidateInput(): Boolean{
        var result = true
        ErrorMsg = ""
        if (FEtName!!.text.toString().trim { it <= ' ' }.isEmpty()){
            ErrorMsg = getString(R.string.class_name_required)
            result = false
        }
        else if(getStartTime() == null){
            ErrorMsg = getString(R.string.class_starttime_required)
            result = false
        }
        else if(getEndTime() == null){
            ErrorMsg = getString(R.string.class_endtime_required)
            result = false
        }
        else if(getEndTime()!!.compareTo(getStartTime()!!)<=0){
            ErrorMsg = getString(R.string.endtime_should_larger)
            result = false
        }
        return result
    }

    /**
     * Assigns the four fields only after validation passes, so FClass is changed only with valid
     * input; FClass must already be set by then.
     */
    fun setClass(): Boolean {
        var result : Boolean
        if (ValidateInput()) {
            FClass!!.name = FEtName!!.text.toString()
            FClass!!.desc = FEtDesc!!.text.toString()
            FClass!!.beginTime = getStartTime()!!
            FClass!!.endTime = getEndTime()!!
            result = true
        } else {
            Toast.makeText(context, ErrorMsg, Toast.LENGTH_SHORT).show()
            result = false
        }
        return result
    }
}
