package com.telvevio.tv.premium

import androidx.compose.runtime.MutableState

import com.telvevio.tv.ui.components.ToastState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs one premium action, shows its result,
 * and closes the entry panel on success.
 */
private suspend fun performLicenseAction(
    action: suspend () -> LicenseResult,
    toast: ToastState,
    success: String,
    entering: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<String?>,
) {
    // Only an Ok result closes the entry panel; an Error keeps it open and shows its message.
    when (val r = action()) {
        is LicenseResult.Ok -> { toast.show(success); entering.value = false }
        is LicenseResult.Error -> error.value = r.message
    }
    // Cleared after either outcome so the busy state never sticks; an exception from the action
    // skips this line.
    busy.value = null
}

/** Starts [call] on [scope] unless another action is running, showing [progressText] meanwhile. */
@Suppress("UNCHECKED_CAST")
internal fun performPremiumAction(
    scope: CoroutineScope,
    busy: MutableState<Any?>,
    err: MutableState<Any?>,
    notice: ToastState,
    sheet: MutableState<Any?>,
    progressText: String,
    call: suspend () -> LicenseResult,
    successNotice: String,
) {
    if (busy.value != null) return
    busy.value = progressText
    err.value = null
    scope.launch {
        performLicenseAction(call, notice, successNotice, sheet as MutableState<Boolean>, err as MutableState<String?>, busy as MutableState<String?>)
    }
}
