package com.telvevio.tv.premium

import androidx.compose.runtime.MutableState
import com.telvevio.tv.ui.components.ToastState
import kotlinx.coroutines.CoroutineScope

/**
 * Activates the license key it is given (classId 0).
 */
internal final /* synthetic */ class PremiumScreenKtExternalSyntheticLambda0 private constructor(
    val classId: Int,
    val f0: Any?,
    val f1: Any?,
    val f2: MutableState<Any?>,
    val f3: MutableState<Any?>,
    val f4: Any?,
    val f5: Any?,
) : (Any?) -> Any? {

    /**
     * Key activation: the manager sits in f0, the scope in f1, the busy and error states in f2/f3,
     * the toast in f4 and the sheet in f5.
     */
    public constructor(
        manager: LicenseManager,
        scope: CoroutineScope,
        state: MutableState<Any?>,
        state1: MutableState<Any?>,
        state2: ToastState,
        state3: MutableState<Any?>,
    ) : this(0, manager, scope, state, state1, state2, state3)

    /**
     * Both branches return Unit, so callers may ignore the result.
     */
    override fun invoke(p0: Any?): Any? {
        when (classId) {
            0 -> {
                // The argument must be the entered key as a String; any other type throws
                // ClassCastException.
                val key = p0 as String
                val licenseManager = f0 as LicenseManager
                // The key is captured in the call block, so each invocation activates the key it
                // was given.
                performPremiumAction(
                    scope = f1 as CoroutineScope,
                    busy = f2,
                    err = f3,
                    notice = f4 as ToastState,
                    sheet = f5 as MutableState<Any?>,
                    progressText = "Activating…",
                    call = {
                        activateLicenseKey(licenseManager, key)
                    },
                    successNotice = "Premium unlocked. Thank you!",
                )
                return Unit
            }
            else -> return Unit
        }
    }
}
