package com.talrara.classroom

import java.io.File

// Renames the downloaded page image with a .png suffix and sets it as the fragment's background.
class SaveBackgroundImageAction(private val action: TeacherPageHandler) : (File?) -> Unit {
    override fun invoke(file: File?) {
        if (file != null) {
            // Appends .png to the absolute path: img becomes img.png in the same directory.
            val backgroundImg = File(file.absoluteFile.toString() + ".png")
            file.renameTo(backgroundImg)
            action.activity.FTeacherLiveFragment!!.BackgroundImg = backgroundImg
        }
    }
}
