/*
 * Stateless singleton Runnable, so the one instance can be posted repeatedly.
 */
package com.talrara.classroom

object BleShouldTurnPageTask : Runnable {
    override fun run() {

    }
}
