package com.telvevio.tv.premium

import androidx.compose.runtime.MutableState
import com.telvevio.tv.ui.components.ToastState
import kotlinx.coroutines.CoroutineScope

/**
 * classId 0 starts a trial and any other id deactivates this device; both share the same busy,
 * error, toast and sheet states.
 */
public final /* synthetic */ class PremiumScreenKtExternalSyntheticLambda3(
    val f0: LicenseManager,
    val f1: CoroutineScope,
    val f2: MutableState<Any?>,
    val f3: MutableState<Any?>,
    val f4: ToastState,
    val f5: MutableState<Any?>,
    val classId: Int,
) : () -> Unit {

    /**
     * Only the progress text, the request and the success notice differ between the two branches.
     */
    override fun invoke() {
        when (classId) {
            0 -> {
                val scope = f1
                val blocking1 = f2
                val keyInput = f3
                val notice = f4
                val paywallSheet = f5
                // The trial request needs no key, only the manager held in f0.
                performPremiumAction(
                    scope = scope,
                    busy = blocking1,
                    err = keyInput,
                    notice = notice,
                    sheet = paywallSheet,
                    progressText = "Starting trial…",
                    call = {
                        val manager = f0
                        startTrialRequest(manager)
                    },
                    successNotice = "Your free trial has started",
                )
                Unit
            }
            else -> {
                val scope = f1
                val blocking1 = f2
                val keyInput = f3
                val notice = f4
                val paywallSheet = f5
                // Deactivation uses the same flow, so a failure is reported through the same error
                // state as a trial start.
                performPremiumAction(
                    scope = scope,
                    busy = blocking1,
                    err = keyInput,
                    notice = notice,
                    sheet = paywallSheet,
                    progressText = "Removing…",
                    call = {
                        val manager = f0
                        deactivateDeviceRequest(manager)
                    },
                    successNotice = "Premium removed from this device",
                )
                Unit
            }
        }
    }
}
