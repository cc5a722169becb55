/*
 * Stateless zero-argument callback that always returns true.
 */
package com.talrara.classroom

object InitEventsTrueLambda:()->Boolean{
    override fun invoke():Boolean{
        return true
    }
}
