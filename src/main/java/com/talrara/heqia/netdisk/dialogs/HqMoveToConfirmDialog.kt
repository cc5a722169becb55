/*
 * Asks whether to go ahead with a move and lists the names given in the "files" extra; the keep
 * button confirms and the ignore button cancels.
 */
package com.talrara.heqia.netdisk.dialogs

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.talrara.heqia.netdisk.R
import com.talrara.hqcommon.HqBackableActivity

class HqMoveToConfirmDialog : HqBackableActivity(), android.view.View.OnClickListener {
    private lateinit var FFiles: TextView
    private var FUId: String? = null

    override fun SetContentView() {
        FUId = intent.getStringExtra("uid")
        setContentView(R.layout.activity_move_to)
        FFiles = findViewById(R.id.existsfile)
        val files = intent.getStringExtra("files")
        FFiles.text = files
        val btnkeep: Button = findViewById(R.id.btnkeep)
        val btnigore: Button = findViewById(R.id.btnigore)
        btnkeep.setOnClickListener(this)
        btnigore.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // keep confirms the move, ignore cancels it
        if (v.id == R.id.btnkeep) {
            // Returning the launching intent hands back its extras unchanged, which is where the
            // caller reads "targetid" and "ids".
            setResult(Activity.RESULT_OK, intent)
        } else if (v.id == R.id.btnigore) {
            setResult(Activity.RESULT_CANCELED)
        }
        // Both buttons close the screen once the result is set.
        finish()
    }
}
