package com.telvevio.tv.premium

import androidx.compose.runtime.MutableState

/**
 * Resets a pair of states: f0 becomes true only for classId 1, otherwise false, and f1 is always
 * cleared to null.
 */
public final /* synthetic */ class PremiumScreenKtExternalSyntheticLambda1(
    val f0: MutableState<Any?>,
    val f1: MutableState<Any?>,
    val classId: Int,
) : () -> Unit {

    override fun invoke() {
        when (classId) {
            0 -> {
                f0.value = false
                f1.value = null
                Unit
            }
            1 -> {
                f0.value = true
                f1.value = null
                Unit
            }
            else -> {
                f0.value = false
                f1.value = null
                Unit
            }
        }
    }
}
