/*
 * Shows text handed over in the "text" intent extra and offers a toolbar action that copies it to
 * the clipboard. SetContentView inflates the layout, sets up the toolbar and then caches the text
 * view and clipboard service, and the copy handler relies on those fields being set before it
 * runs.
 */
package com.talrara.heqia.weclass.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast

import com.talrara.heqia.weclass.R
import com.talrara.hqcommon.HqBackableActivity

class HqWeClassPageTranslateActivity : HqBackableActivity() {

    private var FTvText: TextView? = null
    private var FClipboard: ClipboardManager? = null

    private fun InitControls() {
        FTvText = findViewById(R.id.tv_text) as TextView
        FClipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        val text = intent.getStringExtra("text")
        // Without the extra, the layout's own default text stays visible.
        if (text != null) FTvText!!.setText(text)
    }

    override fun SetContentView() {
        setContentView(R.layout.activity_weclass_pagetranslate)
        SetupActionbar(R.id.toolbar)
        InitControls()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        val copyitem = menu.add(0, 0, 0, getString(R.string.note_copy))
        // 1 or 4 combines SHOW_AS_ACTION_IF_ROOM with SHOW_AS_ACTION_WITH_TEXT, so the item sits
        // in the toolbar with its label when space allows.
        copyitem.setShowAsAction(1 or 4)
        copyitem.setOnMenuItemClickListener { _: MenuItem? ->
            val clipData = ClipData.newPlainText("text", FTvText!!.text)
            FClipboard!!.primaryClip = clipData
            Toast.makeText(this, R.string.note_copysuccess, Toast.LENGTH_SHORT).show()
            true
        }

        // Returning true makes the menu display.
        return true
    }
}
