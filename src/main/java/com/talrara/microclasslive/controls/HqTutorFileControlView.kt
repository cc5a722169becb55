/*
 * A bar that shows the current document's name and a one-based "page/total" label, and lets the
 * user step through pages with left and right arrow images. Setting CurrDocument fills both labels
 * and fires OnDocumentPageChanged at once, so hosts should assign the callbacks first. One shared
 * click listener handles both arrows: it calls OnSavePagelines before CurrPage moves, then changes
 * the page, refreshes the label and reports the new zero-based page. An HqWhiteboard reports an
 * empty image URL and can grow past its last page; other documents report their image URL and stay
 * inside ImageList.
 */
package com.talrara.microclasslive.controls

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.talrara.microclasslive.R

/**
 * 描述：控制Layout-> ctrl_liveclass_processing.xml
 */
class HqTutorFileControlView : LinearLayout
{
  // Found in InitControls; null until the layout is inflated.
  private var FDocName: TextView? = null
  private var FDocPage: TextView? = null

  constructor(context: Context) : this(context, null)

  // Inflating with attachToRoot true makes the layout's views children of this view, so
  // InitControls must run after it for findViewById to succeed.
  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    LayoutInflater.from(context).inflate(R.layout.ctrl_liveclass_processing, this, true)
    InitControls()
  }

  /**
   * 文档内容改变事件
   */
  var OnDocumentPageChanged: ((newPage: Int, imgUrl: String) -> Unit)? = null

  // Called before CurrPage changes, so the host can store data for the page being left.
  var OnSavePagelines: (() -> Unit)? = null

  /**
   * 选定的文档信息
   */
  private var FCurrDocument: HqTutorFile? = null
  // Setting null stores null but leaves the labels showing the previous document.
  var CurrDocument: HqTutorFile?
    get() {
      return FCurrDocument
    }
    set(value) {
      FCurrDocument = value

      if (FCurrDocument != null) {
        FDocName!!.text = FCurrDocument!!.Name

        if (FCurrDocument is HqWhiteboard) {
          FDocPage!!.text = "${FCurrDocument!!.CurrPage + 1}/${(FCurrDocument as HqWhiteboard).PageCount}"
          OnDocumentPageChanged?.invoke(FCurrDocument!!.CurrPage, "")
        } else {
          // Example: CurrPage 0 with 5 images shows "1/5" and reports (0, ImageList[0]); ImageList
          // must be non-null and CurrPage must index it.
          FDocPage!!.text = "" + (FCurrDocument!!.CurrPage + 1) + "/" + FCurrDocument!!.ImageList!!.size
          OnDocumentPageChanged?.invoke(FCurrDocument!!.CurrPage, FCurrDocument!!.ImageList!![FCurrDocument!!.CurrPage])
        }
      }
    }

  // Both arrows share one listener that branches on the view id.
  private fun InitControls() {
    FDocName = findViewById<View>(R.id.label_docname) as TextView
    FDocPage = findViewById<View>(R.id.label_docpage) as TextView

    val arrLeft = findViewById<View>(R.id.img_arrleft)
    val arrRight = findViewById<View>(R.id.img_arrright)

    arrLeft.setOnClickListener(FImgBtnClickListener)
    arrRight.setOnClickListener(FImgBtnClickListener)
  }

  private val FImgBtnClickListener = object : View.OnClickListener {
    override fun onClick(v: View?) {
      when (v!!.id) {
        R.id.img_arrleft -> {   //向左，上一页
          if (CurrDocument != null) {
            if (CurrDocument is HqWhiteboard) {
              // Stops at the first page; nothing is saved or reported there.
              if ((CurrDocument as HqWhiteboard).CurrPage > 0) {
                OnSavePagelines?.invoke()

                (CurrDocument as HqWhiteboard).CurrPage--
                FDocPage!!.text = "${(CurrDocument as HqWhiteboard).CurrPage + 1}/${(CurrDocument as HqWhiteboard).PageCount}"
                OnDocumentPageChanged?.invoke((CurrDocument as HqWhiteboard).CurrPage, "")
              }
            } else {
              // Moves back only when the previous index is at least 0 and inside ImageList.
              if (CurrDocument!!.CurrPage - 1 >= 0 && CurrDocument!!.ImageList!!.size > CurrDocument!!.CurrPage - 1) {
                OnSavePagelines?.invoke()

                CurrDocument!!.CurrPage--
                FDocPage!!.text = "" + (CurrDocument!!.CurrPage + 1) + "/" + CurrDocument!!.ImageList!!.size
                OnDocumentPageChanged?.invoke(CurrDocument!!.CurrPage, CurrDocument!!.ImageList!![CurrDocument!!.CurrPage])
              }
            }
          }
        }

        R.id.img_arrright -> {  //向右，下一页
          if (CurrDocument != null) {
            if (CurrDocument is HqWhiteboard) {
              // An HqWhiteboard has no upper limit: stepping past the last page adds a page.
              OnSavePagelines?.invoke()

              (CurrDocument as HqWhiteboard).CurrPage++
              if ((CurrDocument as HqWhiteboard).PageCount < (CurrDocument as HqWhiteboard).CurrPage + 1) {
                (CurrDocument as HqWhiteboard).PageCount = (CurrDocument as HqWhiteboard).CurrPage + 1
              }
              // Example: CurrPage 2 with PageCount 3 becomes CurrPage 3 with PageCount 4, and the
              // label reads "4/4".
              FDocPage!!.text = "${(CurrDocument as HqWhiteboard).CurrPage + 1}/${(CurrDocument as HqWhiteboard).PageCount}"
              OnDocumentPageChanged?.invoke((CurrDocument as HqWhiteboard).CurrPage, "")
            } else {
              // Advances only when the next index is inside ImageList; with 5 images and CurrPage
              // 4, the click does nothing.
              if (CurrDocument!!.CurrPage + 1 >= 0 && CurrDocument!!.ImageList!!.size > CurrDocument!!.CurrPage + 1) {
                OnSavePagelines?.invoke()

                CurrDocument!!.CurrPage++
                FDocPage!!.text = "" + (CurrDocument!!.CurrPage + 1) + "/" + CurrDocument!!.ImageList!!.size
                OnDocumentPageChanged?.invoke(CurrDocument!!.CurrPage, CurrDocument!!.ImageList!![CurrDocument!!.CurrPage])
              }
            }
          }
        }
      }
    }
  }

  // Goes through performClick, so bounds, the save callback and the change notification behave as
  // for a tap.
  fun NextPage() {
    findViewById<View>(R.id.img_arrright).performClick()
  }

  fun PrevPage() {
    findViewById<View>(R.id.img_arrleft).performClick()
  }
}
