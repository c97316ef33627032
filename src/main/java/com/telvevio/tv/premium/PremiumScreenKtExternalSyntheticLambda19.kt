package com.telvevio.tv.premium

/**
 * Runs f1 only when f0 is false; all three classIds behave identically.
 */
public final /* synthetic */ class PremiumScreenKtExternalSyntheticLambda19(
    val f0: Boolean,
    val f1: () -> Unit,
    val classId: Int,
) : () -> Unit {

    override fun invoke() {
        when (classId) {
            0 -> {
                if (!f0) f1()
                Unit
            }
            1 -> {
                if (!f0) f1()
                Unit
            }
            else -> {
                if (!f0) f1()
                Unit
            }
        }
    }
}
