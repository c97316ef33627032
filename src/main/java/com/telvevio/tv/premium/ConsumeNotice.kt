package com.telvevio.tv.premium

import androidx.compose.runtime.MutableState

// Show a pending notice as an error message, then clear it from the manager's
// state so it is shown only once.
internal fun consumeNotice(state: PremiumState, manager: LicenseManager, errorState: MutableState<String?>) {
    val notice = state.notice
    if (notice != null) {
        errorState.value = notice
        // Every other field is copied unchanged, and only the notice is set to null.
        val value = manager._state.value
        manager._state.value = PremiumState(
            value.tier,
            value.trialEndsAt,
            value.trialAvailable,
            value.key,
            value.keyExpiresAt,
            value.info,
            null,
        )
    }
}
