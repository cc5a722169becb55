/*
 * Text-entry dialog used for renaming: the title, hint and starting text come from the launching
 * intent's extras, and pressing OK sends the edited text back under "name".
 */
package com.talrara.heqia.netdisk.dialogs

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.talrara.heqia.netdisk.R
import com.talrara.hqcommon.HqBackableActivity

class HqEditNodeNameDialog : HqBackableActivity(), android.view.View.OnClickListener {
    private lateinit var FEditor: EditText

    override fun SetContentView() {
        setContentView(R.layout.activity_edit_node)
        var btn: Button = findViewById(R.id.btnok)
        btn.setOnClickListener(this)
        FEditor = findViewById(R.id.nodename)
        FEditor.hint = intent.getStringExtra("hint")
        FEditor.setText(intent.getStringExtra("name"))
        // Selecting the prefilled name lets the user's typing replace it outright.
        FEditor.selectAll()
        var tv: TextView = findViewById(R.id.dialogtitle)
        tv.text = intent.getStringExtra("title")
    }

    override fun onClick(v: View) {
        if (v.id==R.id.btnok) {
            // The name is added to the launching intent itself, so every extra the dialog was
            // started with, such as an id, returns along with the result.
            intent.putExtra("name",FEditor.text.toString())
            setResult(Activity.RESULT_OK,intent)
            finish()
        }
    }

}
