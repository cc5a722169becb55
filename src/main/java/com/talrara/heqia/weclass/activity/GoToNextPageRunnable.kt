/*
 * Calls ResetNewPage before SetPage, then shows the page held by the lambda.
 */
package com.talrara.heqia.weclass.activity

class GoToNextPageRunnable internal constructor(private val lambda: GoToNextPageLambda) : Runnable {

    override fun run() {
        lambda.activity.ResetNewPage()
        lambda.activity.SetPage(lambda.nextPage)
    }

}
