package com.talrara.classroom

// Does nothing when a page turn is requested.
object ShouldTurnPageNoOp : Runnable {
    /**
     * Empty body; as an object, one shared instance serves every caller.
     */
    override fun run() {}
}
