/*
 * Takes a downloaded page image, renames it with a .png suffix and sets the renamed file as the
 * live fragment's background.
 */
package com.talrara.classroom

import java.io.File

class InitDrawerBackgroundLambda(val action:InitDrawerPageLambda):(File?)->Unit{

    override fun invoke(imgFile:File?){
        // A null file leaves the current background unchanged.
        if(imgFile!=null){
            val imgFile1=File(imgFile!!.absoluteFile.toString()+".png")
            imgFile!!.renameTo(imgFile1)
            action.activity.FStudentLiveFragment!!.BackgroundImg = imgFile1
        }
    }
}
