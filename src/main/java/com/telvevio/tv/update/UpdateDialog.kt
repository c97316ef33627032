/*
 * Shows the update prompt and the news announcement in platform dialogs. UpdateDialog works out
 * from the state whether the update is mandatory or busy and passes both flags to
 * UpdateLaterAction as the dismiss handler. UpdateDialogContent draws the body. AnnouncementDialog
 * shows a title, notes and a single button that dismisses.
 */
package com.telvevio.tv.update

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.Dialog
import com.telvevio.tv.ui.components.Buttons
import com.telvevio.tv.ui.components.DialogCard
import com.telvevio.tv.ui.components.Eyebrow
import com.telvevio.tv.ui.components.Notes
import com.telvevio.tv.ui.components.Title
import com.telvevio.tv.ui.components.SableButton

@Composable
fun UpdateDialog(model: UpdateViewModel, state: UpdateState) {
    // == true makes a missing info count as not mandatory.
    val mandatory = state.info?.mandatory == true
    // Installing stays leavable: the user may back out of the system installer.
    val busy = state is UpdateState.Checking || state is UpdateState.Downloading
    // UpdateLaterAction decides from these flags what a back press or outside tap does.
    Dialog(onDismissRequest = UpdateLaterAction(mandatory, busy, model)) {
        UpdateDialogContent(state, model, mandatory)
    }
}

@Composable
fun AnnouncementDialog(announcement: Announcement, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        DialogCard {
            Eyebrow("NEWS")
            Title(announcement.title)
            Notes(announcement.body)
            // The only button is primary and calls the same onDismiss as the dialog itself.
            Buttons { first -> SableButton("Got it", onDismiss, first, primary = true) }
        }
    }
}
