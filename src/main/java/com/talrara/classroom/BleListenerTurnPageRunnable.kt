/*
 * Stateless singleton Runnable whose run body is empty, so posting it changes nothing.
 */
package com.talrara.classroom

object BleListenerTurnPageRunnable:Runnable{

    override fun run() {

    }
}
