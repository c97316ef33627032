package com.telvevio.tv.premium

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

/**
 * Restarts ActionButtons with the same captured arguments on recomposition.
 */
public final /* synthetic */ class PremiumScreenKtExternalSyntheticLambda8(
    val f0: PremiumState,
    val f1: LicenseManager,
    val f2: Boolean,
    val f3: () -> Unit,
    val f4: () -> Unit,
    val f5: () -> Unit,
    val f6: Int,
) : (Any?, Any?) -> Unit {

    override fun invoke(p0: Any?, p1: Any?) {
        val composer = p0 as Composer
        p1 as Int
        // Setting bit 1 in the changed flags forces the buttons to recompose instead of skipping.
        ActionButtons(
            state = f0,
            manager = f1,
            blocking = f2,
            onActivate = f3,
            onPassword = f4,
            onDeactivate = f5,
            composer = composer,
            changed = updateChangedFlags(f6 or 1),
        )
        Unit
    }
}
