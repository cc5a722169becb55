package com.talrara.heqia.client.fragments

import android.text.method.ReplacementTransformationMethod

/**
 * Shows the typed letters in upper case; the text itself keeps what was typed.
 */
class AllCapTransformationMethod : ReplacementTransformationMethod() {
    private val FLower = "abcdefghijklmnopqrstuvwxyz".toCharArray()
    private val FUpper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray()

    override fun getOriginal(): CharArray = FLower

    override fun getReplacement(): CharArray = FUpper
}
