/*
 * Takes a downloaded page image, renames it with a .png suffix and sets it as the coach fragment's
 * background.
 */
package com.talrara.classroom

import java.io.File

class PageImageCallback(val callback: PageTurnCallback) : (File?) -> Unit {
    override fun invoke(f: File?) {
        // A null file leaves the background unchanged.
        if (f != null) {
            val f2 = File(f.absoluteFile.toString() + ".png")
            f.renameTo(f2)
            callback.activity.FTeacherCoachFragment!!.BackgroundImg = f2
        }
    }
}
