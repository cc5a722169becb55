/*
 * Shows a modal rating dialog. An elevated, rounded card wraps the inflated score layout, and that
 * card sits inside an AlertDialog with a transparent, centered window. The star bar is limited to
 * whole-number marks and starts at 5. Pressing OK hands the current mark, truncated to an Int, to
 * the listener and then dismisses the dialog.
 */
package com.talrara.classroom.utils

import android.app.AlertDialog
import android.content.Context
import android.support.v7.widget.CardView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button

import com.talrara.classroom.R
import com.talrara.classroom.control.StarBar
import com.melnoto.drawingutils.QhDensityUtils

class HqScoreDialogUtils{

    companion object {
       fun score(context: Context,listener:((Int)->Unit)){
           val cv=CardView(context)
           cv.cardElevation=QhDensityUtils.dip2px(context,5f).toFloat()
           cv.radius=QhDensityUtils.dip2px(context,10f).toFloat()
           // With attachToRoot true, the layout is added to the card, and the returned view is the
           // card itself. The button and star bar lookups below therefore search inside it.
           val view =LayoutInflater.from(context).inflate(R.layout.dialog_score,cv,true)
           val btn=view.findViewById<Button>(R.id.btn_ok);
           val score_bar = view.findViewById<StarBar>(R.id.starBar)
           score_bar.setIntegerMark(true)
           score_bar.starMark=5F

           val builder = AlertDialog.Builder(context);

           val ad=builder.create()
           // The four 80s are pixel spacings on the left, top, right and bottom, which inset the
           // card inside the dialog frame.
           ad.setView(cv,80,80,80,80)
           ad.setCancelable(true)
           val win=ad.window
           if(win!=null){
               ad.window.setBackgroundDrawableResource(R.color.transparent);
               ad.window.setGravity(Gravity.CENTER);
           }
           ad.setCanceledOnTouchOutside(true)
           btn.setOnClickListener(object : View.OnClickListener{
               override fun onClick(v: View?) {
                   listener.invoke(score_bar.starMark.toInt())
                   ad.dismiss()
               }
           })
           ad.show()
       }
    }
}
