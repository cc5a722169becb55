/*
 * Routes each tool-bar click by view id to the activity's drawer, live fragment, pen popup or chat
 * marquee. Paired ids (an iv_ and a btn_ view) share one branch, and the mute and chat branches
 * keep both paired icons in step. Nullable activity fields are unwrapped with !!, so each must be
 * set before its branch runs.
 */
package com.talrara.classroom

import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.ImageView

// Handler for clicks on the tool buttons.
class ToolButtonClickHandler(val activity: HqTeacherClassLiveActivity) : (View) -> Unit {
    override fun invoke(v: View) {
        val activity = this.activity
        // Ids that match no branch fall through and do nothing.
        when {
            v.id == R.id.btn_documents -> {
                // Toggles the document drawer on the END edge.
                activity.FDrawerLayout!!.apply {
                    if (isDrawerOpen(Gravity.END))
                        closeDrawer(Gravity.END)
                    else
                        openDrawer(Gravity.END)
                }
            }
            v.id == R.id.iv_mute || v.id == R.id.btn_livemute -> {
                // When voice is not connected the click is ignored; otherwise local mute flips and
                // both mute icons are updated to match.
                if (activity.FTeacherLiveFragment!!.IsVoiceConnected()) {
                    if (activity.FTeacherLiveFragment!!.IsLocalVoiceMute()) {
                        activity.FTeacherLiveFragment!!.OpenVoice()
                        activity.FImg_Mute!!.setImageResource(R.mipmap.mute_00)
                        (activity.findViewById(R.id.btn_livemute) as ImageView).setImageResource(R.drawable.ic_mic_24dp)
                    } else {
                        activity.FTeacherLiveFragment!!.CloseVoice()
                        activity.FImg_Mute!!.setImageResource(R.mipmap.mute_01)
                        (activity.findViewById(R.id.btn_livemute) as ImageView).setImageResource(R.drawable.ic_mic_off_24dp)
                    }
                }
            }
            v.id == R.id.iv_ble_connect || v.id == R.id.btn_bluetooth -> {
                // Limiting the implicit intent to this app's package keeps other apps from
                // answering the bluetooth action.
                val intent = Intent("heqia.common.bluetooth")
                intent.setPackage(activity.packageName)
                activity.startActivity(intent)
            }
            v.id == R.id.btn_undo -> {
                activity.FTeacherLiveFragment!!.Undo()
            }
            v.id == R.id.btn_redo -> {
                activity.FTeacherLiveFragment!!.Redo()
            }
            v.id == R.id.btn_selpen -> {
                // PenPopupTouchListener sets this flag for 300 ms after an outside tap dismisses
                // the popup, so a tap that dismisses it by landing on this button does not reopen
                // it at once.
                if (!activity.FIsPopupWinTouchOut) {
                    activity.FPenPopupWin!!.showAsDropDown(v)
                }
            }
            v.id == R.id.btn_clear -> {
                activity.FTeacherLiveFragment!!.Clear()
            }
            v.id == R.id.iv_chat_switch || v.id == R.id.btn_chat_switch -> {
                when {
                    activity.FPnl_Marque!!.isShown -> {
                        // Scrolling is stopped and reset before the close animation, and
                        // RefreshMarqueeAction is handed to animateClose to recompute the
                        // position.
                        activity.FMarqueeView!!.stopScroll()
                        activity.FMarqueeView!!.reset()
                        activity.animateClose(activity.FPnl_Marque!!, RefreshMarqueeAction(this))
                        activity.FImg_Chat_Switch!!.setImageResource(R.drawable.ic_chat)
                        activity.FBtn_Chat_Switch!!.setImageResource(R.drawable.ic_chat)
                    }
                    else -> {
                        activity.animateOpen(activity.FPnl_Marque!!)
                        activity.FImg_Chat_Switch!!.setImageResource(R.drawable.ic_unchat)
                        activity.FBtn_Chat_Switch!!.setImageResource(R.drawable.ic_unchat)
                        // On open the position is recomputed right away, not through a callback.
                        activity.RefreshMaquePosition()
                    }
                }
            }
        }
    }
}
