/*
 * One callback type for two Premium actions chosen by classId: 0 starts a trial, and any other
 * value removes Premium from this device. Both run through performPremiumAction with the same
 * scope and the same busy, error, toast and sheet states. They differ only in the progress text,
 * the request made with manager and the success notice.
 */
package com.telvevio.tv.premium

import androidx.compose.runtime.MutableState
import com.telvevio.tv.ui.components.ToastState
import kotlinx.coroutines.CoroutineScope

class TrialOrRemoveAction(
    val manager: LicenseManager,
    val scope: CoroutineScope,
    val busy: MutableState<Any?>,
    val error: MutableState<Any?>,
    val toast: ToastState,
    val sheet: MutableState<Any?>,
    val classId: Int,
) : () -> Unit {

    override fun invoke() {
        when (classId) {
            0 -> {
                // The trial request needs no key, only the manager.
                performPremiumAction(
                    scope = scope,
                    busy = busy,
                    err = error,
                    notice = toast,
                    sheet = sheet,
                    progressText = "Starting trial…",
                    call = { startTrialRequest(manager) },
                    successNotice = "Your free trial has started",
                )
                Unit
            }
            else -> {
                // Every classId other than 0 lands here, not only 1.
                performPremiumAction(
                    scope = scope,
                    busy = busy,
                    err = error,
                    notice = toast,
                    sheet = sheet,
                    progressText = "Removing…",
                    call = { deactivateDeviceRequest(manager) },
                    successNotice = "Premium removed from this device",
                )
                Unit
            }
        }
    }
}
