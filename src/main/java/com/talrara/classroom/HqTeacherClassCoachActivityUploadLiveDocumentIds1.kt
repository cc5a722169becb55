/*
 * Turns a file into the string form of its id.
 */
package com.talrara.classroom

import com.talrara.heqia.base.HqFile

internal object HqTeacherClassCoachActivityUploadLiveDocumentIds1 : (HqFile) -> String {
    override fun invoke(f: HqFile): String = "${f.id}"
}
