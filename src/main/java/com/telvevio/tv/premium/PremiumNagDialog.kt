/*
 * Shows the Premium reminder in a Dialog. A focus requester and an armed flag starting at false
 * are created once, given to armAfterDelays on first composition and passed to the dialog content.
 * Dismissing the dialog calls onLater.
 */
package com.telvevio.tv.premium

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.window.Dialog

/** The Premium reminder; its buttons stay inert until armAfterDelays has run. */
@Composable
fun PremiumNagDialog(state: PremiumState, onSubscribe: () -> Unit, onTrial: () -> Unit, onLater: () -> Unit) {
    val focus = remember { FocusRequester() }
    val armed = remember { mutableStateOf<Any?>(false) }
    LaunchedEffect(Unit) { armAfterDelays(focus, armed) }
    Dialog(onDismissRequest = onLater) {
        // The trial offer stays open only when trials are enabled and trialAvailable is not
        // explicitly false, so null still offers it.
        PremiumNagDialogContent(
            state, focus, onSubscribe,
            trialOpen = state.info.trialsEnabled && state.trialAvailable != false,
            onTrial, onLater, armed,
        )
    }
}
