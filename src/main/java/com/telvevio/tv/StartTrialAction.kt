package com.telvevio.tv

import com.telvevio.tv.premium.LicenseManager
import com.telvevio.tv.premium.LicenseResult
import com.telvevio.tv.ui.components.ToastState
import com.telvevio.tv.ui.nav.Route

// Starts the free trial; if it doesn't start, opens the Premium page instead.
internal class StartTrialAction(
    private val license: LicenseManager,
    private val exitToast: ToastState,
    private val activity: MainActivity,
) {
    /**
     * This suspends until startTrial returns. Any result other than Ok, including an already used
     * trial, sends the user to Premium.
     */
    suspend fun start() = when (license.startTrial()) {
        LicenseResult.Ok -> exitToast.show("Your free trial has started")
        else -> activity.nav.push(Route.Premium)  // trial not started → Premium page
    }
}
