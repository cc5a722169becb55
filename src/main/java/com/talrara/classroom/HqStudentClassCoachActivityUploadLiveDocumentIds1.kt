/*
 * Converts a file to the string form of its ID through concatenation.
 */
package com.talrara.classroom

import com.talrara.heqia.base.HqFile

internal object HqStudentClassCoachActivityUploadLiveDocumentIds1:(HqFile)->String{
    override fun invoke(it: HqFile) = ""+it.ID
}
