package com.telvevio.tv.premium

import androidx.compose.runtime.Composable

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
) {

    @Composable
    operator fun invoke() {
        ActionButtons(
            state = f0,
            manager = f1,
            busy = f2,
            onEnterKey = f3,
            onTrial = f4,
            onRemove = f5,
        )
    }
}
