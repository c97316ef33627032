package com.telvevio.tv.premium

/**
 * Wraps a callback so that it runs only while f0 is false.
 */
public final /* synthetic */ class PremiumScreenKtExternalSyntheticLambda7(
    val f0: Boolean,
) : (Any?) -> Any? {

    override fun invoke(p0: Any?): Any {
        val inner = p0 as () -> Unit
        // classId 0 is passed, but every id of that class behaves the same.
        return PremiumScreenKtExternalSyntheticLambda19(f0, inner, 0)
    }
}
