/*
 * Callback given to animateClose that recomputes the marquee panel position.
 */
package com.talrara.classroom

class RefreshMarqueeAction(private val handler: ToolButtonClickHandler) : () -> Unit {
    override fun invoke() {
        handler.activity.RefreshMaquePosition()
    }
}
