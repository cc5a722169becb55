/*
 * On a page change, turns the live fragment's page, then removes or downloads its background, then
 * loads the page's saved lines.
 */
package com.talrara.classroom

import com.talrara.webapi.HqWebApiBase

class InitDrawerPageLambda(val activity:HqStudentClassCoachActivity):(Int,String)->Unit{

    override fun invoke(pageNumber:Int,thumbnailUrl:String){
        activity.FStudentLiveFragment!!.TurnPage()
        // An empty thumbnail URL means the page has no background, so any old image is removed.
        if(thumbnailUrl.length==0)
        {
            activity.FStudentLiveFragment!!.RemoveBackImg()
        }
        else
        {
            HqWebApiBase.HttpGetFile(thumbnailUrl,null,null, InitDrawerBackgroundLambda(this))
        }
        activity.LoadPageLines()
    }
}
