/*
 * Holds the inputs of ActionButtons as properties, so the buttons can be kept as a value and
 * invoked later inside composition, where each input is passed on unchanged.
 */
package com.telvevio.tv.premium

import androidx.compose.runtime.Composable

class ActionButtonsContent(
    val state: PremiumState,
    val manager: LicenseManager,
    val busy: Boolean,
    val onEnterKey: () -> Unit,
    val onTrial: () -> Unit,
    val onRemove: () -> Unit,
) {

    @Composable
    operator fun invoke() {
        ActionButtons(
            state = state,
            manager = manager,
            busy = busy,
            onEnterKey = onEnterKey,
            onTrial = onTrial,
            onRemove = onRemove,
        )
    }
}
