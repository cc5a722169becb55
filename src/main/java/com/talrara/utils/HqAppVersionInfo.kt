package com.talrara.utils

/**
 * Version details shown in the upgrade dialog: version, description and download URL.
 */
data class HqAppVersionInfo(
    val Version: String,
    val Desc: String,
    val Url: String)
