/*
 * Maps an HqFile to its ID as a string.
 */
package com.talrara.classroom

import com.talrara.heqia.base.HqFile

object HqFileIdMapper: Function1<HqFile, String> {
    override fun invoke(arg: HqFile): String {
        return arg.ID.toString()
    }
}
